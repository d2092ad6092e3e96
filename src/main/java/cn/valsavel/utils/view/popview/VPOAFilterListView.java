/*
 * Inflates a layout with a title and a RecyclerView into this LinearLayout and exposes both views
 * as public fields for the caller to fill. Once this view is registered as a BaseQuickAdapter's
 * item click listener, it passes each tapped position to the PositionCallback held in
 * itemClickListener, if one is set.
 */
package cn.valsavel.utils.view.popview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import callback.PositionCallback;

import cn.valsavel.gjoamobile.R;

public class VPOAFilterListView extends LinearLayout implements BaseQuickAdapter.OnItemClickListener {

    public RecyclerView recyclerView;
    public TextView titleView;
    public Context context;

    /**
     * Receives the tapped positions; while it is null, taps are ignored.
     */
    public PositionCallback itemClickListener;

    public VPOAFilterListView(Context context) {
        super(context);
        this.context = context;
        initView();
        }

    public VPOAFilterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public VPOAFilterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Every constructor calls this after storing context, because inflation needs it.
     */
    public final void initView() {
        // The layout is attached to this view, so its title and list are shown
        View view = LayoutInflater.from(context).inflate(R.layout.v_f_class_list_view, this, true);
        recyclerView = view.findViewById(R.id.recyclerView);
        titleView = view.findViewById(R.id.title);
        }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (itemClickListener != null) {
            itemClickListener.onPositionSelected(position);
        }
    }
}
