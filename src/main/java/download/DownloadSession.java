package download;

import android.os.Handler;

import app.core.SpeechHub;
import app.media.MediaDelegate;
import errors.DownloadException;
import futures.DispatchTask;
import holder.DownloadConfig;
import progress.DownloadState;
import request.DownloadRequest;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * One download of SpeechHub.startDownload: the request, the holder of its delivery and state, the pool its workers
 * run on, its key in the hub's task map, the hub's config, the hub, its status (101 started, 103 and 104 connected,
 * 105 completed, 108 and 109 failed), the target file and the workers. State changes go to the listener through the
 * delivery; a finished download leaves the hub's map.
 */
public final class DownloadSession {
    public DownloadRequest request;
    public DownloadConfig holder;
    public Executor executor;
    public String key;
    public DownloadConfig config;
    public SpeechHub hub;
    public int status;
    public DownloadInfo info;
    public LinkedList<DownloadWorker> workers;
    private long written;
    private int finishedWorkers;

    /** A worker wrote count more bytes. */
    public synchronized void onProgress(long count) {
        if (status != 104) {
            return;
        }
        written += count;
        DownloadState state = (DownloadState) holder.second;
        state.current = written;
        state.total = info.contentLength;
        state.rate = (int) (written * 100 / info.contentLength);
        state.status = 104;
        deliver(state);
    }

    /** A worker wrote all its bytes; after the last one the download is complete. */
    public synchronized void onWorkerDone() {
        if (status != 104 || ++finishedWorkers < workers.size()) {
            return;
        }
        status = 105;
        DownloadState state = (DownloadState) holder.second;
        state.path = new File(info.dir, info.name).getPath();
        state.status = 105;
        deliver(state);
        finish();
    }

    /** A worker failed: the download ends with its error; later failures of the other workers are dropped. */
    public synchronized void onFailed(DownloadException error) {
        if (status != 104) {
            return;
        }
        status = 108;
        DownloadState state = (DownloadState) holder.second;
        state.error = error;
        state.status = 108;
        deliver(state);
        finish();
    }

    private void deliver(DownloadState state) {
        ((MediaDelegate) holder.first).onStateChanged(state);
    }

    private void finish() {
        ((Handler) hub.extra).post(new DispatchTask(18, hub, key, false));
    }
}
