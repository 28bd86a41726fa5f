package adid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.oaid.IdCallback;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import device.IdProvider;
import futures.DispatchTask;

/** The Huawei ad id: looked up off the caller's thread (DispatchTask kind 17), answered on the main thread. */
public final class HuaweiAdIdFetcher implements IdProvider {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public HuaweiAdIdFetcher(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSupported() {
        return AdvertisingIdClient.isAdvertisingIdAvailable(context);
    }

    @Override
    public void requestOaid(IdCallback callback) {
        new Thread(new DispatchTask(17, callback, this), "huawei-oaid").start();
    }
}
