package transition;

import android.view.ViewGroup;

import androidx.transition.Transition;

/**
 * Decides how late each view's animation in a transition starts. getPropagationProperties names
 * the keys that captureValues is expected to place into TransitionValues.values.
 */
public abstract class TransitionPropagation {

    /**
     * Captures the values this propagation needs into the given TransitionValues.
     * @param transitionValues The TransitionValues to be populated.
     */
    public abstract void captureValues(TransitionValues transitionValues);

    /**
     * Calculates the delay until the animation of a view should start.
     *
     * @param sceneRoot The root of the view hierarchy running the transition.
     * @param transition The transition that will animate the view.
     * @param startValues The values for a specific target in the start scene.
     * @param endValues The values for the target in the end scene.
     * @return The delay before the view transition starts.
     */
    public abstract long getStartDelay(ViewGroup sceneRoot,
                                       Transition transition,
                                       TransitionValues startValues,
                                       TransitionValues endValues);

    /**
     * Returns a String array of values that this TransitionPropagation implementation
     * needs to receive in the {@link #captureValues(TransitionValues)} call.
     */
    public abstract String[] getPropagationProperties();
}
