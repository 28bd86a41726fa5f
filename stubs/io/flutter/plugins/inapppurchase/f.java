// Stand-in for the Flutter in_app_purchase plugin's billing listener (io.flutter.plugins.inapppurchase.f): it
// receives a request's result and passes it to Dart.
package io.flutter.plugins.inapppurchase;

import com.android.billingclient.api.l_2;

public interface f {
    /** A consume request's result and the purchase token; it goes the same way as e. */
    default void f(l_2 result, String purchaseToken) {
        e(result, purchaseToken);
    }

    /** A request's result and its payload (null on failure). */
    void e(l_2 result, Object payload);

    /** A request's result without payload. */
    void a(l_2 result);

    /** A request's result and the product details it found. */
    void g(l_2 result, Object details);
}
