/*
 * Static wrappers over platform calls. The hour-cycle methods return the ordinal of a
 * DateFormat.HourCycle constant. The others build an accessibility collection item builder, or
 * read typed Parcelable values by fixed keys from an Intent or Bundle. The chosen component, the
 * Custom Tabs pending intent and the context image URI are each read with the overload that takes
 * a target class.
 */
package app.support2;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.icu.text.DateFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class BrowserIntentHelper {
    /**
     * An ordinal is the constant's position in the enum declaration, not an hour count, so callers
     * compare it with other ordinals only.
     */
    public static int hourCycle24() {
        DateFormat.HourCycle hourCycle;
        hourCycle = DateFormat.HourCycle.HOUR_CYCLE_24;
        return hourCycle.ordinal();
    }

    public static int hourCycle11() {
        DateFormat.HourCycle hourCycle;
        hourCycle = DateFormat.HourCycle.HOUR_CYCLE_11;
        return hourCycle.ordinal();
    }

    public static AccessibilityNodeInfo.CollectionItemInfo.Builder createCollectionItemBuilder() {
        return new AccessibilityNodeInfo.CollectionItemInfo.Builder();
    }

    /**
     * Returns null when the extra is absent.
     */
    public static Object getChosenComponent(Intent intent) {
        Object parcelableExtra;
        parcelableExtra = intent.getParcelableExtra("android.intent.extra.CHOSEN_COMPONENT", ComponentName.class);
        return parcelableExtra;
    }

    /**
     * Reads the pending intent stored under the Custom Tabs custom content action key.
     */
    public static Object getCustomContentPendingIntent(Bundle bundle) {
        Object parcelable;
        parcelable = bundle.getParcelable("androidx.browser.customtabs.customcontentaction.PENDING_INTENT", PendingIntent.class);
        return parcelable;
    }

    public static int hourCycle12() {
        DateFormat.HourCycle hourCycle;
        hourCycle = DateFormat.HourCycle.HOUR_CYCLE_12;
        return hourCycle.ordinal();
    }

    public static Object getContextImageUri(Intent intent) {
        Object parcelableExtra;
        parcelableExtra = intent.getParcelableExtra("androidx.browser.customtabs.extra.CONTEXT_IMAGE_DATA_URI", Uri.class);
        return parcelableExtra;
    }

    public static int hourCycle23() {
        DateFormat.HourCycle hourCycle;
        hourCycle = DateFormat.HourCycle.HOUR_CYCLE_23;
        return hourCycle.ordinal();
    }
}
