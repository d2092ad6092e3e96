/*
 * Pairs a target View with a map of captured property values and the transitions aimed at it.
 * Equality and hashing rely on the view's identity and the captured values together.
 */
package transition;

import android.view.View;

import androidx.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a target View together with the values captured for it and the transitions
 * targeting it.
 */
public class TransitionValues {
    public View view;
    public final Map<String, Object> values = new HashMap<String, Object>();
    public final ArrayList<Transition> targetedTransitions = new ArrayList<Transition>();

    @Deprecated
    public TransitionValues() {}

    public TransitionValues(View view) {
        this.view = view;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransitionValues)) {
            return false;
        }
        TransitionValues that = (TransitionValues) o;
        // targetedTransitions is left out, so two instances for the same view with equal values
        // are equal even when different transitions target them.
        return view == that.view && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return 31 * view.hashCode() + values.hashCode();
    }

    @Override
    public String toString() {
        String returnValue = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n";
        returnValue += "    view = " + view + "\n";
        returnValue += "    values:";
        for (String s : values.keySet()) {
            returnValue += "    " + s + ": " + values.get(s) + "\n";
        }
        return returnValue;
    }
}
