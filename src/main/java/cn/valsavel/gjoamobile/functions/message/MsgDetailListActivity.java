/*
 * Shows a paged, pull-to-refresh list of flow items fetched from the server, and opens the
 * matching work page when a row is tapped. onCreate reads the extras, wires the refresh layout and
 * adapter, and starts the first refresh. The refresh and load-more listeners hand off to the
 * inherited resetPage and nextPage, and onLoadData sends the current pageNo to the endpoint for
 * listType. Every response lands in handleResult, which replaces or extends dataList and rebinds
 * the adapter. When a "key" extra is present, a title button marks all messages of that kind read
 * and then leaves the page.
 */
package cn.valsavel.gjoamobile.functions.message;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.message.FlowDataItemBinder;
import network.ApiCallback;
import app.util.AppHelper;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Lists one of four kinds of flow items, chosen by the "type" extra. The same value picks the
 * endpoint in onLoadData and the page opened on tap in onItemClick, so keep both switches in step. A type
 * outside 0 to 3 loads nothing and ignores taps.
 */
@ContentView(R.layout.activity_handle)
public class MsgDetailListActivity extends GJBaseActivity implements BaseQuickAdapter.OnItemClickListener {

    @ViewInject(R.id.refresh_layout)

    private SmartRefreshLayout refresh_layout;

    @ViewInject(R.id.list_lv)

    private RecyclerView list_lv;

    /**
     * Created in onCreate with no data. handleResult gives it dataList after each successful
     * response.
     */
    public FlowDataItemBinder adapter;

    /**
     * Null until the first successful response. It is replaced on page 1 and appended to on later
     * pages, and it is the same list the adapter is bound to, so positions in onItemClick match
     * the adapter rows.
     */
    public List<VPDataModel> dataList;

    public int listType;
    /**
     * Taken from the "key" extra. It is sent as the message kind both when loading type 0 and when
     * marking all read, and a non-null value is what shows the read-all button.
     */
    public String messageType;

