/*
 * A scroll view whose height is capped from the screen size at measure time, whatever limit the
 * parent gave.
 */
package cn.valsavel.utils.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    /**
     * Used to reach the activity's window manager while measuring; it must be an Activity for the
     * cap to apply.
     */
    public Context context;

    public MyScrollView(Context context) {
        this(context, null);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * 限制ScrollView的最大高度为屏幕的一半
     */
    @Override
    public void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        try {
            //获取屏幕窗口管理器
            WindowManager wm = ((Activity) context).getWindowManager();
            Display d = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getMetrics(dm);
            // AT_MOST lets shorter content stay short: on a 1920-pixel display the view is at most
            // 960 pixels tall.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    dm.heightPixels / 2,MeasureSpec.AT_MOST);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
