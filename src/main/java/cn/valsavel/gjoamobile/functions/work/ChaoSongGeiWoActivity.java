/*
 * Lists flow items forwarded to the current user, split by a two-entry segment into 待阅 (unread)
 * and 已阅 (read), whose selected index is sent as readStatus. A segment change or pull-to-refresh
 * calls resetPage, and onLoadData fetches one page of 10 from getMyForwardList.
 * onForwardListLoaded replaces the list on page 1 or appends on later pages, then redraws the
 * adapter. Tapping an item opens the work page and sends a myForwardInfo request whose reply is
 * ignored. The read-all button posts a readAll update, and ReadAllCallback calls handleBack when
 * that update succeeds.
 */
package cn.valsavel.gjoamobile.functions.work;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;
import cn.valsavel.mysegment.MySegmentView;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import com.chad.library.adapter.base.BaseQuickAdapter;

import app.util.AppHelper;

import cn.valsavel.mysegment.OnSegmentChangedListener;

import network.ApiCallback;

import app.message.FlowDataItemBinder;

import com.alibaba.fastjson.JSON;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_another_pager)
public class ChaoSongGeiWoActivity extends GJBaseActivity implements BaseQuickAdapter.OnItemClickListener {

    public List<VPDataModel> models;
    public FlowDataItemBinder adapter;

    @ViewInject(R.id.refresh_layout)
    private SmartRefreshLayout refresh_layout;

    @ViewInject(R.id.list_lv)
    private RecyclerView list_lv;

    @ViewInject(R.id.segment)
    private MySegmentView segment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> items = new ArrayList<>();
        items.add("待阅");
        items.add("已阅");
        segment.setItems(items);
        segment.setSelectedIndex(0);
        segment.setOnSegmentChangedListener(new OnSegmentChangedListener() {
            @Override
            public void onSegmentChanged(int selectedIndex) {
                // Switching tabs reloads through the refresh path, so the list is refetched with
                // the new readStatus.
                refresh_layout.autoRefresh();
            }
        });

        refresh_layout.setRefreshHeader(new ClassicsHeader(context));
        refresh_layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                resetPage();
            }
        });
        // Load-more starts disabled, so nextPage runs only once load-more has been switched on.
        refresh_layout.setEnableLoadMore(false);
        refresh_layout.setRefreshFooter(new ClassicsFooter(context));
        refresh_layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                nextPage();
            }
        });


        list_lv.setLayoutManager(new LinearLayoutManager(context));

        adapter = new FlowDataItemBinder(R.layout.vty_flow_task, null);
        adapter.context = this.context;
        adapter.setOnItemClickListener(this);
        adapter.context = context;
        list_lv.setAdapter(adapter);
        adapter.setEmptyView(R.layout.item_empty, list_lv);


        // Triggers the first load, because onResume reloads only after the loading flag is set.
        refresh_layout.autoRefresh();

        // 一键阅读按钮
        setupReadAllButton();
    }
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Positions match models because onForwardListLoaded gives the adapter this same list.
        VPDataModel model = models.get(position);
        int type = 1;
        // flowInfo, translation and flowBusinessStatus are dereferenced without checks, so each
        // must be present on the item. The "" + concatenation turns businessStatus into a String.
        AppHelper.openWorkPage(context,type,model.flowInfo.flowName,model.id,model.translation.flowIdStr,"已办",""+model.businessStatus, model.flowId,model.translation.createUserStr,model.createUser ,model.flowBusinessStatus.nodeId,model.urgent,model.massageType,null);

        String apiCode = "oa/business/myForwardInfo/" + model.flowBusinessStatus.businessId;
        // Passing a null callback means the reply is not handled.
        activityHelper.get(apiCode, new HashMap<>(), null); //不用管回调
    }


    /**
     * 一键阅读按钮点击处理
     * @param view 被点击的视图
     */
    private void onReadAllClick(View view) {
        Map<String, Object> params = new HashMap<>();
        params.put("massageType", 3);
        activityHelper.update("oa/flowBusinessMassage/readAll", params,
                new ReadAllCallback(this, context, false));
    }

    @Override
    public void onResume() {
        super.onResume();
        // loading becomes true only after the first response arrives, so returning to this screen
        // reloads only data that has already been fetched once.
        if (loading) {
            resetPage();
        }
    }
    @Override
    public void onLoadData() {
        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", "10");
        params.put("pageNum", pageNo);
        // Index 0 (待阅) sends readStatus 0 and index 1 (已阅) sends 1, following the order of the
        // segment items.
        int readstatus = segment.getSelectedIndex();
        params.put("readStatus",readstatus);

        String apiCode = "oa/business/getMyForwardList";
        activityHelper.get(apiCode, params, new ApiCallback(context, false) {
            @Override
            public void onResult(ResultBean result) {
                onForwardListLoaded(result);
            }
        });
    }

    public final void onForwardListLoaded(ResultBean result) {
        // This is set before the success check, so even a failed response turns on the reload in
        // onResume.
        loading = true;
        // The refresh or load spinner stops whether or not the request succeeded.
        finishRefreshOrLoad(refresh_layout);
        if (result.success) {
            // result.data is serialized and reparsed to turn the generic payload into typed
            // VPDataModel objects.
            List<VPDataModel> newDatas = JSON.parseArray(JSON.toJSONString(result.data),VPDataModel.class);
            // For example, page 1 with 10 rows sets models to those 10, and page 2 with 10 more
            // appends them to make 20.
            if (pageNo == 1) {
                models = newDatas;
            } else {
                models.addAll(newDatas);
            }
            adapter.setData(models);
            adapter.notifyDataSetChanged();
            updateLoadMore(refresh_layout, result);
        }
    }

    public final void setupReadAllButton() {
        // These views come from the shared layout; the clear_btn label is relabelled 一键阅读 here.
        LinearLayout readAllBtn = findViewById(R.id.check_all_btn);
        TextView readAllText = findViewById(R.id.clear_btn);
        readAllBtn.setVisibility(View.VISIBLE);
        readAllText.setText("一键阅读");
        readAllBtn.setOnClickListener(v -> onReadAllClick(v));
    }

}
