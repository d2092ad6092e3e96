package app.functions.list;

import android.widget.ImageView;

import cn.valsavel.gjoamobile.R;

import com.bumptech.glide.Glide;

import d4.FilterAdapter;
import d4.c_2;

/**
 * Rows are plain strings; the layout is fixed to row_image.
 */
public class ImageAdapter extends FilterAdapter<String, c_2> {
    public ImageAdapter() {
        super(R.layout.row_image);
    }

    @Override
    public void i(c_2 viewHolder, String path) {
        // a path starting with "http" is loaded remotely, otherwise it holds a drawable resource id
        if (path.startsWith("http")) {
            Glide.with(x)
                    .load(path)
                    .into((ImageView) viewHolder.a(2131362152));
        } else {
            ((ImageView) viewHolder.a(2131362152)).setImageResource(Integer.parseInt(path));
        }
    }
}
