package adid;

import app.oaid.IdCallback;

/** Hands an ad id to its callback; vendor 0 is Honor, 1 Huawei. */
public final class SuccessDelivery implements Runnable {
    private final IdCallback callback;
    private final String id;
    public final int vendor;

    public SuccessDelivery(IdCallback callback, String id, int vendor) {
        this.callback = callback;
        this.id = id;
        this.vendor = vendor;
    }

    @Override
    public void run() {
        callback.onOAIDGetComplete(id);
    }
}
