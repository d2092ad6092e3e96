package transition;

import android.os.Build;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewGroupUtils {

    public static Method getChildDrawingOrderMethod;
    public static boolean getChildDrawingOrderMethodFetched;

    /**
     * Returns a new wrapper on every call.
     */
    public static GroupOverlay getOverlay(ViewGroup group) {
        return new GroupOverlayImpl(group);
    }

    /**
     * Turns layout suppression on or off for the given container. From API 29 on
     * <code>ViewGroup.suppressLayout()</code> is called directly, before that through
     * {@link #suppressLayoutCompat(ViewGroup, boolean)}.
     * @param group The container to suppress or stop suppressing layout on.
     * @param suppress true to suppress layout on container, false to re-enable
     */
    public static void suppressLayout(ViewGroup group, boolean suppress) {
        if (Build.VERSION.SDK_INT >= 29) {
            group.suppressLayout(suppress);
        } else {
            suppressLayoutCompat(group, suppress);
        }
    }

    public static boolean suppressLayoutSupported = true;

    /**
     * After the first NoSuchMethodError the flag stays false, and every later call does nothing.
     */
    public static void suppressLayoutCompat(ViewGroup vg, boolean suppress) {
        if (suppressLayoutSupported) {
            try {
                vg.suppressLayout(suppress);
            } catch (NoSuchMethodError e) {
                suppressLayoutSupported = false;
            }
        }
    }

    /**
     * Returns the index of the child to draw for this iteration.
     *
     * This implementation calls ViewGroup#getChildDrawingOrder directly for API 29 and up,
     * but uses reflection for APIs before that.
     *
     * @param group The ViewGroup to call getChildDrawingOrder on.
     * @param i The current iteration.
     * @return The index of the child to draw this iteration.
     */
    public static int getChildDrawingOrder(ViewGroup group, int i) {
        if (Build.VERSION.SDK_INT >= 29) {
            return group.getChildDrawingOrder(i);
        }
        // The lookup runs at most once. The flag is set even when the lookup fails, so a missing
        // method is never searched for again.
        if (!getChildDrawingOrderMethodFetched) {
            try {
                getChildDrawingOrderMethod = ViewGroup.class.getDeclaredMethod("getChildDrawingOrder",
                        new Class[] { int.class, int.class });
                getChildDrawingOrderMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }
            getChildDrawingOrderMethodFetched = true;
        }
        if (getChildDrawingOrderMethod != null) {
            try {
                // The reflected method takes the child count and the iteration index, in that
                // order.
                return (int) getChildDrawingOrderMethod.invoke(group,
                        new Object[] { group.getChildCount(), i });
            } catch (IllegalAccessException e) {
                // Do nothing, i is valid.
            } catch (InvocationTargetException e) {
                // Do nothing, i is valid.
            }
        }
        // With no usable method, the identity order is returned: child i is drawn at iteration i.
        return i;
    }
}
