// Stand-in for androidx.activity.result.ActivityResultRegistry (AndroidX Activity): a() under its shrunk name draws
// a random request code above the 16-bit range.
package androidx.activity.result;

import java.util.Random;

public abstract class ActivityResultRegistry {
    public static int a() {
        return new Random().nextInt(Integer.MAX_VALUE - 0x10000 + 1) + 0x10000;
    }
}
