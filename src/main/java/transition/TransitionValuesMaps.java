package transition;

import android.util.SparseArray;
import android.view.View;

import androidx.collection.a_2;
import androidx.collection.d_2;

/**
 * Holds the Views of a scene and their TransitionValues, looked up by view, id,
 * item id and name.
 */
public class TransitionValuesMaps {
    /**
     * Only viewValues holds TransitionValues. The id, item-id and name maps each resolve to a
     * View.
     */
    public final a_2<View, TransitionValues> viewValues =
            new a_2<View, TransitionValues>();
    public final SparseArray<View> idValues = new SparseArray<View>();
    public final d_2<View> itemIdValues = new d_2<View>();
    public final a_2<String, View> nameValues =
            new a_2<String, View>();
}
