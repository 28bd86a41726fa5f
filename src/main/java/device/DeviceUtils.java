package device;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** An Android system property (android.os.SystemProperties), or defaultValue when unset or unreadable. */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
