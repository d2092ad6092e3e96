// Replacement of the row view holder of BaseRecyclerViewAdapterHelper 2.x (not served by any
// registry), written from its callers: a = view by id, f = set text, c = background colour,
// d = shown or gone, h = shown or invisible.
package d4;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class c_2 extends RecyclerView.ViewHolder {

    public c_2(View view) {
        super(view);
    }

    public View a(int viewId) {
        return itemView.findViewById(viewId);
    }

    public c_2 f(int viewId, CharSequence text) {
        ((TextView) a(viewId)).setText(text);
        return this;
    }

    public c_2 c(int viewId, int color) {
        a(viewId).setBackgroundColor(color);
        return this;
    }

    public c_2 d(int viewId, boolean visible) {
        a(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public c_2 h(int viewId, boolean visible) {
        a(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }
}
