package holder;

/**
 * A pair of values whose meaning the kind gives: 0 the download hub's config, 16 a download's delivery (first, a
 * MediaDelegate) and state (second, a DownloadState).
 */
public final class DownloadConfig {
    public final int kind;
    public Object first;
    public Object second;

    public DownloadConfig(int kind) {
        this.kind = kind;
    }
}
