// Stand-in for the Flutter in_app_purchase plugin's billing program listener (io.flutter.plugins.inapppurchase.e_2).
package io.flutter.plugins.inapppurchase;

import com.android.billingclient.api.l_2;

public interface e_2 {
    /** A request's result and its details (null on failure). */
    void a(l_2 result, Object details);
}
