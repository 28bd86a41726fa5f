package download;

import java.io.File;

/** The file a download writes (name in dir), the length the server gave and the sum of its ranges' lengths. */
public final class DownloadInfo {
    public String name;
    public File dir;
    public long contentLength;
    public int rangeLength;
}
