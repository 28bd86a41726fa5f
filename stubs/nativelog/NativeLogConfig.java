// Stand-in for the speech SDK's native log settings (nativelog.NativeLogConfig): the level the
// native cores (here BDSCoreJniInterface) log at.
package nativelog;

public class NativeLogConfig {
    private static final NativeLogConfig INSTANCE = new NativeLogConfig();
    /** android.util.Log level; the cores write messages at or above it. */
    public static volatile int level = android.util.Log.WARN;

    public static NativeLogConfig getInstance() {
        return INSTANCE;
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }
}
