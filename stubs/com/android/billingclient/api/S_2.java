// Stand-in for com.android.billingclient.api.S_2 of the shrunk app, a merged class; the role used here is the OAID
// SDK's provider for 360 OS (Qiku) ROMs, set up through a (the provider role) and b (its context); it asks that
// vendor's id service (see provider.VendorIdService).
package com.android.billingclient.api;

import android.content.Context;

import app.oaid.IdCallback;
import device.IdProvider;
import provider.VendorIdService;

public final class S_2 implements IdProvider {
    public boolean a;
    public Context b;

    @Override
    public boolean isSupported() {
        return new VendorIdService(b, "qiku").isSupported();
    }

    @Override
    public void requestOaid(IdCallback callback) {
        new VendorIdService(b, "qiku").requestOaid(callback);
    }
}
