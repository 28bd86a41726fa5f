/*
 * Downloads one byte range by asking for just those bytes.
 */
package download;

import java.net.HttpURLConnection;

/** Asks the server for its range only (206). */
public final class RangeDownloadWorker extends DownloadWorker {
    public RangeDownloadWorker(DownloadInfo info, DownloadRange range, DownloadSession session) {
        super(info, range, session);
    }

    @Override
    protected int prepare(HttpURLConnection connection) {
        // Both ends inclusive: start 0, end 99 asks 100 bytes; a code other than 206 fails the
        // worker.
        connection.setRequestProperty("Range", "bytes=" + range.start + "-" + range.end);
        return 206;
    }
}
