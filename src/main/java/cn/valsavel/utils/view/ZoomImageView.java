/*
 * An image view that can be pinch-zoomed, double-tap zoomed and panned, all by rewriting one
 * Matrix that is applied as the image matrix. On the first global layout that has a drawable,
 * onGlobalLayout fits and centres the image and derives the min, mid and max zoom levels. onTouch
 * feeds each event to the double-tap detector first, then to the pinch detector, and pans on
 * drags. After a scale or pan, constrainView or clampTranslation keeps the image against the view
 * edges. Double taps post a ZoomAnimator that steps the scale about every 16 ms, and isAnimating
 * blocks new taps until it finishes.
 */
package cn.valsavel.utils.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

public class ZoomImageView extends AppCompatImageView
        implements ViewTreeObserver.OnGlobalLayoutListener,
        ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener {
    /**
     * Set once the initial fit has run, so later layout passes leave the user's zoom and pan
     * alone.
     */
    public boolean laidOut;
    public Matrix matrix;
    public float minScale, maxScale, midScale;
    public int touchSlop;
    /**
     * canScrollX and canScrollY are recomputed on every drag step and then read by
     * clampTranslation.
     */
    public boolean dragging,canScrollX,canScrollY;
    /**
     * Average position of all pointers at the last processed event; drag deltas are measured from
     * it.
     */
    public float lastFocusX, lastFocusY;
    /**
     * Pointer count of the last event, used to spot fingers being added or lifted.
     */
    public int pointerCount;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public boolean isAnimating;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        // MATRIX scale type is needed for setImageMatrix to take effect.
        super(context, attrs, defStyleAttr);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();//推荐使用的最小活动距离
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isAnimating){
                    return true;
                }
                final float x = e.getX();
                final float y = e.getY();
                // Below midScale the tap zooms in to midScale, otherwise it zooms back out to
                // minScale, about the tapped point.
                if (getScale() < midScale) {
                    postDelayed(new ZoomAnimator(midScale, x, y), 16);
                    isAnimating = true;
                } else {
                    postDelayed(new ZoomAnimator(minScale, x, y), 16);
                    isAnimating = true;
                }
                return true;
            }
        });
    }

    /**
     * 缩放比例 最小为minscale,最大为maxscale
     */
    public float getScale() {
        // Only uniform scales and translations are ever applied, so the X scale entry alone gives
        // the zoom.
        float[] values = new float[9];
        matrix.getValues(values);
        return values[0];//MScaleX 返回缩放因子
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered per attachment and removed on detach so the listener does not outlive the
        // window.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    /**
     * 当view的布局或是显示状态有变化时会回调此方法
     */
    @Override
    public void onGlobalLayout() {
        // Without a drawable it returns before setting laidOut, so a later layout pass tries
        // again. Sizes where a side exactly equals the view fall through every branch and keep
        // scale 1.
        if (!laidOut) {
            float scale = 1f;

            int view_width = getWidth();
            int view_height = getHeight();

            Drawable draw = getDrawable();//获取要显示的图片的drawable实例
            /*
            图片宽或高大于控件，按控件宽高比例缩放。宽或高都小于控件，按小的放大到控件宽高。
            */
            if (draw==null){
                return;
            }
            int drawable_width = draw.getIntrinsicWidth();
            int drawable_height = draw.getIntrinsicHeight();

            if (drawable_width > view_width && drawable_height < view_height) {//如果图片宽大于高，按控件宽比例缩放
                scale = view_width * 1.0f / drawable_width;
            }

            if (drawable_height > view_height && drawable_width < view_width) {//如果图片高大于宽，按控件高比例缩放
                scale = view_height * 1.0f / drawable_height;
            }

            if (drawable_width > view_width && drawable_height > view_height) {//如果图片高宽都大于控件，按高宽中比例最小的缩放
                scale = Math.min(view_width * 1.0f / drawable_width, view_height * 1.0f / drawable_height);
            }

            if (drawable_width < view_width && drawable_height < view_height) {//如果图片高宽都小于控件，则按比例最小的放大
                scale = Math.min(view_width * 1.0f / drawable_width, view_height * 1.0f / drawable_height);
            }

            // Example: view 1000x800 and image 2000x500 take the first branch, giving scale 0.5,
            // so min 0.5, mid 1 and max 2.
            minScale = scale;
            maxScale = scale * 4;
            midScale = scale * 2;

            // Same example: tx = 500 - 1000 = -500 and ty = 400 - 250 = 150 centre the unscaled
            // image; scaling by 0.5 about (500, 400) then maps its left edge to 0 and its width to
            // 1000.
            int tx = getWidth() / 2 - drawable_width / 2;
            int ty = getHeight() / 2 - drawable_height / 2;//让化出的线段中点与控件的中点重合

            matrix.postTranslate(tx, ty);//指定偏移量重新设置初始的matrix
            matrix.postScale(minScale, minScale, view_width / 2, view_height / 2);//会有移位变化
            setImageMatrix(matrix);

            laidOut = true;
        }

    }
    /**
     * 缩放的的监听事件
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float currentScale = getScale();
        float scale = detector.getScaleFactor();//两个手指的距离的变化比例
        Drawable d = getDrawable();
        if (d == null)
            return true;

        /**
         * 防止过渡缩小
         */
        if (currentScale < maxScale && scale > 1.0f  || currentScale > minScale  && scale < 1.0f  ) {

            // Example: currentScale 1.0, minScale 0.5, factor 0.4 would give 0.4; the factor becomes
            // 0.5 so the scale lands on minScale.
            if (currentScale * scale < minScale) {
                scale = minScale / currentScale;
            }
            if (currentScale * scale > maxScale) {
                scale = maxScale / currentScale;
            }

            // Scaling about the pinch focus keeps the content under the fingers in place, and
            // constrainView then removes any gaps this opened.
            matrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());//获取两手指的中点坐标都运用这个坐标来缩放
            constrainView();
            setImageMatrix(matrix);
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A double tap consumes the event, and then the pinch detector and panning never see it.
        if (gestureDetector.onTouchEvent(event))
            return true;

        scaleDetector.onTouchEvent(event);

        float x = 0, y = 0;

        int pointerCount = event.getPointerCount();//触摸点的数目
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);

        }

        x = x / pointerCount;
        y = y / pointerCount;
        // When a finger is added or lifted the average point jumps, so the focus is reset and
        // dragging restarts instead of moving the image by that jump.
        if (this.pointerCount != pointerCount) {
            dragging = false;
            lastFocusX = x;
            lastFocusY = y;
        }

        this.pointerCount = pointerCount;

        RectF r = getMatrixRectF();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //判断边界是否大于控件可用边界，一般在缩放的时候出现
                if (r.width() > getWidth() + 0.01 || r.height() > getHeight() + 0.01) {
                    if (getParent() instanceof ViewPager) {
                        //请求父控件不要拦截点击事件
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                    this.pointerCount = 0;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    this.pointerCount = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (r.width() > getWidth() + 0.01 || r.height() > getHeight() + 0.01) {
                        if (getParent() instanceof ViewPager) {
                            getParent().requestDisallowInterceptTouchEvent(true);

                        }
                    }
                    float dx = x - lastFocusX;
                    float dy = y - lastFocusY;

                    if (!dragging) {
                        // Once the movement passes the touch slop, dragging stays true until the
                        // pointer count changes.
                        dragging = isBeyondTouchSlop(dx, dy);
                    }

                    if (dragging) {
                        if (getDrawable() != null) {
                            canScrollX = true;
                            canScrollY = true;
                            // An axis where the image is smaller than the view is locked and left
                            // out of clampTranslation.
                            if (r.width() < getWidth()) {//图片的宽小于控件的宽
                                dx = 0;
                                canScrollX = false;
                            }
                            if (r.height() < getHeight()) {//图片的高小于控件的高
                                dy = 0;
                                canScrollY = false;
                            }

                            matrix.postTranslate(dx, dy);
                            clampTranslation();

                            setImageMatrix(matrix);
                        }
                    }
                    lastFocusX = x;
                    lastFocusY = y;
                    break;
            }
        return true;
    }

    /**
     * On an axis where the image covers the view, the side with a gap is pulled to the edge; on an
     * axis where it is smaller, it is centred. Example: view width 1000 and image spanning 100 to
     * 500 give tx = 500 - 500 + 200 = 200, moving it to 300 to 700.
     */
    public final void constrainView() {
        RectF rect = getMatrixRectF();
        float tx = 0f;
        float ty = 0f;
        int width = getWidth();
        int height = getHeight();
        /**
         * 水平
         */
        if (rect.width() >= width) {
            if (rect.left > 0) {
                tx = -rect.left;
            }

            if (rect.right < width) {
                tx = width - rect.right;
            }
        }
        /**
         * 垂直
         */
        if (rect.height() >= height) {
            if (rect.top > 0) {
                ty = -rect.top;
            }

            if (rect.bottom < height) {
                ty = height - rect.bottom;
            }

        }
        if (rect.width() < width) {
            tx = width / 2f - rect.right + (rect.width() / 2f);
        }

        if (rect.height() < height) {
            ty = height / 2f - rect.bottom + (rect.height() / 2f);
        }

        matrix.postTranslate(tx, ty);
    }

    /**
     * Maps the drawable's intrinsic bounds through the matrix to get where the image sits on
     * screen; with no drawable it returns an empty rectangle.
     */
    private RectF getMatrixRectF() {
        Matrix m = matrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();//取出图片资源
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());//就是图片的真实的宽和高
            m.mapRect(rect);//把rect里面的值根据matrix变换
        }
        return rect;
    }
    /**
     * Removes gaps between image and view edges on scrollable axes.
     */
    public final void clampTranslation() {
        RectF rect = getMatrixRectF();

        float tx = 0f;
        float ty = 0f;
        int width = getWidth();
        int height = getHeight();
        /**
         * vertical
         */
        if (rect.top > 0 && canScrollY) {
            ty = -rect.top;
        }
        if (rect.bottom < height && canScrollY) {
            ty = height - rect.bottom;
        }
        /**
         * horizontal
         */
        if (rect.left > 0 && canScrollX) {
            tx = -rect.left;
        }
        if (rect.right < width && canScrollX) {
            tx = width - rect.right;
        }
        matrix.postTranslate(tx, ty);
    }
    public final boolean isBeyondTouchSlop(float dx, float dy) {
        // Euclidean distance, so a diagonal drag counts as much as a straight one of the same
        // length.
        return Math.sqrt(dx * dx + dy * dy) > touchSlop;
    }

    /**
     * Zooms by a fixed ratio per frame about the tapped point until the target is reached or
     * passed, then applies one exact correction.
     */
    public class ZoomAnimator implements Runnable {
        public final float zoomInFactor = 1.07f;
        public final float zoomOutFactor = 0.93f;
        public float targetScale, focusX, focusY, stepFactor;

        public ZoomAnimator(float targetScale, float focusX, float focusY) {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;

            // Example: from 0.5 to 1.0 it steps by 1.07; eleven steps reach about 1.052, then a
            // factor of about 0.950 lands exactly on 1.0.
            if (getScale() < targetScale) {
                stepFactor = zoomInFactor;
            }

            if (getScale() > targetScale) {
                stepFactor = zoomOutFactor;
            }
        }

        @Override
        public void run() {
            matrix.postScale(stepFactor, stepFactor, focusX, focusY);
            constrainView();
            setImageMatrix(matrix);
            float currentScale = getScale();
            if (stepFactor > 1f && currentScale < targetScale || stepFactor < 1f && currentScale > targetScale) {
                // Reposting itself about every 16 ms gives roughly one step per frame.
                postDelayed(this, 16);
            } else {
                float factor = targetScale / currentScale;
                matrix.postScale(factor, factor, focusX, focusY);
                constrainView();
                setImageMatrix(matrix);
                // Clearing the flag here is what lets the next double tap start an animation.
                isAnimating = false;
            }
        }
    }
}
