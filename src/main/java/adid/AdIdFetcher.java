package adid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.oaid.IdCallback;
import com.hihonor.ads.identifier.AdvertisingIdClient;
import device.IdProvider;
import futures.DispatchTask;

/** The Honor ad id: looked up off the caller's thread (DispatchTask kind 16), answered on the main thread. */
public final class AdIdFetcher implements IdProvider {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public AdIdFetcher(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSupported() {
        return AdvertisingIdClient.isAdvertisingIdAvailable(context);
    }

    @Override
    public void requestOaid(IdCallback callback) {
        new Thread(new DispatchTask(16, callback, this), "honor-oaid").start();
    }
}
