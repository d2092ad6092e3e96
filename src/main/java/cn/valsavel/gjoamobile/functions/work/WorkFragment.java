/*
 * Builds the work tab, which shows a four-column grid of entry tiles above a list of flow types.
 * The segment is set to index 0 and then hidden, so the tiles built at start are the four approval
 * tiles. The pending and copied-to-me tiles show badge counts from two examine-list requests.
 * These counts are refreshed on resume, when the fragment is shown again, when tab 0 is rebuilt,
 * and when a company-change broadcast arrives. Tapping a tile opens a Flutter page through
 * FlutterBoost, passing the user's token, id and the gateway URL.
 */
package cn.valsavel.gjoamobile.functions.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;
import cn.valsavel.mysegment.MySegmentView;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;

import app.config.ServerConfig;

import app.util.AppHelper;

import cn.valsavel.mysegment.OnSegmentChangedListener;

import cn.valsavel.utils.basefragment.BaseFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiCallback;

import com.alibaba.fastjson.JSON;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import com.jaeger.library.StatusBarUtil;

import flow.FlowInfoAdapter;

import flow.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_work)
public class WorkFragment extends BaseFragment implements
        BaseQuickAdapter.OnItemClickListener {

    // 当前用户所属的公司/单位
    public String currentCompanyType;

    // 任务列表
    @ViewInject(R.id.task_lv)
    private RecyclerView taskRecyclerView;

    // 任务数据列表
    public List<VPDataModel> taskDataList;

    // 业务流程数据列表
    public List<VPDataModel> businessDataList;

    // 待办事项模型
    public VPDataModel pendingProcessModel;

    // 抄送给我模型
    public VPDataModel copiedToMeModel;

    // 公司变更接收器
    public BroadcastReceiver companyChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("cn.valsavel.gjoamobile.company.change")) {
                // 只有在已经记录过公司，且与当前用户服务的公司不一样时才进行更新处理。
                if (currentCompanyType != null && currentCompanyType != AppHelper.getCurrentUser().group) {
                    // currentCompanyType is recorded in onActivityCreated before the receiver is
                    // registered. Storing the new group here stops later broadcasts for the same
                    // company from reloading again.
                    currentCompanyType = AppHelper.getCurrentUser().group;
                    loadData();

                    // 切换公司时需重新当前公司的红点数据。
                    loadExamineBadges();
                }
            }
        }
    };

    /**
     * 列表项目点击处理
     * @param adapter 适配器
     * @param view 点击的视图
     * @param position 位置
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Only the tile grid has this listener, so the flow-type list never reaches this method.
        if (adapter == taskAdapter) {
            VPDataModel model = taskDataList.get(position);
            // Only tab 0 has a tile at position 3 (抄送给我), because tab 1 has just three tiles.
            if (position == 3) {
                // 抄送消息处理
                UserBean userBean = AppHelper.getCurrentUser();
                Map<String, Object> params = new HashMap<>();
                params.put("token", userBean.access_token);
                params.put("tokenType", userBean.token_type);
                params.put("uid", userBean.userId);
                // The type is the 1-based tile position: 待办事项 at 1 sends "2", and 抄送给我 sends "4".
                params.put("type", Integer.toString(position + 1));
                params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);

                FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                        .pageName("kCopyToUs")
                        .arguments(params)
                        .build();
                FlutterBoost.instance().open(request);
            } else {
                UserBean userBean = AppHelper.getCurrentUser();
                Map<String, Object> params = new HashMap<>();
                params.put("token", userBean.access_token);
                params.put("tokenType", userBean.token_type);
                params.put("uid", userBean.userId);
                params.put("username", userBean.fullName);
                // The else branch uses model only here, to pass the tapped tile's title.
                params.put("titleName", model.title);
                params.put("type", Integer.toString(position + 1));
                params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);

                FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                        .pageName("kMessageDetail")
                        .arguments(params)
                        .build();
                FlutterBoost.instance().open(request);
            }
        }
    }

    /**
     * 更新标签页数据
     */
    public final void updateTabData() {
        int selectedIndex = segment.getSelectedIndex();
        switch (selectedIndex) {
            case 0: // 审批
                taskRecyclerView.setVisibility(View.VISIBLE);
                // A new list is built on each call, and the two badge fields are pointed at the
                // new tiles so badge callbacks update the tiles shown now. After switching to tab
                // 1, those fields still refer to the tab-0 tiles.
                taskDataList = new ArrayList<>();
                taskDataList.add(new VPDataModel("我发起的", R.mipmap.icon_mith));
                pendingProcessModel = new VPDataModel("待办事项", R.mipmap.icon_mdbs);
                taskDataList.add(pendingProcessModel);
                taskDataList.add(new VPDataModel("已办事项", R.mipmap.icon_myyb));
                copiedToMeModel = new VPDataModel("抄送给我", R.mipmap.icon_work_fqrw);
                taskDataList.add(copiedToMeModel);
                taskAdapter.setData(taskDataList);
                taskAdapter.notifyDataSetChanged();

                // 加载审批标记数据
                loadExamineBadges();

                break;
            case 1: // 任务管理
                taskRecyclerView.setVisibility(View.VISIBLE);
                taskDataList = new ArrayList<>();
                taskDataList.add(new VPDataModel("待办任务", R.mipmap.icon_work_dbrw));
                taskDataList.add(new VPDataModel("已办任务", R.mipmap.icon_work_yirw));
                taskDataList.add(new VPDataModel("我发起的任务", R.mipmap.icon_work_fqrw));
                taskAdapter.setData(taskDataList);
                taskAdapter.notifyDataSetChanged();
                break;
            case 2: // 公文管理
                // Tab 2 only hides the grid and leaves taskDataList as it was.
                taskRecyclerView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 加载审批标记数据
     */
    public final void loadExamineBadges() {
        // 加载待办事项标记
        httpHelper.get("oa/platform/examine/list?type=1", new HashMap<>(),
                new ApiCallback(activity, false) {
                    @Override
                    public void onResult(ResultBean result) {
                        if (result.success) {
                            // totalRecords is used as the badge, so it counts all matching
                            // records, not one page.
                            pendingProcessModel.badge = result.totalRecords;
                            taskAdapter.notifyDataSetChanged();
                        }
                    }
                });

        // 加载抄送给我标记
        Map<String, Object> params = new HashMap<>();
        // readStatus 0 is the value ChaoSongGeiWoActivity sends for 待阅, so only unread copies are
        // counted.
        params.put("readStatus", 0);
        httpHelper.get("oa/platform/examine/list?type=2", params,
                new ApiCallback(activity, false) {
                    @Override
                    public void onResult(ResultBean result) {
                        if (result.success) {
                            copiedToMeModel.badge = result.totalRecords;
                            // The two requests finish independently, and each one redraws the
                            // whole grid when it arrives.
                            taskAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 注册公司变更接收器
        IntentFilter filter = new IntentFilter();
        currentCompanyType = AppHelper.getCurrentUser().group;
        filter.addAction("cn.valsavel.gjoamobile.company.change");
        // The receiver is registered on the host activity and is unregistered in onDestroy, so
        // these calls must stay paired.
        activity.registerReceiver(companyChangeReceiver, filter);

        StatusBarUtil.setTransparentForImageViewInFragment(getHostActivity(), rootView);

        // 设置标签页数据
        List<String> items = new ArrayList<>();
        items.add("审批");
        items.add("任务管理");
        items.add("公文管理");
        segment.setItems(items);
        segment.setSelectedIndex(0);
        segment.setOnSegmentChangedListener(new OnSegmentChangedListener() {
            @Override
            public void onSegmentChanged(int selectedIndex) {
                updateTabData();
            }
        });
        // The segment is hidden after selecting index 0, so users cannot switch tabs from here.
        segment.setVisibility(View.GONE);

        // 设置任务列表
        GridLayoutManager taskLayoutManager = new GridLayoutManager(activity, 4);
        taskRecyclerView.setLayoutManager(taskLayoutManager);
        // The adapter starts with no data, and updateTabData fills it.
        taskAdapter = new FlowInfoAdapter(R.layout.vty_flow_info, null);
        taskAdapter.context = activity;
        taskRecyclerView.setAdapter(taskAdapter);
        taskAdapter.setOnItemClickListener(this);

        // 设置业务流程列表
        base_list_lv.setLayoutManager(new LinearLayoutManager(activity));
        baseAdapter = new BaseListAdapter(R.layout.vty_base_str_item, null);
        base_list_lv.setAdapter(baseAdapter);

        // 更新标签页数据并加载流程列表
        updateTabData();
        loadData();
    }

    /**
     * 加载流程列表
     */
    @Override
    public void loadData() {
        Map<String, Object> params = new HashMap<>();
        // The request has no parameters, and each success replaces businessDataList entirely.
        httpHelper.get("oa/flowInfo/flowList", params, new ApiCallback(activity, false) {
            @Override
            public void onResult(ResultBean result) {
                if (result.success) {
                    businessDataList = JSON.parseArray(JSON.toJSONString(result.data), VPDataModel.class);
                    baseAdapter.setData(businessDataList);
                    baseAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment through hide/show does not trigger onResume, so the badges are
        // refreshed here as well.
        if (!hidden) {
            // 重新加载审批标记数据
            loadExamineBadges();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // xUtils inflates the layout and fills the @ViewInject fields, and the view from super is
        // discarded.
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(companyChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadExamineBadges();
    }

    /**
     * These fields are injected like the ones above, even though they are declared at the end of
     * the class.
     */
    @ViewInject(R.id.base_list_lv)
    private RecyclerView base_list_lv;

    @ViewInject(R.id.segment)
    private MySegmentView segment;

    public FlowInfoAdapter taskAdapter;
    public BaseListAdapter baseAdapter;
}
