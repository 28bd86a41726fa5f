package app.net;

/** Host of the OTA server url, once the OTA client is set up. */
public final class OtaHost {
    public static volatile String host;
}
