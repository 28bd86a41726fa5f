/*
 * Holds one shared ConfigUploader, created once when this class initializes.
 */
package speech.upload;

public abstract class UploaderHolder {
    public static final ConfigUploader DEFAULT_UPLOADER = new ConfigUploader();
}
