// Stand-in for Google Play Billing's PurchasesUpdatedListener: told of each purchases update and its result.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(l_2 result, List<?> purchases);
}
