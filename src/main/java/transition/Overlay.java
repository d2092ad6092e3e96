package transition;

import android.graphics.drawable.Drawable;

/**
 * Interface for managing drawables that live in an overlay layer of a View.
 */
public interface Overlay {

    /**
     * Adds a drawable to the overlay.
     *
     * @param drawable The Drawable to be added to the overlay.
     */
    void add(Drawable drawable);

    /**
     * Removes a Drawable from the overlay.
     *
     * @see #add(Drawable)
     *
     * @param drawable The Drawable to be removed from the overlay.
     */
    void remove(Drawable drawable);
}
