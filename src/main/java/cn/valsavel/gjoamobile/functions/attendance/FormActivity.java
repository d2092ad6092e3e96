/*
 * Shows a company header above a list of form functions. initViews builds the list from the
 * "children" JSON passed in the intent extras and sets up the title and recycler view.
 * loadCompanyInfo then fetches the current user's company and fills the logo, name and code views
 * from its callback. The callback only acts on a successful result, so a failed request leaves the
 * header as laid out.
 */
package cn.valsavel.gjoamobile.functions.attendance;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.functions.list.FormListAdapter;

import network.ApiCallback;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.model.CompanyInfoModel;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;
import cn.valsavel.utils.view.GJTitleView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;

import listener.TitleClickListener;

import app.util.AppHelper;

public class FormActivity extends GJBaseActivity {

    public RecyclerView recyclerView;
    public FormListAdapter adapter;
    /**
     * Starts as an empty list and is replaced by the parsed "children" array when that extra is
     * present; the adapter is built on whichever list results.
     */
    public List<FunctionModel> functionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_list);

        initViews();
        loadCompanyInfo();
    }

    public final void loadCompanyInfo() {
        UserBean userBean = AppHelper.getCurrentUser();

        HashMap<String, Object> params = new HashMap<>();
        // The path ends with the user's group, so group "G1" requests "voucher/s/obj/G1".
        String url = "voucher/s/obj/" + userBean.group;
        activityHelper.get(url, params, new ApiCallback(context, false) {
            @Override
            public void onResult(ResultBean result) {
                if (result.success) {
                    // The untyped data is serialized back to JSON and parsed again to turn it into
                    // a CompanyInfoModel.
                    String json = JSON.toJSONString(result.data);
                    CompanyInfoModel model = JSON.parseObject(json, CompanyInfoModel.class);

                    ImageView imageView = findViewById(R.id.company_logo);
                    TextView textViewTitle = findViewById(R.id.company_name);
                    TextView textViewCode = findViewById(R.id.company_dep_code);
                    // The logo is loaded only when extend exists and logo is non-empty; the
                    // placeholder shows while Glide loads, and otherwise the image view keeps its
                    // layout content.
                    if (model.extend != null && model.extend.logo != null && model.extend.logo.length() > 0) {
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.default_orgnazation_image);
                        options.fitCenter();
                        Glide.with(context).load(AppHelper.resolveFileUrl(model.extend.logo))
                                .apply(options).into(imageView);
                    }

                    textViewTitle.setText(model.name);
                    textViewCode.setText(model.code);
                }
            }
        });
    }

    public final void initViews() {
        // The launching intent must carry extras: containsKey is called on the bundle directly,
        // and "title" is read without a check.
        Bundle bundle = getIntent().getExtras();
        functionList = new ArrayList<>();
        if (bundle.containsKey("children")) {
            functionList = JSON.parseArray(bundle.getString("children"), FunctionModel.class);
        }

        GJTitleView titleLayout = findViewById(R.id.title_layout);
        titleLayout.setTitle(bundle.getString("title"));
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

        adapter = new FormListAdapter(R.layout.viewcell_form_item, functionList);
        recyclerView.setAdapter(adapter);
    }
}
