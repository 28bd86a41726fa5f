/*
 * Static factories that construct a CloseGuard, insets-animation bounds from lower and upper
 * insets, and a WindowInsetsAnimation from a type mask, interpolator and duration, plus an empty
 * method. Each call returns a new object and the class keeps no state.
 */
package compat;

import android.graphics.Insets;
import android.util.CloseGuard;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

/* Platform constructors kept apart from their callers */
public abstract class InsetsAnimationCompat {

    public static void noOp() {

    }

    public static CloseGuard createCloseGuard() {
        return new CloseGuard();
    }

    public static WindowInsetsAnimation.Bounds createInsetsBounds(Insets lowerBound,
                                                         Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    /**
     * The duration is in milliseconds, and the type mask selects which kinds of insets the
     * animation covers.
     */
    public static WindowInsetsAnimation createAnimation(int typeMask,
                                                        Interpolator interpolator,
                                                        long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }
}