    /**
     * Requested in onCreate, with request code 1, when write access is not yet granted.
     */
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Sends the read-all update for messageType and closes the page through handleBack only on
     * success. On failure the callback does nothing else, and the page stays open.
     */
    private void markAllRead(View view) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("massageType", messageType);
        activityHelper.update("oa/flowBusinessMassage/readAll", params, new ApiCallback(context, false) {
            @Override
            public void onResult(ResultBean resultBean) {
                if (resultBean.success) {
                    handleBack();
                }
            }
        });
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // position indexes dataList directly, which works because handleResult binds the adapter
        // to this same list.
        VPDataModel model = dataList.get(position);
        // 0：消息，1：我的，2：待办，3：已办
        switch (listType) {
            case 0:
                // Message rows carry the flow data under flowBusiness, so the business id, status,
                // creator and node come from there, and the flow name doubles as the title
                // argument. The other cases read the same values from the model itself.
                AppHelper.openWorkPage(context, 1, model.flowInfo.flowName, model.businessId, model.flowInfo.flowName, "", model.flowBusiness.businessStatus + "", model.flowId, model.flowBusiness.translation.createUserStr, model.flowBusiness.createUser, model.flowBusiness.flowBusinessStatus.nodeId, model.urgent, model.massageType, null);
                // After the page is opened, this message is updated to status 2 and the response
                // is ignored. The type 0 list asks only for status 1, so an item moved to 2 is not
                // requested on the next load.
                String url = "oa/flowBusinessMassage/" + model.id;
                Map<String, Object> params = new HashMap<>();
                params.put("massageStatus", 2);
                activityHelper.update(url, params, new ApiCallback(context, false) {
                    @Override
                    public void onResult(ResultBean resultBean) {

                    }
                });
                break;
            case 1:
                // Cases 1 to 3 differ only in the label passed to the work page.
                AppHelper.openWorkPage(context, 1, model.flowInfo.flowName, model.id, model.translation.flowIdStr, "我的", model.businessStatus + "", model.flowId, model.translation.createUserStr, model.createUser, model.flowBusinessStatus.nodeId, model.urgent, model.massageType, null);
                break;
            case 2:
                AppHelper.openWorkPage(context, 1, model.flowInfo.flowName, model.id, model.translation.flowIdStr, "待办", model.businessStatus + "", model.flowId, model.translation.createUserStr, model.createUser, model.flowBusinessStatus.nodeId, model.urgent, model.massageType, null);
                break;
            case 3:
                AppHelper.openWorkPage(context, 1, model.flowInfo.flowName, model.id, model.translation.flowIdStr, "已办", model.businessStatus + "", model.flowId, model.translation.createUserStr, model.createUser, model.flowBusinessStatus.nodeId, model.urgent, model.massageType, null);
                break;
        }
    }

    @Override
    public void onLoadData() {
        Map<String, Object> params = new HashMap<>();
        // Page size is fixed at 10. pageNum comes from the inherited pageNo, which handleResult
        // also checks to decide between replacing and appending.
        params.put("pageSize", "10");
        params.put("pageNum", pageNo);
        switch (listType) {
            case 0:
                params.put("massageType", messageType);
                params.put("massageStatus", 1);
                activityHelper.get("oa/business/myMsg", params, new ApiCallback(context, false) {
                    @Override
                    public void onResult(ResultBean resultBean) {
                        handleResult(resultBean);
                    }
                });
                break;
            case 1:
                activityHelper.get("oa/business/mySubmitList", params, new ApiCallback(context, false) {
                    @Override
                    public void onResult(ResultBean resultBean) {
                        handleResult(resultBean);
                    }
                });
                break;
            case 2:
                activityHelper.get("oa/business/myExamineList", params, new ApiCallback(context, false) {
                    @Override
                    public void onResult(ResultBean resultBean) {
                        handleResult(resultBean);
                    }
                });
                break;
            case 3:
                activityHelper.get("oa/business/myExamined", params, new ApiCallback(context, false) {
                    @Override
                    public void onResult(ResultBean resultBean) {
                        handleResult(resultBean);
                    }
                });
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra falls back to 0, the message list. The function configs' targets
        // (AppHelper.openTarget) put every jump parameter as a String extra.
        listType = Integer.parseInt(getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : "0");
        messageType = getIntent().getStringExtra("key");
        String title = getIntent().getStringExtra("title");
        titleView.setTitle(title);

        refresh_layout.setRefreshHeader(new ClassicsHeader(context));
        refresh_layout.setOnRefreshListener(new com.scwang.smart.refresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                resetPage();
            }
        });
        // Load-more starts disabled. Each successful response is later passed to updateLoadMore
        // together with this layout.
        refresh_layout.setEnableLoadMore(false);
        refresh_layout.setRefreshFooter(new ClassicsFooter(context));
        refresh_layout.setOnLoadMoreListener(new com.scwang.smart.refresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                nextPage();
            }
        });

        list_lv.setLayoutManager(new LinearLayoutManager(context));
        // Built with null data, so rows appear only after handleResult calls setData.
        adapter = new FlowDataItemBinder(R.layout.item_flow_task, null);
        adapter.context = context;
        adapter.setOnItemClickListener(this);

        adapter.context = context;
        list_lv.setAdapter(adapter);
        // Shown while the adapter has no rows, for example before the first response or when page
        // 1 comes back empty.
        adapter.setEmptyView(R.layout.empty_view, list_lv);

        // Fires the refresh listener, so the first load goes through resetPage rather than a
        // direct onLoadData call.
        refresh_layout.autoRefresh();

        // Only WRITE_EXTERNAL_STORAGE is checked, but both entries of storagePermissions are
        // requested together.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, storagePermissions, 1);
        }

        if (messageType != null) {
            setupReadAllButton();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // handleResult sets loading once a response has arrived. Returning here after that, for
        // example from a page opened in onItemClick, reloads from page one; before the first response
        // nothing is reloaded.
        if (loading) {
            resetPage();
        }
    }

    public final void handleResult(ResultBean resultBean) {
        // Set on every response, successful or not, and this is what lets onResume reload later.
        loading = true;
        // Called before the success check, so the layout is finished for failed responses too.
        finishRefreshOrLoad(refresh_layout);
        if (resultBean.success) {
            // The response data is serialized back to JSON and parsed as a VPDataModel list, which
            // turns whatever structure the callback produced into typed items.
            List<VPDataModel> data = com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(resultBean.data), VPDataModel.class);
            // Example: page 1 returns 10 items and replaces the list, then page 2 returns 4 and
            // appends them, giving 14 rows. A refresh goes back to page 1 and drops the older
            // pages.
            if (pageNo == 1) {
                dataList = data;
            } else {
                dataList.addAll(data);
            }
            adapter.setData(dataList);
            adapter.notifyDataSetChanged();
            updateLoadMore(refresh_layout, resultBean);
        }

    }

    public final void setupReadAllButton() {
        LinearLayout rightButton = findViewById(R.id.right_btn);
        TextView rightText = findViewById(R.id.right_text);
        // The button is made visible only here, so pages without a "key" extra leave it as the
        // layout defines it.
        rightButton.setVisibility(View.VISIBLE);
        rightText.setText("一键阅读");

        rightButton.setOnClickListener(v -> markAllRead(v));
    }
}
