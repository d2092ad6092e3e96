/*
 * Adapts a ViewGroup's platform ViewGroupOverlay to the GroupOverlay interface. Each add and
 * remove of a Drawable or View goes straight to the overlay captured in the constructor.
 */
package transition;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

public class GroupOverlayImpl implements GroupOverlay {

    public final ViewGroupOverlay overlay;

    public GroupOverlayImpl(ViewGroup group) {
        overlay = group.getOverlay();
    }

    @Override
    public void add(Drawable drawable) {
        overlay.add(drawable);
    }

    @Override
    public void remove(Drawable drawable) {
        overlay.remove(drawable);
    }

    @Override
    public void add(View view) {
        overlay.add(view);
    }

    @Override
    public void remove(View view) {
        overlay.remove(view);
    }

}
