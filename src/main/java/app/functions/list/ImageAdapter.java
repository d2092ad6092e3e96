/*
 * Shows each string in the list as an image in row_image. Glide loads the image from the network,
 * or the string is parsed as a local drawable resource id.
 */
package app.functions.list;

import android.widget.ImageView;

import cn.valsavel.gjoamobile.R;

import com.bumptech.glide.Glide;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class ImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public ImageAdapter() {
        super(R.layout.row_image);
    }

    @Override
    public void convert(BaseViewHolder viewHolder, String path) {
        // a path starting with "http" is loaded remotely, otherwise it holds a drawable resource id
        if (path.startsWith("http")) {
            // Remote images load with no placeholder or options. A non-http string must be a
            // decimal integer, or Integer.parseInt throws.
            Glide.with(mContext)
                    .load(path)
                    .into((ImageView) viewHolder.getView(2131362152));
        } else {
            ((ImageView) viewHolder.getView(2131362152)).setImageResource(Integer.parseInt(path));
        }
    }
}
