/*
 * Shows the entries of a FunctionModel's list in a four-column grid under a title. A tap on an
 * entry that has children opens FormActivity with that entry serialized as JSON. A tap on any
 * other entry opens its config through AppHelper. A long press opens a PopupWindow for pinning an
 * entry or marking it as frequent. Where the popup appears depends on the item's column and on how
 * close the item is to the bottom of the screen. Either toggle edits the entry in place inside
 * model.list, refreshes the grid and then tells the optional FunctionListener.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.FormActivity;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;

import com.chad.library.adapter.base.BaseQuickAdapter;

import app.util.AppHelper;

import app.functions.list.FunctionAdapter;
import app.functions.list.FunctionListener;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

public class FunctionListView extends RelativeLayout implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener {

    public Context context;
    public RecyclerView recyclerView;
    public TextView titleTv;
    public FunctionAdapter adapter;
    public FunctionModel model;
    /**
     * This is optional. The toggle methods call it only when it is non-null, and only after the
     * data has already changed.
     */
    public FunctionListener listener;

    public FunctionListView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public FunctionListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttrs(context, attrs);
        initView();
    }

    public FunctionListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttrs(context, attrs);
        initView();
    }

    public final void initAttrs(Context context, @Nullable AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Home_List_View);
        ta.recycle();
    }

    /**
     * Same setup as a plain grid, plus a long-click listener. The adapter has no data until
     * setModel is called.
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
        adapter.setOnItemLongClickListener(this);
    }

    /**
     * Expects a non-null model with a translation. The adapter and both click handlers read
     * model.list, so positions line up across them.
     */
    public void setModel(FunctionModel model){
        this.model = model;
        titleTv.setText(model.translation.typeStr);
        adapter.setData(model.list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        FunctionModel functionModel = this.model.list.get(position);
        // An entry with at least one child opens FormActivity. The "children" extra is a
        // one-element JSON array that wraps the tapped entry itself, not its children list.
        if (functionModel.children != null && functionModel.children.size() > 0){
            Intent intent = new Intent(context, FormActivity.class);
            intent.putExtra("title", functionModel.functionName);
            intent.putExtra("children", JSON.toJSONString(Collections.singletonList(functionModel)));
            context.startActivity(intent);
        }else {
            AppHelper.openAppTarget(context, functionModel.config);
        }
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        showPopupMenu(view, position);
        // Returning true marks the long press as handled.
        return true;
    }

    public void setListener(FunctionListener listener) {
        this.listener = listener;
    }

    /**
     * With four columns, a position whose column (position % 4) is 2 or 3 lies on the right half.
     * For those, the popup shifts 60dp left and uses the skewb background; columns 0 and 1 shift
     * 60dp right instead. Example: position 6 gives column 2, so needLeft is true.
     */
    public final void showPopupMenu(View view, int position) {
        int column = position % 4;
        boolean needLeft = column >= 2;
        Rect outRect = new Rect();
        view.getGlobalVisibleRect(outRect);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;  // 屏幕的高度
        // If the item's visible bottom plus 30px would go past the screen height, the popup opens
        // above the item instead of below it.
        boolean needUp = outRect.bottom + 30 > screenHeight ? true : false;
        FunctionModel obj = model.list.get(position);
        // The model's flags are boxed Booleans and may be null; null counts as false.
        boolean isTop = obj.isTop != null && obj.isTop ? true : false;
        boolean isFrequent = obj.isFrequent != null && obj.isFrequent ? true : false;
        View popView = LayoutInflater.from(context).inflate(R.layout.app_item_popwindow, null,false);
        PopupWindow window = new PopupWindow(popView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // The raised popup moves up 200dp by default. When either flag is set, it moves up 150dp
        // and 15dp left instead. That matches the shorter popup you get when one button is hidden
        // and no 88dp minimum height is applied.
        if (needUp) {
            int xOffset = 0;
            int yOffset = -200;
            if (isTop || isFrequent) {
                yOffset = -150;
                xOffset = AppHelper.dpToPx(context, -15);
            }
            window.showAsDropDown(view, xOffset, AppHelper.dpToPx(context, yOffset));
            popView.setBackground(context.getDrawable(R.drawable.popup_window_normal_bg));
        } else {
            popView.setBackground(context.getDrawable(needLeft ? R.drawable.popup_window_skewb_bg : R.drawable.popup_window_skew_bg));
            window.showAsDropDown(view, AppHelper.dpToPx(context, needLeft ? -60 : 60), AppHelper.dpToPx(context, -80));
        }
        TextView contentBtn = popView.findViewById(R.id.content);
        // When neither flag is set, both buttons show, so the popup gets an 88dp minimum height.
        if (!isTop && !isFrequent) {
            popView.setMinimumHeight(AppHelper.dpToPx(context, 88));
        }
        contentBtn.setText(isTop ? "取消置顶" : "置顶");
        // The lambda captures the flag as it was read here, and the toggle stores its negation, so
        // one tap flips the stored value once.
        contentBtn.setOnClickListener(v -> toggleTop(window, position, isTop, v));
        TextView headBtn = popView.findViewById(R.id.head);
        headBtn.setText(isFrequent ? "取消常用" : "常用");
        headBtn.setOnClickListener(v -> toggleFrequent(window, position, isFrequent, v));
        // A pinned entry hides the frequent button, and a frequent entry hides the pin button. If
        // both flags are set, both buttons are hidden.
        if (isTop) {
            headBtn.setVisibility(GONE);
        } else {
            headBtn.setVisibility(VISIBLE);
        }
        if (isFrequent) {
            contentBtn.setVisibility(GONE);
        } else {
            contentBtn.setVisibility(VISIBLE);
        }
    }

    /**
     * Dismisses the popup first. It then writes the flipped value into the shared model.list entry
     * and sets that same list on the adapter again. The listener is called last, so it sees the
     * new state.
     */
    private void toggleTop(PopupWindow window, int position, boolean isTop, View v) {
        window.dismiss();
        model.list.get(position).isTop = !isTop;
        adapter.setData(model.list);
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onTopChanged();
        }
    }

    /**
     * Does the same as toggleTop, but for the isFrequent flag and onFrequentChanged.
     */
    private void toggleFrequent(PopupWindow window, int position, boolean isFrequent, View v) {
        window.dismiss();
        model.list.get(position).isFrequent = !isFrequent;
        adapter.setData(model.list);
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onFrequentChanged();
        }
    }

}
