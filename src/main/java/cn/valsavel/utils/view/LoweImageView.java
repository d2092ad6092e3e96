/*
 * An image view whose height follows its width through an aspect ratio read from XML, applied only
 * when the width is fixed exactly.
 */
package cn.valsavel.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cn.valsavel.gjoamobile.R;

public class LoweImageView extends AppCompatImageView {

    /**
     * Width divided by height. The default of 0, used when the attribute is absent, turns the
     * height rule off.
     */
    public float aspectRatio;

    public LoweImageView(Context context) {
        this(context, null);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoweImageView);
        aspectRatio = typedArray.getFloat(R.styleable.LoweImageView_aspect_ratio, 0);
        typedArray.recycle();
    }

    public LoweImageView(Context cx, AttributeSet attrs) {
        this(cx, attrs, 0);
    }

    public LoweImageView(Context cx, AttributeSet attrs, int defStyle) {
        super(cx, attrs, defStyle);
        readAttributes(cx, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);

        // 宽度确定时按宽高比计算高度
        if (specMode == MeasureSpec.EXACTLY && aspectRatio > 0) {
            // The height is rounded to the nearest pixel: a 301-pixel width with ratio 1.5 gives
            // 200.67 + 0.5, truncated to 201.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (specSize / aspectRatio + 0.5f), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
