// Replacement of StatusBarUtil (not served by any registry), written from its callers: the status
// bar's colour, translucency and icon colour, set through the activity's Window. A view given to
// the translucent forms is moved down by the status bar's height, once, so it is not drawn under it.
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class StatusBarUtil {

    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /** Content drawn under the status bar, which is tinted black at alpha (0 to 255). */
    public static void setTranslucentForImageView(Activity activity, int alpha, View offsetView) {
        setColor(activity, Color.argb(alpha, 0, 0, 0));
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (offsetView != null && !MOVED.contains(offsetView)
                && offsetView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) offsetView.getLayoutParams();
            params.topMargin += statusBarHeight(activity);
            offsetView.setLayoutParams(params);
            MOVED.add(offsetView);
        }
    }

    /** A fully transparent status bar over a fragment's content. */
    public static void setTransparentForImageViewInFragment(Activity activity, View offsetView) {
        setTranslucentForImageView(activity, 0, offsetView);
    }

    /** Dark status bar icons, for light content behind them. */
    public static void setLightMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    // views already moved down
    private static final Set<View> MOVED = Collections.newSetFromMap(new WeakHashMap<>());

    private static int statusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
