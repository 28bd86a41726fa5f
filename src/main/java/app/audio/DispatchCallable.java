/*
 * Runs one of several one-shot tasks chosen by type, so one Callable class can be handed to an
 * executor. Type 0 is the microphone pump's read step. MicrophoneStream.run submits it to its read
 * executor, and it fills the stream's buffer from dataIn with a blocking full read. It reports the
 * byte count through the shared one-element int array and also as its return value. The other
 * types forward a request from the Flutter in-app purchase listener to the billing service: each
 * checks the client's state, copies the service reference under the client's lock, then issues the
 * call with a callback and turns thrown exceptions into reported results.
 */
package app.audio;

import android.os.Bundle;
import android.os.DeadObjectException;

import com.android.billingclient.api.G_2;
import com.android.billingclient.api.I_2;
import com.android.billingclient.api.J_2;
import com.android.billingclient.api.Q_2;
import com.android.billingclient.api.d_2;
import com.google.android.gms.internal.play_billing.zzam;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzie;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class DispatchCallable implements Callable {
    /**
     * Selects the branch in call(): 0 for a microphone read; 1, 2 or any other value for the
     * billing requests.
     */
    public final int type;
    /**
     * Meaning depends on type: for a read it is the one-element int array that receives the byte
     * count, for billing requests it holds the billing client.
     */
    public final Object payload;
    /**
     * For a read this is the MicrophoneStream being pumped; for billing requests it is the
     * purchase listener that receives the result.
     */
    public final Object target;

    public DispatchCallable(MicrophoneStream microphoneStream, int[] iArr) {
        this.type = 0;
        this.target = microphoneStream;
        this.payload = iArr;
    }

    /**
     * The type must not be 0, since the read branch would cast these billing objects to
     * MicrophoneStream and int[] and fail with ClassCastException; 1 and 2 pick their own branches
     * and every other value takes the default branch.
     */
    public DispatchCallable(d_2 billingClient, Object obj, int i) {
        this.type = i;
        this.payload = billingClient;
        this.target = obj;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws IOException {
        zzam service;
        switch (this.type) {
            case 0:
                // The thread name carries the audio type so each pump's read thread can be told
                // apart, for example sdk_rd_ms_read_1.
                Thread.currentThread().setName("sdk_rd_ms_read_" + ((MicrophoneStream) this.target).audioType);
                String str = ((MicrophoneStream) this.target).audioType;
                // readFully blocks until the whole buffer is filled or throws EOFException if the
                // stream ends first, so on success the count is the full buffer length: 2048 bytes
                // for micDouble, 1024 for types 1 and 2. For any other audio type nothing is read
                // and the slot keeps its prior value, which the pump starts at -1.
                if ("micDouble".equals(str)) {
                    DataInputStream dataInputStream = ((MicrophoneStream) this.target).dataIn;
                    MicrophoneStream microphoneStream = (MicrophoneStream) this.target;
                    dataInputStream.readFully(microphoneStream.doubleBuffer, 0, microphoneStream.doubleBuffer.length);
                    ((int[]) this.payload)[0] = ((MicrophoneStream) this.target).doubleBuffer.length;
                } else if ("2".equals(str)) {
                    DataInputStream dataInputStream2 = ((MicrophoneStream) this.target).dataIn;
                    MicrophoneStream microphoneStream2 = (MicrophoneStream) this.target;
                    dataInputStream2.readFully(microphoneStream2.buffer, 0, microphoneStream2.buffer.length);
                    ((int[]) this.payload)[0] = ((MicrophoneStream) this.target).buffer.length;
                } else if ("1".equals(str)) {
                    DataInputStream dataInputStream3 = ((MicrophoneStream) this.target).dataIn;
                    MicrophoneStream microphoneStream3 = (MicrophoneStream) this.target;
                    dataInputStream3.readFully(microphoneStream3.buffer, 0, microphoneStream3.buffer.length);
                    ((int[]) this.payload)[0] = ((MicrophoneStream) this.target).buffer.length;
                }
                return Integer.valueOf(((int[]) this.payload)[0]);
            case 1:
                d_2 billingClient = (d_2) this.payload;
                io.flutter.plugins.inapppurchase.f listener = (io.flutter.plugins.inapppurchase.f) this.target;
                try {
                    // When w() returns false the failure is logged as a disconnected service and
                    // the listener is told directly rather than through n.
                    if (!billingClient.w()) {
                        zzc.zzn("BillingClient", "Service disconnected.");
                        billingClient.J(13, Q_2.j, zzie.SERVICE_CONNECTION_NOT_READY);
                        listener.e(Q_2.j, null);
                        return null;
                    } else if (!billingClient.v) {
                        zzc.zzn("BillingClient", "Current client doesn't support get billing config.");
                        billingClient.J(13, Q_2.x, zzie.GET_BILLING_CONFIG_NOT_SUPPORTED);
                        listener.e(Q_2.x, null);
                        return null;
                    } else {
                        // The service field is copied under lock a so the call below uses one
                        // reference even if another thread resets the field; the call itself runs
                        // outside the lock.
                        synchronized (billingClient.a) {
                            service = billingClient.i;
                        }
                        // A reference reset to null after the checks is reported through n with
                        // the same result constant used for a disconnected service.
                        if (service == null) {
                            billingClient.n(listener, Q_2.j, zzie.SERVICE_RESET_TO_NULL, null);
                            return null;
                        }
                        String packageName = billingClient.g.getPackageName();
                        String str2 = billingClient.c;
                        String str3 = billingClient.d;
                        long longValue = billingClient.F;
                        int ignored = zzc.zza_2;
                        Bundle bundle = new Bundle();
                        // The bundle carries the client's c, d and F values; the answer comes back
                        // later through the I_2 callback, since this branch returns null in every
                        // path.
                        zzc.zzc(bundle, str2, str3, longValue);
                        service.zzn(18, packageName, bundle, new I_2(listener, billingClient.h, billingClient.m));
                        return null;
                    }
                } catch (DeadObjectException e) {
                    // A DeadObjectException gets the same result as a disconnected service, while
                    // any other exception gets Q_2.h; both are tagged as a billing-config call
                    // failure.
                    billingClient.n(listener, Q_2.j, zzie.GET_BILLING_CONFIG_SERVICE_CALL_EXCEPTION, e);
                } catch (Exception e2) {
                    billingClient.n(listener, Q_2.h, zzie.GET_BILLING_CONFIG_SERVICE_CALL_EXCEPTION, e2);
                }
                return null;
            case 2:
                d_2 billingClient2 = (d_2) this.payload;
                io.flutter.plugins.inapppurchase.f listener2 = (io.flutter.plugins.inapppurchase.f) this.target;
                try {
                    // Same gate as the billing-config branch, but support is judged by the y flag,
                    // and every failure is reported through m.
                    if (!billingClient2.w()) {
                        billingClient2.m(listener2, Q_2.j, zzie.SERVICE_CONNECTION_NOT_READY, null);
                        return null;
                    } else if (!billingClient2.y) {
                        zzc.zzn("BillingClient", "Current client doesn't support alternative billing only.");
                        billingClient2.m(listener2, Q_2.C, zzie.ALTERNATIVE_BILLING_ONLY_NOT_SUPPORTED, null);
                        return null;
                    } else {
                        synchronized (billingClient2.a) {
                            service = billingClient2.i;
                        }
                        if (service == null) {
                            billingClient2.m(listener2, Q_2.j, zzie.SERVICE_RESET_TO_NULL, null);
                            return null;
                        }
                        // The request goes out through zzk with code 21 and client values packed
                        // by zzc.zzg; the answer arrives asynchronously through the G_2 callback.
                        service.zzk(21, billingClient2.g.getPackageName(), zzc.zzg(billingClient2.c, billingClient2.d, billingClient2.F), new G_2(listener2, billingClient2.h, billingClient2.m));
                        return null;
                    }
                } catch (DeadObjectException e3) {
                    billingClient2.m(listener2, Q_2.j, zzie.CREATE_ALTERNATIVE_BILLING_ONLY_TOKEN_SERVICE_CALL_EXCEPTION, e3);
                } catch (Exception e4) {
                    billingClient2.m(listener2, Q_2.h, zzie.CREATE_ALTERNATIVE_BILLING_ONLY_TOKEN_SERVICE_CALL_EXCEPTION, e4);
                }
                return null;
            // Any type other than 0, 1 or 2 lands here. It runs the same checks as type 2 on the y
            // flag, but failures go through k and the request goes through zzp with the J_2
            // callback, tagged as an is-alternative-billing-only-available call.
            default:
                d_2 billingClient3 = (d_2) this.payload;
                io.flutter.plugins.inapppurchase.f listener3 = (io.flutter.plugins.inapppurchase.f) this.target;
                try {
                    if (!billingClient3.w()) {
                        billingClient3.k(listener3, Q_2.j, zzie.SERVICE_CONNECTION_NOT_READY, null);
                        return null;
                    } else if (!billingClient3.y) {
                        zzc.zzn("BillingClient", "Current client doesn't support alternative billing only.");
                        billingClient3.k(listener3, Q_2.C, zzie.ALTERNATIVE_BILLING_ONLY_NOT_SUPPORTED, null);
                        return null;
                    } else {
                        synchronized (billingClient3.a) {
                            service = billingClient3.i;
                        }
                        if (service == null) {
                            billingClient3.k(listener3, Q_2.j, zzie.SERVICE_RESET_TO_NULL, null);
                            return null;
                        }
                        service.zzp(21, billingClient3.g.getPackageName(), zzc.zzg(billingClient3.c, billingClient3.d, billingClient3.F), new J_2(listener3, billingClient3.h, billingClient3.m));
                        return null;
                    }
                } catch (DeadObjectException e5) {
                    billingClient3.k(listener3, Q_2.j, zzie.IS_ALTERNATIVE_BILLING_ONLY_AVAILABLE_SERVICE_CALL_EXCEPTION, e5);
                } catch (Exception e6) {
                    billingClient3.k(listener3, Q_2.h, zzie.IS_ALTERNATIVE_BILLING_ONLY_AVAILABLE_SERVICE_CALL_EXCEPTION, e6);
                }
                return null;
        }
    }
}
