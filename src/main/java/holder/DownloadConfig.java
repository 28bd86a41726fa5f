package holder;

/**
 * A pair of values whose meaning the kind gives: 0 the download hub's config, 14 a native library found in an APK
 * (its ZipFile and ZipEntry), 16 a download's delivery (first, a MediaDelegate) and state (second, a DownloadState),
 * 22 an HTTP response (first, an okhttp Response) and its body stream.
 */
public final class DownloadConfig {
    public final int kind;
    public Object first;
    public Object second;

    public DownloadConfig(int kind) {
        this.kind = kind;
    }

    /** A header of the response in first (kind 22). */
    public String header(String name) {
        return ((okhttp3.Response) first).header(name);
    }
}
