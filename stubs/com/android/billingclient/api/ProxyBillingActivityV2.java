// Stand-in for Google Play Billing's ProxyBillingActivityV2, the activity that shows Play's billing dialogs: e is
// the receiver the dialog's result goes back to.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.ResultReceiver;

public class ProxyBillingActivityV2 extends Activity {
    public ResultReceiver e;
}
