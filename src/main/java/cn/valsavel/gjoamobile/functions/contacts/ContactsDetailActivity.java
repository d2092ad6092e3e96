/*
 * Shows one contact's profile: an avatar, a large name, and a sectioned list built from the user
 * record and the contact's drs entries. onCreate reads the "id" extra and starts loadUserInfo.
 * That call's success callback fills headerImageUrl, drsList and userBean and then builds the list
 * adapter. Until it succeeds, the list is empty and the message button does nothing. Tapping the
 * avatar opens an image page and the message button opens a chat page, both through FlutterBoost
 * routes. Taps on the two phone-icon rows open the dialer.
 */
package cn.valsavel.gjoamobile.functions.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.my.model.BaseUserInfo;
import cn.valsavel.gjoamobile.functions.my.model.MyHomeSectionModel;
import cn.valsavel.gjoamobile.functions.my.model.UserDrsModel;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;

import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiCallback;

import app.config.ServerConfig;

import app.util.AppHelper;

import com.alibaba.fastjson.JSON;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import adapter.SectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_contacts_detail)
public class ContactsDetailActivity extends GJBaseActivity implements BaseQuickAdapter.OnItemClickListener{

    @ViewInject(R.id.list_lv)
    private RecyclerView list_lv;

    @ViewInject(R.id.userHeaderRIV)
    private RoundedImageView userHeaderRIV;

    @ViewInject(R.id.bigNameTv)
    private TextView bigNameTv;

    @ViewInject(R.id.sendMessage)
    private Button sendMessage;

    /**
     * Set from the "id" intent extra. It forms the request path and is compared with the current
     * user's id.
     */
    public String userId;

    /**
     * Filled only by a successful loadUserInfo. buildSections reads this and userBean, so it must
     * run after both are set.
     */
    public List<UserDrsModel> drsList;
    public UserBean userBean;

    /**
     * Order matters, because onItemClick picks the phone rows by their index in this list.
     */
    public List<MyHomeSectionModel> sections;
    public SectionAdapter adapter;

    /**
     * Resolved avatar URL. It stays null until a response carries extend.headImg, and the avatar
     * tap does nothing while it is null or empty.
     */
    public String headerImageUrl;

    @Event(R.id.goBack)
    private void goBack(View view){
        handleBack();
    }

    /**
     * Chat with oneself is refused, and nothing opens before the contact's details have loaded.
     * Otherwise the current session token, server URLs and both user ids are passed to the chat
     * page.
     */
    @Event(R.id.sendMessage)
    private void sendMessage(View view){
        UserBean currentUserBean = AppHelper.getCurrentUser();
        // The current user is fetched again on each tap and compared by userId with the contact
        // being shown.
        if (currentUserBean.userId.equals(this.userId)){
            Toast.makeText(context, "暂不支持给自己发送消息", Toast.LENGTH_SHORT).show();
        }else if (this.userBean != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("token", currentUserBean.access_token);
            params.put("tokenType", currentUserBean.token_type);
            params.put("uid", this.userId);
            params.put("username", this.userBean.fullName);
            params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
            params.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
            params.put("globalH5Url", ServerConfig.getInstance().oaAppUrl);
            params.put("currentUid", currentUserBean.userId);
            params.put("currentCompanyId", currentUserBean.group);
            params.put("groupType", "0");
            // FlutterBoost opens the page by its route name and passes the params map to it as
            // arguments.
            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder().pageName("kChatPage").arguments(params).build();
            FlutterBoost.instance().open(request);
        }
    }

