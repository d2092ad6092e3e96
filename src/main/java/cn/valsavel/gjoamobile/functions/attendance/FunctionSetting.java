/*
 * Lets the user mark app functions as pinned ("top") or frequently used, and saves each change to
 * the server. initViews reads the earlier choices from extras, sets up the list with a listener
 * that posts changes, and then starts loadFunctionList. That request keeps only functions with an
 * app jump config, flags the earlier choices and groups the functions by their type label into
 * functionGroups. The listener callbacks walk functionGroups to build the ordered lists they post,
 * so they depend on the load having completed.
 */
package cn.valsavel.gjoamobile.functions.attendance;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.functions.list.FunctionListAdapter;
import app.functions.list.FunctionListener;

import network.ApiCallback;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.view.GJTitleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import listener.TitleClickListener;

import app.util.AppHelper;

public class FunctionSetting extends GJBaseActivity {

    public RecyclerView recyclerView;
    public FunctionListAdapter adapter;
    /**
     * Ids from the "frequentList" extra; empty when that extra is absent. topIds follows the same
     * rule with "topList".
     */
    public List<String> frequentIds;
    public List<String> topIds;
    public List<FunctionModel> functionGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_setting);

        initViews();
    }

    public final void initViews() {
        Bundle bundle = getIntent().getExtras();
        frequentIds = new ArrayList<>();
        topIds = new ArrayList<>();
        if (bundle.containsKey("frequentList")) {
            // Splits on exactly ", ": "a, b, c" gives three ids, while "a,b" stays one id "a,b".
            // Arrays.asList returns a fixed-size list.
            frequentIds = Arrays.asList(bundle.getString("frequentList").split(", "));
        }
        if (bundle.containsKey("topList")) {
            topIds = Arrays.asList(bundle.getString("topList").split(", "));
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
        // Created with no data; setData in the load callback fills it.
        adapter = new FunctionListAdapter(R.layout.viewcell_function_item, null, new FunctionListener() {
            @Override
            public void onTopChanged() {
                // Collects every function flagged isTop across all groups, in group order,
                // numbering orderNum from 0. For example, two pinned functions in the first group
                // and one in the second get 0, 1 and 2. The whole list is posted each time, not
                // just the change.
                List<Map<String, Object>> functions = new ArrayList<>();
                int index = 0;
                for(FunctionModel group : functionGroups) {
                    for(FunctionModel model : group.list) {
                        if (model.isTop != null && model.isTop) {
                            Map<String, Object> function = new HashMap<>();
                            function.put("functionId", model.functionId);
                            function.put("config", model.config);
                            function.put("orderNum", index);
                            functions.add(function);
                            index++;
                        }
                    }
                }

                // The response is not used, so nothing here reacts to a failed save.
                activityHelper.post("common/craftingBase/saveMyTop", functions, new ApiCallback(context, false) {
                    @Override
                    public void onResult(ResultBean result) {
                        if (result.success) {
                            // do nothing
                        }
                    }
                });
            }

            @Override
            public void onFrequentChanged() {
                // Same walk as onTopChanged but over isFrequent, posted to saveMyFunctions.
                List<Map<String, Object>> functions = new ArrayList<>();
                int index = 0;
                for(FunctionModel group : functionGroups) {
                    for(FunctionModel model : group.list) {
                        if (model.isFrequent != null && model.isFrequent) {
                            Map<String, Object> function = new HashMap<>();
                            function.put("functionId", model.functionId);
                            function.put("config", model.config);
                            function.put("orderNum", index);
                            functions.add(function);
                            index++;
                        }
                    }
                }

                activityHelper.post("common/craftingBase/saveMyFunctions", functions, new ApiCallback(context, false) {
                    @Override
                    public void onResult(ResultBean result) {
                        if (result.success) {
                            // do nothing
                        }
                    }
                });
            }
        });

        recyclerView.setAdapter(adapter);

        loadFunctionList();
    }

    public final void loadFunctionList() {
        activityHelper.get("common/craftingBase/functionList", new HashMap<>(), new ApiCallback(context, false) {
            @Override
            public void onResult(ResultBean result) {
                if (result.success) {
                    String json = JSON.toJSONString(result.data);
                    List<FunctionModel> source = JSON.parseArray(json, FunctionModel.class);

                    Map<String, List<FunctionModel>> functionMap = new HashMap<>();
                    for (FunctionModel function : source) {
                        // Functions without an app jump config are dropped and never shown.
                        if (AppHelper.hasAppJump(function.config)) {
                            // app端功能
                            if (topIds.contains(function.functionId)) {
                                // 之前选中的置顶按钮
                                function.isTop = true;
                            } else if (frequentIds.contains(function.functionId)) {
                                // 之前选中的高频使用按钮
                                function.isFrequent = true;
                            }

                            // Groups are keyed by translation.typeStr; functions with the same
                            // label share one category list.
                            String typeStr = function.translation.typeStr;
                            List<FunctionModel> category;
                            if (functionMap.containsKey(typeStr)) {
                                category = functionMap.get(typeStr);
                            } else {
                                category = new ArrayList<>();
                            }
                            category.add(function);
                            functionMap.put(typeStr, category);
                        }
                    }

                    functionGroups = new ArrayList<>();
                    // HashMap gives no defined order, so the group order, and with it the orderNum
                    // sequence posted later, need not match the server's order.
                    Collection<List<FunctionModel>> collection = functionMap.values();
                    Iterator<List<FunctionModel>> iterator = collection.iterator();
                    while (iterator.hasNext()) {
                        List<FunctionModel> list = iterator.next();
                        // The first function of each group also serves as the group's entry, with
                        // its list field holding the whole group, itself included. Every list has
                        // at least one element because it is only created when a function is
                        // added.
                        FunctionModel groupModel = list.get(0);

                        groupModel.list = list;
                        functionGroups.add(groupModel);
                    }

                    adapter.setData(functionGroups);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
