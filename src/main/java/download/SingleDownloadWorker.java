package download;

import java.net.HttpURLConnection;

/** Takes the whole body (200), for a server that ignores ranges. */
public final class SingleDownloadWorker extends DownloadWorker {
    public SingleDownloadWorker(DownloadInfo info, DownloadRange range, DownloadSession session) {
        super(info, range, session);
    }

    @Override
    protected int prepare(HttpURLConnection connection) {
        return 200;
    }
}