    @Event(R.id.userHeaderRIV)
    private void toSettingHeader(View view) {
        // Opens the image page only after an avatar URL has been resolved.
        if (headerImageUrl != null && headerImageUrl.length() > 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("imageUrl", headerImageUrl);
            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder().pageName("kImageDetailPage").arguments(params).build();
            FlutterBoost.instance().open(request);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before loadUserInfo, which builds its request path from this id.
        this.userId = getIntent().getStringExtra("id");

        loadUserInfo();

        this.initData();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        MyHomeSectionModel model = sections.get(position);
        // In buildSections, indexes 0 to 2 are info rows, 3 is a section header, and 4 and 5 are
        // the two rows with phone icons. A phone row with an empty subtitle is ignored.
        if (position == 4 || position == 5){
            if (!StringUtils.isEmpty(model.t.subtitle)){
                String phone = model.t.subtitle;
                Intent in = new Intent();
                in.setAction("android.intent.action.DIAL");
                in.setData(Uri.parse("tel:" + phone));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
            }
        }
    }

    public final void initData(){

    }

    /**
     * Each call creates a new list and a new adapter, so a repeated load replaces the rows instead
     * of appending to them. Position and department names are picked from drsList for the current
     * user's group, the value that sendMessage passes as currentCompanyId. The contact's own group
     * is not used.
     */
    public final void buildSections() {
        this.sections = new ArrayList<>();

        sections.add(new MyHomeSectionModel(new BaseUserInfo("姓名", this.userBean.fullName, R.drawable.icon_group)));
        sections.add(new MyHomeSectionModel(new BaseUserInfo("职务", AppHelper.getPositionNames(this.drsList, AppHelper.getCurrentUser().group), R.drawable.icon_bag)));
        sections.add(new MyHomeSectionModel(new BaseUserInfo("部门", AppHelper.getDepartmentNames(this.drsList, AppHelper.getCurrentUser().group), R.drawable.icon_table)));
        // A header item with empty text that separates the first three rows from the contact rows.
        sections.add(new MyHomeSectionModel(true, ""));

        sections.add(new MyHomeSectionModel(new BaseUserInfo("座机号码", this.userBean.phone, R.drawable.icon_phone, "#455C9D")));
        sections.add(new MyHomeSectionModel(new BaseUserInfo("手机号码", this.userBean.phone, R.drawable.icon_phone_normal, "#455C9D")));
        sections.add(new MyHomeSectionModel(new BaseUserInfo("Email", this.userBean.email, R.drawable.icon_email)));


        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        list_lv.setLayoutManager(layoutManager);
        adapter = new SectionAdapter(R.layout.list_item_info, R.layout.def_section_head, sections);
        list_lv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    /**
     * Requests voucher/s/user/info/ followed by the contact's id, with no query parameters. When
     * result.success is false, no field or view changes.
     */
    public final void loadUserInfo(){
        String path = "voucher/s/user/info/"+ this.userId;
        Map<String, Object> params = new HashMap<>();

        activityHelper.get(path, params, new ApiCallback(context, false) {
            @Override
            public void onResult(ResultBean result) {
                if (result.success){
                    // The response data is read as a map with an optional "extend" entry and with
                    // "drs" and "user" entries.
                    Map<String, Object> data = (Map<String, Object>) result.data;

                    Map<String, Object> extend = (Map<String, Object>) data.get("extend");
                    // The avatar loads only when extend has a headImg key. Its value is first
                    // resolved to a full URL through AppHelper.
                    if (extend != null && extend.containsKey("headImg")){
                        headerImageUrl = AppHelper.resolveFileUrl(extend.get("headImg").toString());
                        RequestOptions options = new RequestOptions();
                        options.fitCenter();
                        Glide.with(ContactsDetailActivity.this.context)
                                .load(headerImageUrl)
                                .apply(options)
                                .into(userHeaderRIV);
                    }

                    List<Map<String, Object>> drsInfos = (List<Map<String, Object>>) data.get("drs");
                    // Converts the generic maps to typed UserDrsModel objects by writing them out
                    // as a JSON string and parsing that back. The "user" entry is turned into a
                    // UserBean the same way below.
                    drsList = JSON.parseArray(JSON.toJSONString(drsInfos), UserDrsModel.class);

                    Map<String, Object> userBeanJson = (Map<String, Object>) data.get("user");

                    userBean = JSON.parseObject(JSON.toJSONString(userBeanJson), UserBean.class);
                    bigNameTv.setText(userBean.fullName);

                    // Runs last because it reads the drsList and userBean assigned just above.
                    buildSections();
                }
            }
        });
    }
}
