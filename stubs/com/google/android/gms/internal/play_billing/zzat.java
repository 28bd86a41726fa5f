// Stand-in for the Play Store billing service's binder stub (com.google.android.gms.internal.play_billing.zzat).
package com.google.android.gms.internal.play_billing;

import android.os.IBinder;

public final class zzat {
    private zzat() {
    }

    /** The service interface behind a binder: the one attached to a local binder, else null (no Play Store). */
    public static zzam zzc(IBinder binder) {
        return binder == null ? null : (zzam) binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
    }
}
