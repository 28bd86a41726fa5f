// Stand-in for the Play Store's billing service interface (com.google.android.gms.internal.play_billing.zzam):
// the requests the client sends over the binder.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.billingclient.api.G_2;
import com.android.billingclient.api.I_2;
import com.android.billingclient.api.J_2;

public interface zzam {
    /** Requests an alternative-billing-only token. */
    void zzk(int apiVersion, String packageName, Bundle extras, G_2 callback) throws RemoteException;

    /** Requests the billing config. */
    void zzn(int apiVersion, String packageName, Bundle extras, I_2 callback) throws RemoteException;

    /** Asks whether alternative billing only is available. */
    void zzp(int apiVersion, String packageName, Bundle extras, J_2 callback) throws RemoteException;
}
