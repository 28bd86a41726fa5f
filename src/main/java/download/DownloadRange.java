package download;

/** The bytes start to end (both included) of the file at url. */
public final class DownloadRange {
    public final String url;
    public final long start;
    public final long end;
    public final long length;

    public DownloadRange(String url, long start, long end) {
        this.url = url;
        this.start = start;
        this.end = end;
        this.length = end - start + 1;
    }
}
