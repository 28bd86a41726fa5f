// Stand-in for androidx.activity.ImmLeaksCleaner (AndroidX Activity): a() under its shrunk name is its lazy lookup
// of the InputMethodManager fields it clears when an activity goes away.
package androidx.activity;

import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public final class ImmLeaksCleaner {
    /** The fields mH, mServedView and mNextServedView made accessible, or null where the platform lacks them. */
    public static Object a() {
        try {
            Field[] fields = {InputMethodManager.class.getDeclaredField("mH"),
                    InputMethodManager.class.getDeclaredField("mServedView"),
                    InputMethodManager.class.getDeclaredField("mNextServedView")};
            for (Field field : fields) {
                field.setAccessible(true);
            }
            return fields;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
