/*
 * A header view that shows a type title above a four-column grid of flow entries, all filled from
 * one VPDataModel passed to setModel. setModel must run before any tap, because onItemClick reads
 * the tapped entry from the model's flowInfos list by position. When an entry can be selected, a
 * tap flips its isSelect flag, redraws the grid and sends the new state to the "oa/flowUserCommon"
 * endpoint. Otherwise a tap opens the work page for that flow with its name and id.
 */
package cn.valsavel.gjoamobile.functions.work.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;
import cn.valsavel.utils.network.entity.ResultBean;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ActivityHelper;
import network.ApiCallback;

import app.util.AppHelper;

import flow.FlowInfoAdapter;

import java.util.HashMap;

public class WorkListView extends RelativeLayout implements BaseQuickAdapter.OnItemClickListener {
	public Context context;

	public TextView titleView;
	public RecyclerView recyclerView;
	public FlowInfoAdapter adapter;

	public VPDataModel model;

	public WorkListView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public WorkListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readAttributes(context, attrs);
		initViews();
	}

	public WorkListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		readAttributes(context, attrs);
		initViews();

	}

	public final void initViews() {
		LayoutInflater.from(context).inflate(R.layout.item_work_list, this);

		recyclerView = findViewById(R.id.work_list_rv);
		titleView = findViewById(R.id.work_list_type_title);

		// The adapter starts with no data and stays empty until setModel hands it the model's
		// flowInfos list.
		recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
		adapter = new FlowInfoAdapter(R.layout.item_work_flow_info_fav, null);

		recyclerView.setAdapter(adapter);
		adapter.context = context;
		adapter.setOnItemClickListener(this);
	}

	public final void readAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Home_List_View);
		typedArray.recycle();
	}

	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
		String indexText = "index = " + position;

		// The position is used directly as an index into model.flowInfos, so it only matches the
		// tapped cell while that list is the one given to the adapter in setModel.
		VPDataModel flowInfo = model.flowInfos.get(position);

		if (flowInfo.canShowSelect) {
			// The flag is flipped before the request, so the request carries the new state: an
			// entry going from false to true sends a POST, and one going from true to false sends
			// a DELETE.
			flowInfo.isSelect = !flowInfo.isSelect;
			this.adapter.notifyDataSetChanged();
			toggleFollow(flowInfo.id, flowInfo.isSelect);
		} else {
			AppHelper.openWorkPage(
					context, 3, flowInfo.flowName, null, flowInfo.flowName, null,
					null, flowInfo.id, null, null, null, null, null, null);
		}
	}

	public final void toggleFollow(String flowId, boolean isSelect) {
		ActivityHelper helper = ActivityHelper.getInstance(context);
		// Selecting posts the flowId as a form parameter, and unselecting sends a DELETE with the
		// flowId both in the path and in the parameters.
		if (isSelect) {
			HashMap<String, String> params = new HashMap<>();
			params.put("flowId", flowId);
			helper.post("oa/flowUserCommon", params, new ApiCallback(context, false) {

				@Override
				public void onResult(ResultBean resultBean) {
					boolean isAdd = resultBean.success;
				}
			});
		} else {
			HashMap<String, String> params = new HashMap<>();
			params.put("flowId", flowId);
			helper.delete("oa/flowUserCommon/" + flowId, params, new ApiCallback(context, false) {

				@Override
				public void onResult(ResultBean resultBean) {
					boolean isRemove = resultBean.success;
				}
			});
		}
	}

	/**
	 * The title comes from model.translation.flowTypeStr, so a model without a translation throws
	 * here before the grid is updated.
	 */
	public void setModel(VPDataModel model) {
		this.model = model;
		titleView.setText(model.translation.flowTypeStr);
		adapter.setData(model.flowInfos);
		adapter.notifyDataSetChanged();
	}
}
