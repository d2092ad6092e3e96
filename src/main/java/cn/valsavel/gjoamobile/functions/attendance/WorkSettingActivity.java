/*
 * Shows the flow list with toggles and marks the flows whose ids were passed in the "list" extra
 * as selected. initViews parses those ids and sets up an empty adapter, then loadFlowList fetches
 * the flow groups, flags the nested entries and fills the adapter. Nothing in this activity sends
 * the selection back.
 */
package cn.valsavel.gjoamobile.functions.attendance;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import network.ApiCallback;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.view.GJTitleView;

import flow.BaseListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;

import listener.TitleClickListener;

public class WorkSettingActivity extends GJBaseActivity {

    public RecyclerView recyclerView;
    public BaseListAdapter adapter;
    public List<String> selectedIds;
    public List<VPDataModel> flowModels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_setting);

        initViews();
    }

    public final void initViews() {
        Bundle bundle = getIntent().getExtras();
        selectedIds = new ArrayList<>();
        if (bundle.containsKey("list")) {
            // Splits on exactly ", ", so "a, b" gives two ids; without the extra the list stays
            // empty and nothing is preselected.
            selectedIds = Arrays.asList(bundle.getString("list").split(", "));
        }

        GJTitleView titleLayout = findViewById(R.id.title_layout);
        titleLayout.setmCallBack(new TitleClickListener() {
            @Override
            public void onBackClick() {
                handleBack();
            }

            @Override
            public void onRightClick() {

            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Created with no data until loadFlowList succeeds.
        adapter = new BaseListAdapter(R.layout.viewcell_toggle_item, null);

        recyclerView.setAdapter(adapter);

        loadFlowList();
    }

    public final void loadFlowList() {
        activityHelper.get("oa/flowInfo/flowList", new HashMap<>(), new ApiCallback(context, false) {
            @Override
            public void onResult(ResultBean result) {
                if (result.success) {
                    String json = JSON.toJSONString(result.data);
                    // The untyped data is serialized back to JSON and parsed into VPDataModel
                    // objects.
                    flowModels = JSON.parseArray(json, VPDataModel.class);

                    // Only the nested flowInfos are changed: each gets canShowSelect, and only
                    // those whose id is in selectedIds also get isSelect; the top-level models are
                    // left as parsed.
                    for(VPDataModel model : flowModels) {
                        for(VPDataModel info : model.flowInfos) {
                            if (selectedIds.contains(info.id)) {
                                info.isSelect = true;
                            }
                            info.canShowSelect = true;
                        }
                    }

                    adapter.setData(flowModels);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
