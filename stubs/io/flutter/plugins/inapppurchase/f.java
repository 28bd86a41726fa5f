// Stand-in for the Flutter in_app_purchase plugin's billing listener (io.flutter.plugins.inapppurchase.f): it
// receives a request's result and passes it to Dart.
package io.flutter.plugins.inapppurchase;

import com.android.billingclient.api.l_2;

public interface f {
    /** A request's result and its payload (null on failure). */
    void e(l_2 result, Object payload);

    /** A consume request's result and the purchase token; it goes the same way. */
    default void f(l_2 result, String purchaseToken) {
        e(result, purchaseToken);
    }
}
