package errors;

/** A failed download; code is the status it ends in (108 a worker failed, 109 the first request failed). */
public class DownloadException extends Exception {
    public final int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DownloadException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
