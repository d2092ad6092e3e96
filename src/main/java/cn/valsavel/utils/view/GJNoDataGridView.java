/*
 * GridView that paints a placeholder text over itself when it has no adapter or the adapter holds
 * no more than emptyThreshold items. The constructor reads the threshold and text from the
 * NoDataListView styleable attributes, defaulting to 0 and "暂无数据", and prepares a centred
 * anti-aliased paint at 14dp. onMeasure stores the width and height from the incoming specs, and
 * onDraw uses them to place the text near the middle.
 */
package cn.valsavel.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;

import app.util.AppHelper;

public class GJNoDataGridView extends GridView {
    public Paint paint;
    public String emptyText;
    /**
     * The placeholder shows at or below this count. With the default 0, only a missing or empty
     * adapter qualifies; with 2, an adapter of two items still shows it.
     */
    public int emptyThreshold;
    public TextView emptyTextView;
    public int viewHeight=0,viewWidth=0;

    public GJNoDataGridView(Context context) {
        this(context, null);
    }

    public GJNoDataGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GJNoDataGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NoDataListView);
        emptyThreshold = typedArray.getInt(R.styleable.NoDataListView_emptyThreshold, 0);
        emptyText = typedArray.getString(R.styleable.NoDataListView_emptyText);
        if (emptyText == null) {
            emptyText = "暂无数据";
        }

        // Used in onDraw only for its width and height as position offsets; its text size of 50
        // does not affect the drawn text, which uses paint.
        emptyTextView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyTextView.setLayoutParams(layoutParams);
        emptyTextView.setText(emptyText);
        emptyTextView.setTextSize(50);

        paint = new Paint();
        paint.setTextSize(AppHelper.dpToPx(getContext(), 14));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(getResources().getColor(2131099710));

        // Recycled only after both attributes have been read.
        typedArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Adapter adapter = getAdapter();
        // The grid is drawn first so the placeholder lands on top of it.
        super.onDraw(canvas);

        if (adapter == null || adapter.getCount() <= emptyThreshold) {
            // Align.CENTER makes x the horizontal centre of the text, and y is its baseline.
            canvas.drawText(emptyText, viewWidth / 2 - emptyTextView.getWidth() / 2, viewHeight / 2 - emptyTextView.getHeight() / 2, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These are the spec sizes, not the final measured size, so under an UNSPECIFIED spec they
        // can be 0.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
