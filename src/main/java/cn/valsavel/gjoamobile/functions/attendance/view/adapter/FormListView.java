/*
 * Shows a title and a four-column grid of function entries taken from one FunctionModel's
 * children. Each constructor inflates the home_list_view layout into this view and connects a
 * FunctionAdapter. setModel then pushes the title and the children into that adapter. A tap looks
 * up the tapped entry in the same children list by position and passes that entry's config to
 * AppHelper.openAppTarget. For the positions to match, the adapter's data and model.children have
 * to be the same list.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;

import com.chad.library.adapter.base.BaseQuickAdapter;

import app.util.AppHelper;

import app.functions.list.FunctionAdapter;

public class FormListView extends RelativeLayout implements BaseQuickAdapter.OnItemClickListener {

    public Context context;
    public RecyclerView recyclerView;
    public TextView titleTv;
    public FunctionAdapter adapter;
    public FunctionModel model;

    public FormListView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public FormListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttrs(context, attrs);
        initView();
    }

    public FormListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttrs(context, attrs);
        initView();
    }

    /**
     * The TypedArray is recycled straight after it is obtained, because Android expects every
     * obtained TypedArray to be recycled.
     */
    public final void initAttrs(Context context, @Nullable AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Home_List_View);
        ta.recycle();
    }

    /**
     * Every constructor calls this after the context field is set, because the inflater and the
     * adapter use that field. The adapter starts with null data until setModel supplies a list.
     */
    public final void initView(){
        LayoutInflater.from(context).inflate(R.layout.home_list_view, this);

        recyclerView = findViewById(R.id.list_lv);
        titleTv = findViewById(R.id.titleTv);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        adapter = new FunctionAdapter(R.layout.function_item_adapter, null);
        recyclerView.setAdapter(adapter);
        adapter.context = context;
        adapter.setOnItemClickListener(this);
    }

    /**
     * A null model keeps the old title and data but still refreshes the grid. The title is
     * replaced only when both translation and its typeStr are present.
     */
    public void setModel(FunctionModel model){
        this.model = model;
        if (model != null){
            if (model.translation != null && model.translation.typeStr != null) {
                titleTv.setText(model.translation.typeStr);
            }
            adapter.setData(model.children);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes model.children, which is the list that setModel handed to the
        // adapter.
        FunctionModel functionModel = this.model.children.get(position);
        AppHelper.openAppTarget(context, functionModel.config);
    }

}
