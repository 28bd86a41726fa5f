// Stand-in for the Flutter in_app_purchase plugin's billing listener (io.flutter.plugins.inapppurchase.f): it
// receives a request's result and passes it to Dart.
package io.flutter.plugins.inapppurchase;

import com.android.billingclient.api.l_2;

public interface f {
    /** A request's result and its payload (null on failure). */
    void e(l_2 result, Object payload);
}
