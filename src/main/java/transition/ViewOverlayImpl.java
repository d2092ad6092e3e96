/*
 * Adapts a single View's platform ViewOverlay to the Overlay interface. Drawable add and remove
 * calls go straight to the overlay captured at construction.
 */
package transition;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOverlay;

public class ViewOverlayImpl implements Overlay {

    public final ViewOverlay overlay;

    public ViewOverlayImpl(View view) {
        overlay = view.getOverlay();
    }

    @Override
    public void add(Drawable drawable) {
        overlay.add(drawable);
    }

    @Override
    public void remove(Drawable drawable) {
        overlay.remove(drawable);
    }

}
