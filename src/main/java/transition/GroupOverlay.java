package transition;

import android.view.View;

/**
 * Interface for managing views/drawables that live in the overlay of a ViewGroup.
 */
public interface GroupOverlay extends Overlay {

    /**
     * Adds a View to the overlay.
     *
     * @param view The View to be added to the overlay.
     */
    void add(View view);

    /**
     * Removes a View which has previously been added to the overlay.
     *
     * @see #add(View)
     * @param view The View to be removed from the overlay.
     */
    void remove(View view);
}
