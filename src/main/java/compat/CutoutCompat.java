/*
 * Static helpers that set a window's display-cutout mode on the given layout params, or create a
 * PrecomputedText parameter builder from a paint, so callers reach these platform types only
 * through this class.
 */
package compat;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;

/* Platform calls kept apart from their callers */
public abstract class CutoutCompat {

    /**
     * Writes into the passed params and returns nothing, so the mode takes effect only once the
     * caller applies those params to a window.
     */
    public static void setCutoutShortEdges(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void setCutoutAlways(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }


}
