package app.device;

/** The statistics agent's source of app and device facts (FallbackHelper answers with fixed ones). */
public interface DeviceSource {
    VersionInfo getVersionInfo();

    ConfigUploader getDeviceInfo();

    String getChannel();

    String getDeviceId();

    void shutdown();
}
