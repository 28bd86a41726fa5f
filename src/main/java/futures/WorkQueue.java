package futures;

import app.log.Logger2;

import com.baidu.algota.OtaServiceJNI;

/** The OTA client's queued work; kind 2 is one update request of the native client. */
public final class WorkQueue implements Runnable {
    public final int kind;

    public WorkQueue(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        int ret = OtaServiceJNI.nativeStart();
        Logger2.debug("a", "ota request ret: " + ret);
    }
}
