package transition;

import android.view.View;

/**
 * A propagation that captures each view's visibility and the centre of the view on screen, so a
 * subclass can delay the view by where it lies and whether it appears.
 */
public abstract class VisibilityPropagation extends TransitionPropagation {

    public static final String PROPNAME_VISIBILITY = "transition:visibilityPropagation:visibility";
    public static final String PROPNAME_CENTER = "transition:visibilityPropagation:center";

    @Override
    public void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        transitionValues.values.put(PROPNAME_VISIBILITY, view.getVisibility());
        // The centre on screen, shifted by the rounded translation like the scene root's bounds.
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        loc[0] += Math.round(view.getTranslationX()) + view.getWidth() / 2;
        loc[1] += Math.round(view.getTranslationY()) + view.getHeight() / 2;
        transitionValues.values.put(PROPNAME_CENTER, loc);
    }

    @Override
    public String[] getPropagationProperties() {
        return new String[] { PROPNAME_VISIBILITY, PROPNAME_CENTER };
    }

    /**
     * Returns the captured visibility, or GONE when nothing was captured.
     */
    public int getVisibility(TransitionValues values) {
        if (values == null) {
            return View.GONE;
        }
        Integer visibility = (Integer) values.values.get(PROPNAME_VISIBILITY);
        return visibility == null ? View.GONE : visibility;
    }

    /**
     * Returns the captured horizontal centre on screen, or -1 when nothing was captured.
     */
    public int getViewX(TransitionValues values) {
        return getCenter(values, 0);
    }

    /**
     * Returns the captured vertical centre on screen, or -1 when nothing was captured.
     */
    public int getViewY(TransitionValues values) {
        return getCenter(values, 1);
    }

    private static int getCenter(TransitionValues values, int index) {
        if (values == null) {
            return -1;
        }
        int[] center = (int[]) values.values.get(PROPNAME_CENTER);
        return center == null ? -1 : center[index];
    }
}
