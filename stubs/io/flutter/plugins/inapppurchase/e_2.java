// Stand-in for the Flutter in_app_purchase plugin's product-details listener (io.flutter.plugins.inapppurchase.e_2):
// it receives a query's result and details and passes them to Dart.
package io.flutter.plugins.inapppurchase;

import com.android.billingclient.api.l_2;
import com.android.billingclient.api.y;

public interface e_2 {
    void a(l_2 result, y details);
}
