package progress;

import errors.DownloadException;
import support.Bytes;

/**
 * A download's state as its listener sees it: the status (101 started, 104 in progress, 105 completed, 108 and 109
 * failed), bytes written out of the total and the percentage, the saved file's path and the error.
 */
public final class DownloadState {
    public int status;
    public Bytes listener;
    public long current;
    public long total;
    public int rate;
    public String path;
    /** Set once the listener was told of completion. */
    public boolean completed;
    public DownloadException error;
}
