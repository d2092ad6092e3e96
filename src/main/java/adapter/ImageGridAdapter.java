/*
 * Shows one cell per ImageItem and, unless forDisplay is set, one extra "add" cell after them.
 * getCount, getItem and getView all treat imageList.size() as the boundary: positions below it are
 * images and the one position at it is the add cell.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import cn.valsavel.gjoamobile.R;
import model.ImageItem;

/**
 * LEPhotoView 的图片网格：每张图片一格，不是只读时最后多一个“添加”格
 */
public class ImageGridAdapter extends BaseAdapter {

    public Context context;
    /**
     * Public and read on every adapter call, with no notification from the adapter itself, so
     * whoever changes the list has to refresh the view.
     */
    public List<ImageItem> imageList = new ArrayList<>();
    /**
     * When true there is no add cell: with 3 images getCount returns 3 instead of 4.
     */
    public boolean forDisplay;

    public ImageGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return forDisplay ? imageList.size() : imageList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no item, so its position returns null.
        return position < imageList.size() ? imageList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so a reused cell may have shown either kind; both branches below set
        // the add label's visibility explicitly.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.image_grid_image);
        TextView addView = convertView.findViewById(R.id.image_grid_add);
        if (position < imageList.size()) {
            addView.setVisibility(View.GONE);
            Glide.with(context).load(imageList.get(position).path).into(imageView);
        } else {
            addView.setVisibility(View.VISIBLE);
            // Cancels any pending load and empties an ImageView that last showed a picture, so the
            // add cell never shows a stale image.
            Glide.with(context).clear(imageView);
        }
        return convertView;
    }
}
