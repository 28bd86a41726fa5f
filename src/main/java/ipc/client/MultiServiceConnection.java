package ipc.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.android.billingclient.api.N_2;
import com.google.android.gms.internal.play_billing.zzat;
import com.google.android.gms.internal.play_billing.zzc;

import java.util.Objects;

public final class MultiServiceConnection implements ServiceConnection {

    public final int mode;
    public final Object target;


    public MultiServiceConnection(N_2 billingClient) {
        mode = 1;
        Objects.requireNonNull(billingClient);
        target = billingClient;
    }

    public MultiServiceConnection(IpcManager ipcManager) {
        mode = 0;
        target = ipcManager;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        switch (mode) {
            case 0:
                final IpcManager ipcManager = (IpcManager) target;
                ipcManager.centerMessenger = new Messenger(service);
                ipcManager.isBound = true;
                // The code sent depends on isServer: 20000 when it is true, 30000 when it is
                // false. No content string is sent, only the registration code.
                ipcManager.sendMsgToCenter(ipcManager.isServer ? 20000
                            : 30000, 0, null);
                break;
            default:
                zzc.zzm("BillingClientTesting", "Billing Override Service connected.");
                final N_2 billingClient = (N_2) target;
                billingClient.J = zzat.zzc(service);
                billingClient.I = 2;
                billingClient.R(26);
        }

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (mode) {
            case 0:
                final IpcManager ipcManager = (IpcManager) target;
                ipcManager.isBound = false;
                ipcManager.centerMessenger = null;
                // retryBind sees isBound as false and binds again with the stored context; sends
                // return -1 until the new connection arrives.
                ipcManager.retryBind();
                break;
            default:
                zzc.zzn("BillingClientTesting", "Billing Override Service disconnected.");
                final N_2 billingClient = (N_2) target;
                billingClient.J = null;
                billingClient.I = 0;
        }
    }
}
