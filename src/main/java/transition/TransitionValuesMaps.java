package transition;

import android.util.SparseArray;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

/**
 * Holds the Views of a scene and their TransitionValues, looked up by view, id,
 * item id and name.
 */
public class TransitionValuesMaps {
    /**
     * Only viewValues holds TransitionValues. The id, item-id and name maps each resolve to a
     * View.
     */
    public final ArrayMap<View, TransitionValues> viewValues =
            new ArrayMap<View, TransitionValues>();
    public final SparseArray<View> idValues = new SparseArray<View>();
    public final LongSparseArray<View> itemIdValues = new LongSparseArray<View>();
    public final ArrayMap<String, View> nameValues =
            new ArrayMap<String, View>();
}
