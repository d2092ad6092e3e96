/*
 * Scrolls the row's content left to reveal its second child, which must be a LinearLayout,
 * following the finger and then snapping open or closed. dispatchTouchEvent feeds a velocity
 * tracker. onInterceptTouchEvent records the down point, scrolls during moves and calls settle on
 * up or cancel. settle starts a Scroller animation, which computeScroll advances frame by frame,
 * and onLayout refreshes expandWidth from the second child.
 */
package cn.valsavel.gjoamobile.functions.message

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.Scroller

class ScrollerLinearLayout : LinearLayout {
    private lateinit var scroller: Scroller
    private var touchSlop = 0
    private var downX = 0f
    private var downY = 0f
    private var velocityTracker: VelocityTracker? = null
    var expandWidth = 0
    private var isDragging = false
    private var isExpanded = false
    private var screenWidth = 0
    private var touchConsumed = false

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context, attrs,
            defStyleAttr) {
        scroller = Scroller(context)

        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
        // Fallback reveal width until onLayout measures the second child; measureExpandWidth keeps
        // it while that child's measured width is 0.
        expandWidth = 720
        screenWidth = context.applicationContext.resources.displayMetrics.widthPixels

        touchConsumed = true
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The first string template calls onInterceptTouchEvent, so its scrolling and settling run for
     * every dispatched event, besides any call made by super.dispatchTouchEvent.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        "onInterceptTouchEvent Result : ${onInterceptTouchEvent(ev)}"
        "dispatchTouchEvent : $ev"
        // A fresh tracker is obtained for every dispatched event, so it holds only that event's
        // movement; the previous one goes back to the pool.
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain()
        velocityTracker!!.addMovement(ev)

        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        "onInterceptTouchEvent $ev"

        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                // 与 MOVE、UP 一样用本控件内的坐标
                downX = ev!!.x
                downY = ev.y

                // 判断滑动到start范围
                isDragging = isExpanded && ev.x < (width - expandWidth)

                return isDragging
            }

            MotionEvent.ACTION_MOVE -> {
                // A leftward move of more than 10 pixels counts as a drag; touchSlop is not
                // consulted here.
                isDragging = (downX - ev!!.x) > 10

                onSwipeMove(ev)
                return isDragging
            }

            MotionEvent.ACTION_UP -> {
                settle(ev!!)
                isDragging = false
                return false
            }

            MotionEvent.ACTION_CANCEL -> {
                settle(ev!!)
                isDragging = false
                return false
            }

            else -> {
                isDragging = false
                return false
            }
        }
    }

    private fun settle(ev: MotionEvent) {
        val dx = ev.x - downX
        "该事情滑动的水平间隔 $dx"

        // dx is negative for a leftward swipe; with expandWidth 300 the threshold is -75, so a
        // swipe of more than 75 pixels opens and anything else closes.
        if (dx < -(expandWidth / 4)) {
            animateScrollTo(expandWidth, 0)

            isExpanded = true
            invalidate()

        } else {
            isExpanded = false
            animateScrollTo(0, 0)
            invalidate()
        }

        velocityTracker?.clear()

        invalidate()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        expandWidth = measureExpandWidth()
        invalidate()
        super.onLayout(changed, l, t, r, b)
    }

    private fun measureExpandWidth(): Int {
        "childCount $childCount"
        if (childCount > 1) {
            val expandableView = getChildAt(1) as LinearLayout
            if (expandableView.measuredWidth != 0) {
                expandWidth = expandableView.measuredWidth
            }
            "expandWidth $expandWidth"
            return expandWidth
        }
        return 0
    }

    private fun onSwipeMove(ev: MotionEvent) {
        val dx = downX - ev.x

        // Follows the finger only while the leftward distance is inside (0, expandWidth);
        // otherwise the last scroll position stays.
        if (dx > 0 && dx < expandWidth) {
            scrollTo(dx.toInt(), 0)
        }

        velocityTracker!!.computeCurrentVelocity(500)
        val xVelocity = velocityTracker!!.xVelocity

        invalidate()
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            postInvalidate()
        }
    }

    private fun animateScrollTo(toX: Int, toY: Int) {
        val dx = toX - scrollX
        // The animation runs 600 ms from the current scrollX, whatever the distance.
        scroller.startScroll(scrollX, 0, dx, 0, 600)
        invalidate()

        translationY = 0f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        "onTouchEvent $event"
        // Non-down events are consumed; a down is refused only while closed, and while open it
        // keeps the previous value, which starts as true.
        if (event.action != MotionEvent.ACTION_DOWN) {
            touchConsumed = true
        } else if (!isExpanded) {
            touchConsumed = false
        }

        return touchConsumed
    }


}
