package adid;

import app.oaid.IdCallback;
import app.oaid.IdFailure;

/** Tells a callback why there is no ad id; vendor 0 is Honor, 1 Huawei. */
public final class FailureDelivery implements Runnable {
    private final IdCallback callback;
    private final IdFailure failure;
    public final int vendor;

    public FailureDelivery(IdCallback callback, IdFailure failure, int vendor) {
        this.callback = callback;
        this.failure = failure;
        this.vendor = vendor;
    }

    @Override
    public void run() {
        callback.onOAIDGetError(failure);
    }
}
