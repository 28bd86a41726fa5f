package futures;

/** Receives a future's value or the cause of its failure. */
public interface ResultCallback {
    void onSuccess(Object value);

    void onFailure(Throwable error);
}
