/*
 * An edit text that shows a clear icon at its right edge while it has focus and holds text, and
 * empties itself when a touch is released over that icon. Focus changes and text changes both
 * recompute the icon through setClearIconVisible. The touch handler clears the text first, then
 * passes the event on to normal edit-text handling.
 */
package cn.valsavel.utils.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import cn.valsavel.gjoamobile.R;

/**
 * 带清除图标的输入框，点击图标清空文本
 */

public class LEEditText extends AppCompatEditText {

    /**
     * Loaded in initView. Shown on the right only while the field has focus and holds text.
     */
    public Drawable clearIcon;
    /**
     * Never assigned here, so it stays null unless set from outside; it is passed as the left
     * drawable every time the compound drawables are reset.
     */
    public Drawable leftIcon;

    public LEEditText(Context context) {
        super(context);
        initView();
    }

    public LEEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LEEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void setClearIconVisible(boolean visible) {
        // Replaces all four compound drawables at once, so the left icon is reapplied each time
        // the clear icon is toggled.
        setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, visible ? clearIcon : null, null);
    }

    public final void initView() {
        clearIcon = getResources().getDrawable(R.drawable.ic_edit_clear);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
        // These padding values are raw pixels, not scaled for screen density.
        setPadding(32, 0, 32, 0);
        setCompoundDrawablePadding(32);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setClearIconVisible(hasFocus() && text.length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (clearIcon != null &&
                    //either the clear icon's width,as well as the paddingRight we set before!!!
                    event.getX() <= getWidth() - getPaddingRight() &&
                    event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
                setText("");
            }
        }

        return super.onTouchEvent(event);
    }
}
