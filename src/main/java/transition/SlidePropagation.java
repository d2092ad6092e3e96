/*
 * Computes a per-view start delay for slide transitions, so that views start in turn according to
 * how far each lies from the slide edge and from the transition's epicenter. getStartDelay picks
 * the start or end values and measures the view against the scene root's on-screen bounds with
 * calculateDistance. It then scales that distance by getMaxDistance, the duration and
 * propagationSpeed. The gravity field drives both the distance and its normalisation.
 */
package transition;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;

import androidx.core.view.ViewCompat;

public class SlidePropagation extends VisibilityPropagation {
    /**
     * Divides the delay: at 3.0, a view one full max distance away waits a third of the duration.
     */
    public float propagationSpeed = 3.0f;
    public int gravity = Gravity.BOTTOM;


    @Override
    public long getStartDelay(ViewGroup sceneRoot,
                              Transition transition,
                              TransitionValues startValues,
                              TransitionValues endValues) {
        if ((startValues == null) && (endValues == null)) {
            return 0;
        }
        // Appearing views (end values present, not visible at start) use end positions and a
        // positive delay. Every other case uses start positions and a negative delay.
        int directionMultiplier;
        TransitionValues positionValues = startValues;
        Rect epicenter = transition.getEpicenter();
        if (endValues != null && getVisibility(startValues) != View.VISIBLE) {
            positionValues = endValues;
            directionMultiplier = 1;
        } else {
            directionMultiplier = -1;
        }
        int viewCenterX = getViewX(positionValues);
        int viewCenterY = getViewY(positionValues);
        int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        int left = loc[0] + Math.round(sceneRoot.getTranslationX());
        int top = loc[1] + Math.round(sceneRoot.getTranslationY());
        int right = left + sceneRoot.getWidth();
        int bottom = top + sceneRoot.getHeight();
        int epicenterX;
        int epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            // Without an epicenter, the center of the scene root's on-screen bounds is used.
            epicenterX = (left + right) / 2;
            epicenterY = (top + bottom) / 2;
        }
        float distanceFraction =
                (float) calculateDistance(sceneRoot, viewCenterX, viewCenterY, epicenterX, epicenterY,
                        left, top, right, bottom) / getMaxDistance(sceneRoot);
        long duration = transition.getDuration();
        // A negative duration, meaning none was set, falls back to 300 ms.
        if (duration < 0) {
            duration = 300;
        }
        // Example with BOTTOM gravity: the root has top 0 and height 1000, and the view's center
        // is 600 below the top and in line with the epicenter. That gives distance 600 and
        // fraction 0.6, so an appearing view waits round(300 × 1 / 3 × 0.6) = 60 ms.
        return Math.round(duration * directionMultiplier / propagationSpeed * distanceFraction);
    }

    public final int calculateDistance(View view, int viewX, int viewY, int epicenterX,
                                       int epicenterY, int left, int top, int right, int bottom) {
        int distance = 0;
        int gravity = this.gravity;
        // START and END are resolved to LEFT or RIGHT according to the view's layout direction.
        if (this.gravity == Gravity.START) {
            boolean isRtl = ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
            gravity = isRtl ? Gravity.RIGHT : Gravity.LEFT;
        } else if (this.gravity == Gravity.END) {
            boolean isRtl = ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
            gravity = isRtl ? Gravity.LEFT : Gravity.RIGHT;
        }
        // Distance is measured along the slide axis from the edge opposite the gravity, plus the
        // epicenter offset across that axis. Gravity values other than the four cases give 0.
        switch (gravity) {
            case Gravity.LEFT:
                distance = right - viewX + Math.abs(epicenterY - viewY);
                break;
            case Gravity.TOP:
                distance = bottom - viewY + Math.abs(epicenterX - viewX);
                break;
            case Gravity.RIGHT:
                distance = viewX - left + Math.abs(epicenterY - viewY);
                break;
            case Gravity.BOTTOM:
                distance = viewY - top + Math.abs(epicenterX - viewX);
                break;
        }
        return distance;
    }

    public final int getMaxDistance(ViewGroup sceneRoot) {
        // Uses the raw gravity, so START and END also normalise by width. Because
        // calculateDistance adds the cross-axis offset, the fraction can exceed 1.
        switch (gravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.START:
            case Gravity.END:
                return sceneRoot.getWidth();
            default:
                return sceneRoot.getHeight();
        }
    }


    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
