/*
 * Holds the one shared DefaultLogHttp uploader in a static field.
 */
package app.audiodebug;

public abstract class DefaultConfigs {
    public static final DefaultLogHttp defaultConfig = new DefaultLogHttp();
}
