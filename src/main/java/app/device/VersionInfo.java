package app.device;

/** The app as the statistics agent reports it. */
public final class VersionInfo {
    public final String appName;
    public final String appVersion;
    public final String packageId;

    public VersionInfo(String appName, String appVersion, String packageId) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.packageId = packageId;
    }
}
