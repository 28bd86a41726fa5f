package app.audiodebug;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A Handler whose kind picks the owner it works for: 4 the OTA client's request timer (message 100001). */
public final class AudioUploadHandler extends Handler {
    public final Object owner;
    public final int kind;

    public AudioUploadHandler(Object owner, Looper looper, int kind) {
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (kind) {
            case 4:
                // the next update request, then the one after the interval
                if (msg.what == 100001) {
                    app.ota2.OtaManager client = (app.ota2.OtaManager) owner;
                    client.executor.execute(client.workQueue);
                    sendEmptyMessageDelayed(100001, app.ota2.OtaManager.timeoutMs);
                }
                break;
            default:
                break;
        }
    }
}
