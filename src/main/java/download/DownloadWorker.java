package download;

import errors.DownloadException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches its range of a download into the target file, from the range's start, telling the session of every block
 * written and of its end.
 */
public abstract class DownloadWorker implements Runnable {
    public final DownloadInfo info;
    public final DownloadRange range;
    public final DownloadSession session;

    protected DownloadWorker(DownloadInfo info, DownloadRange range, DownloadSession session) {
        this.info = info;
        this.range = range;
        this.session = session;
    }

    /** Sets up the request; returns the response code the body must come with. */
    protected abstract int prepare(HttpURLConnection connection);

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(range.url).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            int expected = prepare(connection);
            int code = connection.getResponseCode();
            if (code != expected) {
                throw new DownloadException(108, "UnSupported response code:" + code);
            }
            info.dir.mkdirs();
            try (InputStream in = connection.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(new File(info.dir, info.name), "rw")) {
                // A file left by an earlier download keeps no stale tail beyond this body.
                if (out.length() > info.contentLength) {
                    out.setLength(info.contentLength);
                }
                out.seek(range.start);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    session.onProgress(read);
                }
            }
            session.onWorkerDone();
        } catch (IOException e) {
            session.onFailed(new DownloadException(108, "IO error", e));
        } catch (DownloadException e) {
            session.onFailed(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
