/*
 * Captures a finger-drawn stroke. onTouchEvent builds the current stroke in path with quadratic
 * curves; on finger-up it bakes the stroke into cacheBitmap through cacheCanvas and resets path.
 * onDraw paints the bitmap first and the live path on top, so finished strokes and the one in
 * progress both show. The bitmap is created white in onSizeChanged, and getCacheBitmap hands it
 * out only after a move or up event has set touched.
 */
package cn.valsavel.gjoamobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名：画出手指的轨迹；未画过时 getCacheBitmap 返回 null
 */
public class LinePathView extends View {
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path path = new Path();
    /**
     * Holds all finished strokes. It stays null until the view gets a positive size.
     */
    public Bitmap cacheBitmap;
    public Canvas cacheCanvas;
    public boolean touched = false;
    public float lastX;
    public float lastY;

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A resize creates a fresh white bitmap, so strokes baked into the old one are lost
            // and only the live path is redrawn.
            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
            cacheCanvas.drawColor(Color.WHITE);
            cacheCanvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves to the midpoint of the last and current points, using the last point as
                // control, which smooths the line. For example, last (10,10) and now (20,30) give
                // a curve ending at (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                touched = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                touched = true;
                if (cacheCanvas != null) {
                    cacheCanvas.drawPath(path, paint);
                }
                // Reset after baking, so the next ACTION_DOWN starts a new stroke and onDraw does
                // not draw this one twice.
                path.reset();
                break;
        }
        // Saved after every event, so the first MOVE uses the DOWN point as its control.
        lastX = x;
        lastY = y;
        invalidate();
        // Returning true keeps MOVE and UP events coming after DOWN.
        return true;
    }

    /**
     * 签名图；还没有画时为 null
     */
    public Bitmap getCacheBitmap() {
        // A tap without movement still sets touched through ACTION_UP, so a single dot counts as
        // drawn.
        return touched ? cacheBitmap : null;
    }
}
