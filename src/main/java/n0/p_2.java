package n0;

import android.os.IBinder;
import android.os.RemoteException;

/** A vendor id service's call that reads the ad id through its binder. */
public interface p_2 {
    String b(IBinder binder) throws RemoteException;
}
