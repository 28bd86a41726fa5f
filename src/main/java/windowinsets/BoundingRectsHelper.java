/*
 * Static helpers that forward a list of bounding rectangles for one inset type to a
 * WindowInsets.Builder, one through the visibility-aware setter and one through the setter that
 * ignores visibility.
 */
package windowinsets;

import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

/**
 * Helper to set bounding rects on a WindowInsets.Builder.
 */
public abstract class BoundingRectsHelper {
    public static void applyBoundingRects(WindowInsets.Builder builder, int type,
            List<Rect> boundingRects) {
        builder.setBoundingRects(type, boundingRects);
    }

    public static void applyBoundingRectsIgnoringVisibility(WindowInsets.Builder builder, int type,
            List<Rect> boundingRects) {
        builder.setBoundingRectsIgnoringVisibility(type, boundingRects);
    }
}
