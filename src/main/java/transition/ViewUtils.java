/*
 * Static facade for view operations used by transitions: transition alpha, animation and global or
 * local matrices, layout bounds and transition visibility each forward to IMPL. The static
 * initializer picks IMPL once by API level, so all forwarding goes through that one object. Two
 * Property objects wrap transition alpha and clip bounds for property animators. The overlay and
 * window-id helpers build a new wrapper on each call.
 */
package transition;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

public class ViewUtils {

    /**
     * Public and non-final: assigning another ViewUtilsBase redirects every forwarding method
     * below.
     */
    public static ViewUtilsBase IMPL;

    public static Overlay getOverlay(View view) {
        return new ViewOverlayImpl(view);
    }

    /**
     * The name string is only the Property's label; get and set go through getTransitionAlpha and
     * setTransitionAlpha and hence through IMPL.
     */
    public static final Property<View, Float> TRANSITION_ALPHA =
            new Property<View, Float>(Float.class, "translationAlpha") {
                @Override
                public Float get(View view) {
                    return ViewUtils.getTransitionAlpha(view);
                }

                @Override
                public void set(View view, Float alpha) {
                    ViewUtils.setTransitionAlpha(view, alpha);
                }
            };


    /**
     * Always builds a WindowIdApi14, whatever the API level.
     */
    public static WindowIdImpl getWindowId(View view) {
        return new WindowIdApi14(view);
    }

    public static void transformMatrixToGlobal(View view, Matrix matrix) {
        IMPL.transformMatrixToGlobal(view, matrix);
    }

    public static void transformMatrixToLocal(View view, Matrix matrix) {
        IMPL.transformMatrixToLocal(view, matrix);
    }

    /**
     * Reads and writes clip bounds through ViewCompat rather than IMPL.
     */
    public static final Property<View, Rect> CLIP_BOUNDS =
            new Property<View, Rect>(Rect.class, "clipBounds") {
                @Override
                public Rect get(View view) {
                    return ViewCompat.getClipBounds(view);
                }

                @Override
                public void set(View view, Rect clipBounds) {
                    ViewCompat.setClipBounds(view, clipBounds);
                }
            };

    public static float getTransitionAlpha(View view) {
        return IMPL.getTransitionAlpha(view);
    }

    public static void saveNonTransitionAlpha(View view) {
        IMPL.saveNonTransitionAlpha(view);
    }

    public static void setTransitionAlpha(View view, float alpha) {
        IMPL.setTransitionAlpha(view, alpha);
    }

    public static void clearNonTransitionAlpha(View view) {
        IMPL.clearNonTransitionAlpha(view);
    }

    public static void setAnimationMatrix(View view, Matrix matrix) {
        IMPL.setAnimationMatrix(view, matrix);
    }

    public static void setLeftTopRightBottom(View view, int left, int top, int right,
                                             int bottom) {
        IMPL.setLeftTopRightBottom(view, left, top, right, bottom);
    }

    public static void setTransitionVisibility(View view, int visibility) {
        IMPL.setTransitionVisibility(view, visibility);
    }

    static {
        // Runs after the field initializers above. The Property objects do not need IMPL until
        // their get or set is called, so they can be created before IMPL is assigned here.
        if (Build.VERSION.SDK_INT >= 29) {
            IMPL = new ViewUtilsApi29();
        } else {
            IMPL = new ViewUtilsImpl();
        }
    }
}
