package n0;

import android.os.IBinder;
import android.os.RemoteException;

import app.oaid.IdFailure;

/** Reads the ad id from a bound vendor id service (MediaDelegate turns any other failure into an IdFailure). */
public interface m_2 {
    String c(IBinder binder) throws IdFailure, RemoteException;
}
