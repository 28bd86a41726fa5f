package app.core;

/**
 * One switch of the server config (ConfigUploader.parseConfig), such as sw_sdk_debug_raw: on when
 * state is 1.
 */
public final class ConfigChange {
    public int state;
    /** Remote folder uploads go to; "" keeps the one used before. */
    public String dir = "";
    /** Local folder, appended as it is to the app's files folder. */
    public String subDir = "";
    /** Seconds between uploads or requests; 0 or less takes the reader's default. */
    public int interval;
    public int duration;
    /** Where the switch's uploads are sent. */
    public String url = "";
}
