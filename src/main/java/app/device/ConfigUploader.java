package app.device;

/** The device as the statistics agent reports it. */
public final class ConfigUploader {
    public String osName;
    public String osVersion;
    public String brand;
    public String agentName;
    public String agentType;
    public String sdkVersion;
    public String deviceId;
    public String size;
}
