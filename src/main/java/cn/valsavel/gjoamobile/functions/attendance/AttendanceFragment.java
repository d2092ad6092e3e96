/*
 * Builds the app's home screen: a company header with a company picker, two top function buttons,
 * a banner carousel, a task grid with badge counts, and grids of frequent functions and tracked
 * flows. loadData first binds the last good replies stored in the "login" SharedPreferences under
 * keys ending in the user id, then fetches the same data and rebinds and re-caches each part as
 * its reply arrives. Switching company, whether from the picker or from the "changeCompany"
 * broadcast, posts the default company and then "auth/choice"; CompanySwitchCallback rebuilds and
 * saves the user and then refreshes the header, companies, data and counts. The adapters and the
 * pendingExamine and readExamine entries are created in onActivityCreated and setupTaskList,
 * before onResume calls loadData and loadExamineCounts that write to them. The one onItemClick
 * serves all three grids.
 */
package cn.valsavel.gjoamobile.functions.attendance;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import auth.AuthInfo;

import cn.valsavel.utils.basefragment.BaseFragment;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.attendance.check.CheckInManager;
import cn.valsavel.gjoamobile.functions.attendance.spinner.NiceSpinner;
import cn.valsavel.gjoamobile.functions.attendance.view.model.BannerNoticeCoverModel;
import cn.valsavel.gjoamobile.functions.attendance.view.model.BannerNoticeModel;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;
import cn.valsavel.mysegment.MySegmentView;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.CompanyModel;
import cn.valsavel.utils.util.model.PublicAuthModel;
import cn.valsavel.utils.util.model.UserBean;
import cn.valsavel.utils.util.model.UserPrivateAuth;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.to.aboomy.pager2banner.Banner;
import com.to.aboomy.pager2banner.IndicatorView;

import app.config.ServerConfig;

import flow.FlowInfoAdapter;

import com.alibaba.fastjson.JSON;

import app.functions.list.ImageAdapter;
import app.functions.list.VpDataAdapter;

import monitor.ActivityMonitor;

import network.ApiCallback;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import com.jaeger.library.StatusBarUtil;

import app.util.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_attendance)
public class AttendanceFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener {

    /**
     * Functions from the myTop reply that pass AppHelper.hasAppJump, in reply order; the first two
     * drive the two top buttons, and openFunctionSettings sends all their ids.
     */
    public List<FunctionModel> topFunctions;
    /**
     * Frequent-function entries built by bindFrequentFunctions, always ending with the add entry
     * whose id is "-1"; listAdapter positions index straight into this list.
     */
    public List<VPDataModel> frequentItems;
    /**
     * Flow entries from the flowUserCommon reply plus a trailing add entry with id "-1";
     * progressAdapter positions index into it, and its ids are sent to WorkSettingActivity.
     */
    public List<VPDataModel> progressItems;
    /**
     * Fixed task entries for the selected segment, rebuilt by setupTaskList; onItemClick reads
     * them by taskAdapter position.
     */
    public List<VPDataModel> taskItems;

    /**
     * File URLs of the banner notices' first cover images; null until the first banner reply, and
     * replaced by a new list on each reply.
     */
    public List<String> bannerUrls;

    /**
     * Created in onActivityCreated, so loadData, which writes the placeholder or URLs into it, can
     * only run after that.
     */
    public ImageAdapter bannerAdapter;

    /**
     * Adapter of the task grid; onItemClick compares adapters by identity, so this field must keep
     * the instance that is attached to task_lv.
     */
    public FlowInfoAdapter taskAdapter;

    public FlowInfoAdapter progressAdapter;

    /**
     * Adapter of the frequent-function grid, filled by bindFrequentFunctions.
     */
    public VpDataAdapter listAdapter;

    /**
     * Handles to the "待办事项" and "抄送给我" entries inside taskItems, so loadExamineCounts can set
     * their badges in place; they are only assigned when setupTaskList builds segment 0.
     */
    public VPDataModel pendingExamine, readExamine;

    @ViewInject(R.id.v_company_logo)
    private ImageView logoIV;

    @ViewInject(R.id.tv_company_name)
    private TextView companyTV;
    /**
     * Holds UserPrivateAuth items; onCompanySelected and the failure path of CompanySwitchCallback
     * read the chosen company back from it.
     */
    @ViewInject(R.id.spinner_company_name)
    private NiceSpinner niceSpinner;
    /**
     * Its selected index decides which task list setupTaskList builds.
     */
    @ViewInject(R.id.segment_examine)
    private MySegmentView segment;

    /**
     * Labels under the two top buttons, set or cleared by bindFunctions.
     */
    @ViewInject(R.id.tv_checkStatics_left)
    private TextView leftTV;
    @ViewInject(R.id.tv_checkStatics_right)
    private TextView rightTV;
    /**
     * First top button: opens the first top function, or the function settings when there is none.
     */
    @ViewInject(R.id.iv_check)
    private ImageView checkIV;
    /**
     * Second top button: opens the second top function, the settings when only one exists, or
     * shows no image when there is none.
     */
    @ViewInject(R.id.iv_statics)
    private ImageView checkStaticsIV;

    @ViewInject(R.id.banner)
    private Banner bannerIV;

    /**
     * Four-column grid of task entries; hidden when segment 2 is selected.
     */
    @ViewInject(R.id.rv_listFrag_missionModule)
    private RecyclerView task_lv;

    @ViewInject(R.id.rv_function)
    private RecyclerView listLV;

    @ViewInject(R.id.rv_progress)
    private RecyclerView progressLV;

    /**
     * Registered in onActivityCreated for the "changeCompany" action and unregistered in
     * onDestroy. It passes true as shouldInitCompanies, so after a successful switch the callback
     * also rebuilds the company picker.
     */
    public BroadcastReceiver changeCompanyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("type");
            // The sender must include the "type" extra, because switching on a null String throws
            // NullPointerException; other type values are ignored.
            switch (message) {
                case "changeCompany":
                    String groupId = intent.getStringExtra("groupId");
                    switchCompany(groupId, true);
                    break;
            }
        }
    };

    /**
     * Shows cached data at once and then issues four independent requests whose replies can arrive
     * in any order; each reply replaces only its own part. Keys are the prefix plus the user id,
     * e.g. user id "42" gives "myTop42", "myList42" and "flowCommon42".
     */
    @Override
    public void loadData() {
        // The placeholder is the banner_bg drawable id written as a decimal string, put into the
        // same string list that otherwise holds image URLs.
        if (bannerUrls == null || bannerUrls.size() == 0) {
            List<String> imageUrls = new ArrayList<>();
            imageUrls.add(Integer.toString(R.drawable.banner_bg));
            bannerAdapter.setData(imageUrls);
            bannerAdapter.notifyDataSetChanged();
        }
        UserBean cUser = AppHelper.getCurrentUser();
        String topKey = "myTop" + cUser.userId;
        String listKey = "myList" + cUser.userId;
        String commonKey = "flowCommon" + cUser.userId;

        // loadCachedResult returns null for a key with no stored JSON; instanceof is false for
        // null, so the checks below skip those parts.
        ResultBean topCache = loadCachedResult(topKey);
        ResultBean listCache = loadCachedResult(listKey);
        ResultBean commonCache = loadCachedResult(commonKey);
        if (topCache instanceof ResultBean) {
            bindFunctions(topCache);
        }
        if (listCache instanceof ResultBean) {
            bindFrequentFunctions(listCache);
        }
        if (commonCache instanceof ResultBean) {
            bindProgressItems(commonCache);
        }

        // 3.banner数据
        httpHelper.get("oa/notice/selectPublished", new HashMap<String, Object>(),
                new ApiCallback(activity, false) {
                    @Override
                    public void onResult(final ResultBean bean) {
                        // A failed reply leaves the banner as it was, either the placeholder set
                        // above or the previous URLs.
                        if (bean.success) {
                            // The untyped data is written back to JSON and parsed again to get
                            // typed BannerNoticeModel objects.
                            List<BannerNoticeModel> banners = JSON.parseArray(
                                    JSON.toJSONString(bean.data),
                                    BannerNoticeModel.class);
                            bannerUrls = new ArrayList<>();
                            for (BannerNoticeModel banner : banners) {
                                // A notice is kept only if it is flagged both top and banner and
                                // has at least one cover image; only its first cover is used. A
                                // cover with id "abc" becomes the gateway URL followed by
                                // "file-manager/file/simple/abc".
                                if (banner.top && banner.banner) {
                                    BannerNoticeCoverModel cover = banner.coverImg != null && banner.coverImg.size() > 0 ? banner.coverImg.get(0) : null;
                                    if (cover != null) {
                                        bannerUrls.add(ServerConfig.getInstance().gatewayUrl + "file-manager/file/simple/" + cover.id);
                                    }
                                }
                            }
                            // When no notice qualifies the placeholder is shown again, so the
                            // carousel is not left empty.
                            if (bannerUrls == null || bannerUrls.size() == 0) {
                                List<String> imageUrls = new ArrayList<>();
                                imageUrls.add(Integer.toString(R.drawable.banner_bg));
                                bannerAdapter.setData(imageUrls);
                                bannerAdapter.notifyDataSetChanged();
                            } else {
                                bannerAdapter.setData(bannerUrls);
                                bannerAdapter.notifyDataSetChanged();
                            }
                        }

                    }
                });

        // 1.我的常用功能
        httpHelper.get("common/craftingBase/myTop",
                new HashMap<String, Object>(), new ApiCallback(activity, false) {
                    @Override
                    public void onResult(ResultBean bean) {
                        // Only a successful reply is bound and written to the cache, so a failed
                        // request keeps what the cached copy showed.
                        if (bean.success) {
                            bindFunctions(bean);
                            cacheResult(bean, topKey);
                        }
                    }
                });

        // 2.办事进度
        httpHelper.get("oa/flowUserCommon/all?flowCommon=true",
                new HashMap<String, Object>(),
                new ApiCallback(activity, false) {
                    @Override
                    public void onResult(ResultBean bean) {
                        // Same rule as the other lists: bind and cache only on success, under the
                        // "flowCommon" key.
                        if (bean.success) {
                            bindProgressItems(bean);
                            cacheResult(bean, commonKey);
                        }
                    }
                });

        // 4.我的清单
        httpHelper.get("common/craftingBase/myList",
                new HashMap<String, Object>(), new ApiCallback(activity, false) {
                    @Override
                    public void onResult(ResultBean bean) {
                        // The myList reply goes to the frequent grid and is cached under the
                        // "myList" key.
                        if (bean.success) {
                            bindFrequentFunctions(bean);
                            cacheResult(bean, listKey);
                        }
                    }
                });
    }

    /**
     * Sets up the grids, the task list, the view sizes, the banner, the company header and the
     * broadcast receiver. The adapters must exist before setupTaskList and before onResume calls
     * loadData and loadExamineCounts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        StatusBarUtil.setTransparentForImageViewInFragment(getHostActivity(), rootView);

        ActivityMonitor.getInstance(activity).start(1L);


        // All three grids use four columns.
        GridLayoutManager _layoutManager = new GridLayoutManager(activity, 4);
        task_lv.setLayoutManager(_layoutManager);
        // The adapters start with no data; setupTaskList and the bind methods fill them later.
        taskAdapter = new FlowInfoAdapter(R.layout.tip_item, null);
        taskAdapter.context = activity;
        task_lv.setAdapter(taskAdapter);

        // One listener serves all three grids; onItemClick tells them apart by adapter identity.
        taskAdapter.setOnItemClickListener(this);

        listLV.setLayoutManager(new GridLayoutManager(activity, 4));
        listAdapter = new VpDataAdapter(R.layout.tip_item, null);
        listLV.setAdapter(listAdapter);

        listAdapter.setOnItemClickListener(this);

        progressLV.setLayoutManager(new GridLayoutManager(activity, 4));
        progressAdapter = new FlowInfoAdapter(R.layout.tip_item, null);
        progressAdapter.context = activity;
        progressLV.setAdapter(progressAdapter);

        progressAdapter.setOnItemClickListener(this);

        // Needs taskAdapter from above; for segment 0 it also creates pendingExamine and
        // readExamine and calls loadExamineCounts.
        setupTaskList();

        CheckInManager.getInstance(activity).start();

        // Each top button takes half of the screen width minus 50dp, at a 164:60 ratio. Example:
        // 1080px wide at density 3 gives (1080 - 150) / 2 = 465 wide and 465 * 60 / 164 = 170 high
        // after integer division.
        ViewGroup.LayoutParams params = checkIV.getLayoutParams();
        int value = (getResources().getDisplayMetrics().widthPixels - AppHelper.dpToPx(activity, 50)) / 2;
        params.width = value;
        params.height = value * 60 / 164;
        checkIV.setLayoutParams(params);

        ViewGroup.LayoutParams params1 = checkStaticsIV.getLayoutParams();


        // Same width as the first button but a 340:124 ratio; with the numbers above the height is
        // 465 * 124 / 340 = 169.
        params1.width = (getResources().getDisplayMetrics().widthPixels - AppHelper.dpToPx(activity, 50)) / 2;
        params1.height = params1.width * 124 / 340;
        checkStaticsIV.setLayoutParams(params1);


        ViewGroup.LayoutParams params2 = bannerIV.getLayoutParams();

        // The banner spans the screen minus 22dp at a 353:160 ratio; 1080px at density 3 gives
        // 1014 wide and 1014 * 160 / 353 = 459 high.
        params2.width = (getResources().getDisplayMetrics().widthPixels - AppHelper.dpToPx(activity, 22));
        params2.height = params2.width * 160 / 353;
        bannerIV.setLayoutParams(params2);

        // Dark grey dots with the current page's dot in white.
        IndicatorView indicatorView = new IndicatorView(activity).setIndicatorColor(Color.DKGRAY).setIndicatorSelectorColor(Color.WHITE);
        // Assigned here, before onResume's loadData writes to it.
        bannerAdapter = new ImageAdapter();
        bannerIV.setIndicator(indicatorView).setAdapter(bannerAdapter);

        // An empty lastGroup excludes no company, and handleGroupLeft then does nothing.
        initCompanies("");

        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        IntentFilter intentFilter = new IntentFilter(
                "changeCompany");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(changeCompanyReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(changeCompanyReceiver, intentFilter);
        }

        // 权限申请

        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NOTIFICATION_POLICY) !=  PackageManager.PERMISSION_GRANTED) {
            // The result of request code 4 is not handled: onRequestPermissionsResult only reacts
            // to codes 2 and 3.
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY}, 4);
        }
    }

    /**
     * The view returned by the inject call is used as the fragment's view; the result of super is
     * discarded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onActivityCreated.
        activity.unregisterReceiver(changeCompanyReceiver);
    }

    /**
     * When the fragment is shown again, only the badge counts are refreshed; loadData is not rerun
     * here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            loadExamineCounts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * For codes 2 and 3 a grant does nothing, and a denial asks for fine location again with the
     * same code, so each denial prompts again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 2);
                }
                break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 3);
                }
                break;
            }
        }
    }

    /**
     * Runs on every resume, so counts and all home data are refetched whenever the screen comes
     * back.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadExamineCounts();
        loadData();
    }

    /**
     * Serialises the whole ResultBean with Gson into the "login" preferences; apply writes in the
     * background. A null result leaves the old cache in place.
     */
    public final void cacheResult(ResultBean result, String key) {
        if (result != null) {
            Gson gson = new Gson();
            String cache = gson.toJson(result);
            SharedPreferences sp = activity.getSharedPreferences(
                    "login", Context.MODE_PRIVATE);
            sp.edit()
                    .putString(key, cache)
                    .apply();
        }
    }

    /**
     * Tells the server which company is the default; the reply changes no state here, and
     * switchCompany sends auth/choice without waiting for it.
     */
    public void setDefaultCompany(String groupId) {
        String path = "voucher/s/company/default/" + groupId;
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", groupId);

        httpHelper.post(path, params, new ApiCallback(activity, false) {
            @Override
            public void onResult(ResultBean bean) {
                boolean success = bean.success;
            }
        });
    }

    /**
     * Shows a popup below the button with a scan entry and an invite entry; each entry dismisses
     * the popup before acting.
     */
    @Event(value = R.id.ib_more)
    private void more(View view) {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.more_popwindow_add, null, false);
        PopupWindow popWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popWindow.showAsDropDown(view);

        LinearLayout scanLayout = popupView.findViewById(R.id.scanCollectLayout);
        scanLayout.setOnClickListener(v -> onScanClicked(popWindow, v));

        LinearLayout inviteLayout = popupView.findViewById(R.id.addLayout);
        inviteLayout.setOnClickListener(v -> onInviteClicked(popWindow, v));
    }

    /**
     * Opens the Flutter page "kScanPage" with the login parameters built by
     * AppHelper.buildLoginParams.
     */
    private void onScanClicked(PopupWindow popWindow, View popV) {
        popWindow.dismiss();

        Map<String, Object> params = AppHelper.buildLoginParams(activity);

        FlutterBoostRouteOptions request =
                new FlutterBoostRouteOptions.Builder()
                        .pageName("kScanPage")
                        .arguments(params)
                        .build();
        FlutterBoost.instance().open(request);
    }

    /**
     * Opens the team QR code web page for the current company. Uri.encode keeps the listed
     * characters such as ":/?&=" and encodes the rest, so a company name "My Co" becomes "My%20Co"
     * in the title parameter.
     */
    private void onInviteClicked(PopupWindow popWindow, View v) {
        popWindow.dismiss();
        Intent intent = new Intent(activity, BaseWebActivity.class);
        String gid = AppHelper.getCurrentUser().group;
        intent.putExtra("url", Uri.encode(ServerConfig.getInstance().oaAppUrl + "invite-qrcode?title=" + getCurrentCompanyName() + "&companyId=" + gid + "&token=", "-![.:/,%?&=]"));

        intent.putExtra("title", "团队二维码");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Task grid entries open Flutter pages with the type set to position + 1, e.g. position 1
     * sends "2"; position 3 opens "kCopyToUs" and the others "kMessageDetail". The other two grids
     * open the settings screen for their "-1" add entry, or else the tapped function.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter == taskAdapter) {
            VPDataModel cModel = taskItems.get(position);
            // Position 3 exists only in segment 0, where it is readExamine, "抄送给我"; segment 1 has
            // three entries, so its taps always take the else branch.
            if (position == 3) {
                UserBean cuser = AppHelper.getCurrentUser();
                Map<String, Object> p = new HashMap<>();
                p.put("token", cuser.access_token);
                p.put("tokenType", cuser.token_type);
                p.put("uid", cuser.userId);
                p.put("type", Integer.toString(position + 1));
                p.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
                FlutterBoostRouteOptions request =
                        new FlutterBoostRouteOptions.Builder()
                                .pageName("kCopyToUs")
                                .arguments(p)
                                .build();
                FlutterBoost.instance().open(request);
            } else {
                UserBean cUser = AppHelper.getCurrentUser();
                Map<String, Object> params = new HashMap<>();
                params.put("token", cUser.access_token);
                params.put("tokenType", cUser.token_type);
                params.put("uid", cUser.userId);
                params.put("username", cUser.fullName);
                params.put("titleName", cModel.title);
                params.put("type", Integer.toString(position + 1));
                params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
                params.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
                FlutterBoostRouteOptions request =
                        new FlutterBoostRouteOptions.Builder()
                                .pageName("kMessageDetail")
                                .arguments(params)
                                .build();
                FlutterBoost.instance().open(request);
            }
        } else {
            VPDataModel m = null;
            if (adapter == listAdapter) {
                m = frequentItems.get(position);
                if (m.id.equals("-1")) {
                    openFunctionSettings();
                    return;
                }
            } else if (adapter == progressAdapter) {
                m = progressItems.get(position);
                if (m.id.equals("-1")) {
                    // The tracked flow ids are joined with ", " in HashSet order, which is not
                    // fixed; the add entry's own "-1" is among them, e.g. "a, -1, b".
                    Intent intent = new Intent(activity, WorkSettingActivity.class);
                    Set<String> selectedFlowIds = new HashSet<>();
                    for (VPDataModel item : progressItems) {
                        selectedFlowIds.add(item.id);
                    }
                    String idsString = TextUtils.join(", ", selectedFlowIds);
                    intent.putExtra("list", idsString);
                    startActivity(intent);
                    return;
                }
            }
            if (m != null) {
                // Children win over functionConfig, which wins over the plain work page.
                // bindFrequentFunctions sets a one-element children list only for a function with
                // children; the others open their config target.
                if (m.functionChildren != null && m.functionChildren.size() > 0) {
                    Intent intent = new Intent(activity, FormActivity.class);
                    intent.putExtra("children", JSON.toJSONString(m.functionChildren));
                    intent.putExtra("title", m.flowName);
                    activity.startActivity(intent);
                } else {
                    if (m.functionConfig != null && m.functionConfig.length() > 0) {
                        AppHelper.openAppTarget(activity, m.functionConfig);
                    } else {
                        // Used when the entry has neither children nor a config target; it passes
                        // type 3, the flow name twice and the entry id.
                        AppHelper.openWorkPage(activity, 3, m.flowName,
                                null, m.flowName, null, null, m.id,
                                null, null, null, null, null, null);
                    }
                }
            }
        }
    }

    /**
     * Company sources are tried in this order: private auths in the user's auth JSON, then the
     * first company in currentAuths, then MyApplication's pendingGroupId, then
     * handleGroupLeft. Each source that yields companies returns early.
     */
    public final void initCompanies(String lastGroup) {
        UserBean cUser = AppHelper.getCurrentUser();

        // The auth JSON string that CompanySwitchCallback stores on the user; Gson reads it back
        // into AuthInfo here.
        String authArray = cUser.auth;

        if (authArray != null && !authArray.isEmpty()) {
            Gson gson = new Gson();
            AuthInfo information = gson.fromJson(authArray, AuthInfo.class);
            List<UserPrivateAuth> auths = information.privateAuths;
            if (auths != null && auths.size() > 0) {
                List<UserPrivateAuth> localAuths = information.privateAuths;
                List<UserPrivateAuth> filterAuths = new ArrayList<>();

                String defaultGid = "";
                // The company just left is dropped, and the first remaining one becomes
                // defaultGid. Example: companies A, B, C with lastGroup B give the list A, C and
                // defaultGid A; an empty lastGroup keeps all three and leaves defaultGid empty.
                if (lastGroup != null && lastGroup.length() > 0) {
                    for (UserPrivateAuth auth : localAuths) {
                        if (lastGroup.equals(auth.groupId)) {
                            continue;
                        }
                        if (defaultGid.length() == 0) {
                            defaultGid = auth.groupId;
                        }
                        filterAuths.add(auth);
                    }
                } else {
                    filterAuths.addAll(localAuths);
                }

                // 离开的是唯一的组织时没有可选的组织，由 handleGroupLeft 退出登录
                if (filterAuths.size() > 0) {
                    // setupCompanySpinner reads element 0 or the matching one, so it may only be
                    // called with a non-empty list.
                    setupCompanySpinner(filterAuths);
                }
                // Also runs when companies remain; with an empty lastGroup it returns at once.
                handleGroupLeft(lastGroup, defaultGid);

                return;
            }
        }

        String authsJSON = cUser.currentAuths;
        if (authsJSON != null && !authsJSON.isEmpty()) {
            Gson gson = new Gson();
            PublicAuthModel authsObj = gson.fromJson(authsJSON,
                    PublicAuthModel.class);
            List<CompanyModel> cArray = authsObj.company;
            if (cArray != null && cArray.size() > 0) {
                // Only the first company in currentAuths is used; it becomes a single pseudo
                // private auth whose auths field holds the whole currentAuths object.
                UserPrivateAuth _auth = new UserPrivateAuth();
                CompanyModel cm = authsObj.company.get(0);
                _auth.groupName = cm.objectName;
                _auth.groupId = cm.objectId;
                _auth.auths = authsObj;

                List<UserPrivateAuth> lA = new ArrayList<>();
                String defaultGid = "";
                if (lastGroup != null && lastGroup.length() > 0) {
                    // The loop runs over a one-element array, so lastGroup equal to that company's
                    // id leaves lA empty and defaultGid empty.
                    for (UserPrivateAuth auth : new UserPrivateAuth[]{_auth}) {
                        if (lastGroup.equals(auth.groupId)) {
                            continue;
                        }
                        if (defaultGid.length() == 0) {
                            defaultGid = auth.groupId;
                        }
                        lA.add(_auth);
                    }
                } else {
                    lA.add(_auth);
                }

                // 离开的是唯一的组织时没有可选的组织，由 handleGroupLeft 退出登录
                if (lA.size() > 0) {
                    setupCompanySpinner(lA);
                }
                handleGroupLeft(lastGroup, defaultGid);

                return;
            }
        }

        // With neither source, a pending group from the application is switched to; the callback
        // later sees it still set and calls initCompanies(""). Otherwise handleGroupLeft may sign
        // the user out.
        if (!MyApplication.getApplicationInstance().pendingGroupId.isEmpty()) {
            switchCompany(MyApplication.getApplicationInstance().pendingGroupId, false);
        } else {
            handleGroupLeft(lastGroup, "");
        }
    }

    /**
     * Loads the companies into the picker and selects the user's current group, or index 0 when no
     * entry matches. The header then shows that company's name and the logo of its first auth
     * company, or "" when any link in that chain is missing.
     */
    public final void setupCompanySpinner(List<UserPrivateAuth> array) {
        UserBean cUser = AppHelper.getCurrentUser();
        int defaultIdx = 0;
        String gid = cUser.group;

        if (gid != null) {
            for (int i = 0; i < array.size(); i++) {
                UserPrivateAuth auth = array.get(i);
                String _gid = auth.groupId;
                if (_gid != null && _gid.equals(gid)) {
                    defaultIdx = i;
                    break;
                }
            }
        }

        niceSpinner.attachDataSource(array);
        niceSpinner.setSelectedIndex(defaultIdx);

        niceSpinner.setOnSpinnerItemSelectedListener(
                (parent, view, position, id) -> onCompanySelected(parent, view, position, id));

        UserPrivateAuth selAuth = array.get(defaultIdx);
        String _groupName = selAuth.groupName;
        String logo = selAuth.auths.company != null && selAuth.auths.company.size() > 0 && selAuth.auths.company.get(0).extend != null && selAuth.auths.company.get(0).extend.logo != null ? selAuth.auths.company.get(0).extend.logo : "";
        showCompanyHeader(logo, _groupName, false, true);
    }

    /**
     * Both add buttons lead to the function settings screen.
     */
    private void onStaticsAddClicked(View view) {
        openFunctionSettings();
    }

    private void onCheckAddClicked(View view) {
        openFunctionSettings();
    }

    /**
     * Acts only when the chosen company differs from the user's current group. The header switches
     * to the chosen name and logo straight away, using shouldUseCache true so the configured logos
     * do not override it, before auth/choice replies.
     */
    private void onCompanySelected(NiceSpinner spinner, View view, int position, long id) {
        UserPrivateAuth selected = (UserPrivateAuth) spinner.getItemAtPosition(position);
        String gid = AppHelper.getCurrentUser().group;

        if (selected.groupId != null && !selected.groupId.equals(gid)) {
            switchCompany(selected.groupId, false);

            String _groupName = selected.groupName;
            String logo = selected.auths.company != null && selected.auths.company.size() > 0 && selected.auths.company.get(0).extend != null && selected.auths.company.get(0).extend.logo != null ? selected.auths.company.get(0).extend.logo : "";
            showCompanyHeader(logo, _groupName, true, true);
        }

    }

    /**
     * With shouldUseCache false, a configured logo from AppHelper.getCompanyLogos is looked up in
     * the order leftLogo, bottomLogo, logo. If one is found the title is cleared and that logo
     * loaded; otherwise the title is set when shouldSetTitle is true, and an empty logo clears the
     * image. Example: ("", "", false, false) with no configured logos leaves the title as it was
     * and clears the image.
     */
    public final void showCompanyHeader(String logo, String _groupName, boolean shouldUseCache, boolean shouldSetTitle) {
        Map<String, Object> m = AppHelper.getCompanyLogos();
        String lKey = "";

        if (!shouldUseCache) {
            lKey = m.containsKey("leftLogo") ? m.get("leftLogo").toString() : "";
            if (lKey.length() == 0 && m.containsKey("bottomLogo")) {
                lKey = m.get("bottomLogo").toString();
            }
            if (lKey.length() == 0 && m.containsKey("logo")) {
                lKey = m.get("logo").toString();
            }
        }

        if (lKey.length() == 0) {
            if (shouldSetTitle) {
                companyTV.setText(_groupName);
            }
            if (logo == null || logo.length() <= 0) {
                logoIV.setImageBitmap(null);
                logo = lKey;
            }
        } else {
            companyTV.setText("");
            logo = lKey;
        }
        // Only a non-empty key is loaded, through AppHelper.resolveFileUrl, scaled with fitCenter.
        if (logo.length() > 0) {
            RequestOptions options = new RequestOptions();
            options.fitCenter();
            Glide.with(activity).load(AppHelper.resolveFileUrl(logo))
                    .apply(options).into(logoIV);
        }
    }

    /**
     * A function with children opens FormActivity with a one-element list whose list field holds
     * the children; the same assignment changes the captured FunctionModel itself. Without
     * children it opens its config target.
     */
    private void openFirstFunction(FunctionModel f, View view) {
        if (f.children != null && f.children.size() > 0) {
            List<FunctionModel> items = new ArrayList<>();
            f.list = f.children;
            items.add(f);

            Intent intent = new Intent(activity, FormActivity.class);
            intent.putExtra("title", f.functionName);
            intent.putExtra("children", JSON.toJSONString(items));
            activity.startActivity(intent);
        } else {
            AppHelper.openAppTarget(activity, f.config);
        }
    }

    /**
     * Same steps as openFirstFunction, used for the second top button.
     */
    private void openSecondFunction(FunctionModel f, View view) {
        if (f.children != null && f.children.size() > 0) {
            List<FunctionModel> items = new ArrayList<>();
            f.list = f.children;
            items.add(f);

            Intent intent = new Intent(activity, FormActivity.class);
            intent.putExtra("title", f.functionName);
            intent.putExtra("children", JSON.toJSONString(items));
            activity.startActivity(intent);
        } else {
            AppHelper.openAppTarget(activity, f.config);
        }
    }

    /**
     * Returns null when the key is missing or holds an empty string; otherwise it parses with
     * fastjson the JSON that cacheResult wrote with Gson.
     */
    public final ResultBean loadCachedResult(String key) {
        SharedPreferences sp = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        String cache = sp.getString(key, "");
        if (cache != null && cache.length() > 0) {
            return JSON.parseObject(cache, ResultBean.class);
        }
        return null;
    }

    /**
     * Only functions passing hasAppJump are kept. One with children is wrapped as a one-element
     * list with list = children, the shape FormActivity expects under "children". The add entry is
     * always last, so the list is never empty.
     */
    public final void bindFrequentFunctions(ResultBean bean) {

        // The untyped data is re-serialised and parsed into FunctionModel objects.
        List<FunctionModel> arr = JSON.parseArray(JSON.toJSONString(bean.data),
                FunctionModel.class);
        frequentItems = new ArrayList<>();
        for (FunctionModel f : arr) {
            if (AppHelper.hasAppJump(f.config)) {
                VPDataModel _funM = new VPDataModel();
                _funM.flowName = f.functionName;
                _funM.functionConfig = f.config;
                List<FunctionModel> tmp = new ArrayList<>();
                // list is set on every kept function, but the wrapped list is stored only when
                // children exist, so an entry with no children has null functionChildren.
                f.list = f.children;
                tmp.add(f);
                _funM.functionChildren = f.children != null && f.children.size() > 0 ? tmp : null;
                _funM.id = f.functionId;
                if (f.extend != null && f.extend.icon != null) {
                    _funM.icon = f.extend.icon;
                }
                frequentItems.add(_funM);
            }
        }

        VPDataModel addMenu = new VPDataModel();
        addMenu.flowName = "添加";
        // onItemClick and openFunctionSettings recognise this entry only by the id "-1".
        addMenu.id = "-1";
        addMenu.iconId = R.drawable.add;

        frequentItems.add(addMenu);

        listAdapter.setData(frequentItems);
        listAdapter.notifyDataSetChanged();

    }

    /**
     * Sends both requests one after the other without waiting. CompanySwitchCallback gets the
     * requested gid for a retry and the flag that decides whether the picker is rebuilt.
     */
    public final void switchCompany(String gid, boolean shouldInitCompanies) {
        setDefaultCompany(gid);

        Map<String, Object> params = new HashMap<>();
        params.put("group", gid);
        httpHelper.post("auth/choice", params,
                new CompanySwitchCallback(this, activity, false, shouldInitCompanies, gid));
    }

    /**
     * Kept functions fill the buttons in order. Example: A without an app jump, then B, C, D gives
     * B on the left, C on the right and topFunctions B, C, D. With one kept function the right
     * button becomes an add button; with none the left one does and the right image is cleared.
     */
    public final void bindFunctions(ResultBean bean) {

        topFunctions = new ArrayList<>();
        List<FunctionModel> arr1 = JSON.parseArray(JSON.toJSONString(bean.data),
                FunctionModel.class);
        for (int i = 0; i < arr1.size(); i++) {
            FunctionModel f = arr1.get(i);

            if (!AppHelper.hasAppJump(f.config)) {
                continue;
            }

            if (topFunctions.size() == 0) {
                leftTV.setText(f.functionName);
                checkIV.setImageResource(R.drawable.check_bt);
                // f is declared inside the loop, so each lambda keeps its own function.
                checkIV.setOnClickListener(v -> openFirstFunction(f, v));
            } else if (topFunctions.size() == 1) {
                rightTV.setText(f.functionName);
                checkStaticsIV.setImageResource(R.drawable.suc_bt);
                checkStaticsIV.setOnClickListener(v -> openSecondFunction(f, v));
            }
            topFunctions.add(f);
        }

        if (topFunctions.size() == 1) {
            rightTV.setText("");
            checkStaticsIV.setImageResource(R.drawable.add);
            checkStaticsIV.setOnClickListener(this::onStaticsAddClicked);
        } else if (topFunctions.size() == 0) {
            leftTV.setText("");
            checkStaticsIV.setImageBitmap(null);
            checkIV.setImageResource(R.drawable.add);
            checkIV.setOnClickListener(this::onCheckAddClicked);
        }
    }

    /**
     * An empty lastGroup does nothing. If the user's current group differs from lastGroup, that
     * current group is switched to again. If it equals lastGroup, defaultGid is used, or, when
     * there is none, a toast is shown and a logout broadcast is sent one second later.
     */
    public final void handleGroupLeft(String lastGroup, String defaultGid) {
        if (lastGroup != null && lastGroup.length() > 0) {
            UserBean user = AppHelper.getCurrentUser();
            String gid = user.group;
            if (!lastGroup.equals(gid)) {
                switchCompany(user.group, false);
            } else {
                if (defaultGid != null && defaultGid.length() > 0) {
                    switchCompany(defaultGid, false);
                } else {
                    showToast("您已离开开组织，系统检测到您现在没有所属组织，将自动为您退出");
                    final Timer timer = new Timer();
                    // The task runs on the Timer's own thread; each call in this branch creates a
                    // new Timer.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent("log_out_action");
                                intent.putExtra("type", "broadcast_log_out");
                                activity.sendBroadcast(intent);
                            } catch (Exception e) {
                                e.getLocalizedMessage();
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Accepts either a plain array or an object holding the array under "set". Example: {"set":[x,
     * y]} binds x and y; an array [x] is serialised as is. The add entry is appended last.
     */
    public final void bindProgressItems(ResultBean bean) {

        String arrString = "";
        Object data = bean.data;
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            if (object.containsKey("set")) {
                JSONArray array = object.getJSONArray("set");
                arrString = array.toJSONString();
            }
        }
        if (arrString.isEmpty()) {
            arrString = JSON.toJSONString(bean.data);
        }
        progressItems = JSON.parseArray(arrString,
                VPDataModel.class);

        VPDataModel addMenu = new VPDataModel();
        addMenu.flowName = "添加";
        addMenu.id = "-1";
        addMenu.iconId = R.drawable.add;
        progressItems.add(addMenu);
        progressAdapter.setData(progressItems);
        progressAdapter.notifyDataSetChanged();

    }

    /**
     * Returns the trimmed name of the currentAuths company whose objectId equals the user's group,
     * or "--" when there is no auth JSON, no group or no match.
     */
    public final String getCurrentCompanyName() {
        String info = AppHelper.getCurrentUser().currentAuths;
        String gid = AppHelper.getCurrentUser().group;
        if (info != null && !info.isEmpty() && gid != null) {
            Gson gson = new Gson();
            PublicAuthModel auths = gson.fromJson(info, PublicAuthModel.class);
            List<CompanyModel> cs = auths.company;
            if (cs != null && cs.size() > 0) {
                for (CompanyModel c : auths.company) {
                    if (c.objectId.equals(gid)) {
                        return c.objectName.trim();
                    }
                }
            }
        }
        return "--";
    }

    /**
     * Called only from onActivityCreated in this code. Segment 0 builds four entries, with
     * pendingExamine at index 1 and readExamine at index 3, and loads their counts; segment 1
     * builds three task entries without counts; segment 2 only hides the grid and keeps taskItems.
     */
    public final void setupTaskList() {
        int selectedIndex = segment.getSelectedIndex();
        switch (selectedIndex) {
            case 0:
                task_lv.setVisibility(View.VISIBLE);
                taskItems = new ArrayList<>();
                taskItems.add(new VPDataModel("我发起的", R.drawable.bianjiq));
                pendingExamine =
                        new VPDataModel("待办事项", R.drawable.daiyi);
                taskItems.add(pendingExamine);
                taskItems.add(new VPDataModel("已办事项", R.drawable.banyi));
                readExamine = new VPDataModel("抄送给我", R.drawable.wodejt);
                taskItems.add(readExamine);

                taskAdapter.setData(taskItems);
                taskAdapter.notifyDataSetChanged();
                loadExamineCounts();
                break;
            case 1:
                task_lv.setVisibility(View.VISIBLE);
                taskItems = new ArrayList<>();
                taskItems.add(new VPDataModel("待办任务", R.drawable.task_handle));
                taskItems.add(new VPDataModel("已办任务", R.drawable.task_handled));
                taskItems.add(new VPDataModel("我发起的任务", R.drawable.wodejt));

                taskAdapter.setData(taskItems);
                taskAdapter.notifyDataSetChanged();
                break;
            case 2:
                task_lv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sends two requests, and each sets one badge and one application count when it succeeds. The
     * type=1 total goes to pendingExamine and unreadPushCount; the type=2 total with readStatus 0
     * goes to readExamine and unreadAlerts. updateBadgeNumber runs after each reply, in whatever
     * order they arrive.
     */
    public final void loadExamineCounts() {

        httpHelper.get(
                "oa/platform/examine/list?type=1",
                new HashMap<String, Object>(),
                new ApiCallback(activity, false) {
                    @Override
                    public void onResult(ResultBean bean) {
                        if (bean.success) {
                            // Writes through pendingExamine, so segment 0 must have been built by
                            // setupTaskList before this reply arrives.
                            pendingExamine.badge = bean.totalRecords;
                            taskAdapter.notifyDataSetChanged();

                            MyApplication.getApplicationInstance().unreadPushCount = bean.totalRecords;
                            MyApplication.getApplicationInstance().updateBadgeNumber();
                        }
                    }
                });

        Map<String, Object> params = new HashMap<>();
        params.put("readStatus", 0);
        httpHelper.get(
                "oa/platform/examine/list?type=2",
                params, new ApiCallback(activity, false) {
                    @Override
                    public void onResult(ResultBean bean) {
                        if (bean.success) {
                            readExamine.badge = bean.totalRecords;
                            taskAdapter.notifyDataSetChanged();

                            MyApplication.getApplicationInstance().unreadAlerts = bean.totalRecords;
                            MyApplication.getApplicationInstance().updateBadgeNumber();
                        }
                    }
                });
    }

    /**
     * Passes the ids of the top functions and of the frequent entries as ", "-joined strings in
     * HashSet order; frequentList includes the add entry's "-1".
     */
    public final void openFunctionSettings() {
        Intent intent = new Intent(activity, FunctionSetting.class);

        Set<String> topIds = new HashSet<>();
        if (topFunctions != null) {
            for (FunctionModel function : topFunctions) {
                topIds.add(function.functionId);
            }
        }
        Set<String> frequentIds = new HashSet<>();
        if (frequentItems != null) {
            for (VPDataModel vp : frequentItems) {
                frequentIds.add(vp.id);
            }
        }
        String frequentList = TextUtils.join(", ", frequentIds);
        String topList = TextUtils.join(", ", topIds);
            intent.putExtra("frequentList", frequentList);
            intent.putExtra("topList", topList);
            startActivity(intent);

    }

    /**
     * Handles the auth/choice reply for one switch. It holds the fragment so it can refresh it,
     * the reload flag from switchCompany and the requested group id used by the retry.
     */
    static class CompanySwitchCallback extends ApiCallback {

        private final AttendanceFragment owner;
        private final boolean reload;
        private final String groupId;

        @Override
        public void onResult(ResultBean bean) {
            boolean success = bean.success;
            if (success) {
                // The casts assume data is a map with a "user" map; a reply of another shape
                // throws ClassCastException.
                Map<String, Object> data = (Map<String, Object>) bean.data;

                Map<String, Object> user = (Map<String, Object>) data.get("user");
                // An absent "group" becomes "", which is written into the user below.
                String groupId = data.containsKey("group") ? data.get("group").toString() : "";
                // auth and currentAuths are stored on the user as JSON strings, the form that
                // initCompanies and getCurrentCompanyName parse back with Gson.
                if (data.containsKey("auth")) {
                    String authJSON = JSON.toJSONString((Map<String, Object>) data.get("auth"));
                    user.put("auth", authJSON);
                }
                if (data.containsKey("currentAuths")) {
                    String authsJSON = JSON.toJSONString((Map<String, Object>) data.get("currentAuths"));
                    user.put("currentAuths", authsJSON);
                }
                String token = (String) data.get("token");
                Map<String, Object> extend;
                if (data.containsKey("extend")) {
                    extend = (Map<String, Object>) data.get("extend");
                } else {
                    extend = null;
                }
                // The head image is updated only when the reply's extend map carries "headImg".
                if (extend != null && extend.containsKey("headImg")) {
                    MyApplication
                            .getApplicationInstance()
                            .setHeadImg(extend.get("headImg").toString());
                }
                user.put("access_token", token);
                user.put("group", groupId);
                // The user map's own "id" is removed so it is not carried into the parsed
                // UserBean.
                user.remove("id");

                UserBean cUser = JSON.parseObject(
                        JSON.toJSONString(user), UserBean.class);

                // A missing or empty token type defaults to "Bearer"; onItemClick sends it as
                // tokenType.
                if (cUser.token_type == null || cUser.token_type.isEmpty()) {
                    cUser.token_type = "Bearer";
                }

                // Sets the JPush alias to the user id with sequence 1.
                if (cUser.userId.length() > 0) {
                    JPushInterface.setAlias(owner.activity, 1, cUser.userId);
                }
                // 保存到db
                cUser.isLogin = true;
                AppHelper.saveToDb(cUser);

                MyApplication.getApplicationInstance().setLoggedIn(true);

                Intent intent = new Intent();
                // This action differs from the "changeCompany" action the fragment listens for, so
                // the broadcast does not start another switch here.
                intent.setAction("cn.valsavel.gjoamobile.company.change");
                owner.activity.sendBroadcast(intent);

                // Empty name and logo with shouldSetTitle false: only a configured company logo is
                // shown; with none the image is cleared and the title kept.
                owner.showCompanyHeader("", "", false, false);

                // Started again for the new company, as in onActivityCreated.
                CheckInManager.getInstance(owner.activity).start();

                // MyApplication's pendingGroupId is read here and cleared only
                // afterwards, so this check still sees a value left by initCompanies. A reload
                // request from the broadcast receiver also rebuilds the spinner. An empty
                // lastGroup means no group is excluded.
                if (!MyApplication.getApplicationInstance().pendingGroupId.isEmpty() || reload) {
                    owner.initCompanies("");
                }

                MyApplication.getApplicationInstance().pendingGroupId = "";

                // 刷新首页
                owner.loadData();

                // 重新加载待阅
                owner.loadExamineCounts();
            } else {

                // Code 420 schedules initCompanies with the requested group excluded after 3
                // seconds, on a new Timer for each such reply.
                if (bean.code == 420) {
                    owner.showToast("您已离开该组织，系统将自动为您切换到您的当前组织·····");
                    Timer t = new Timer();
                    t.schedule(new RetrySwitchTask(this), 3000L);

                } else {
                    // Other failures restore the header from the picker's selected item; with no
                    // selection the header is left unchanged.
                    owner.showToast("切换失败，请点击重试");
                    final UserPrivateAuth selected = owner.niceSpinner.getSelectedItem();
                    if (selected != null) {
                        final String groupName = selected.groupName;
                        String logo = selected.auths.company != null && selected.auths.company.size() > 0 && selected.auths.company.get(0).extend != null
                                && selected.auths.company.get(0).extend.logo != null ? selected.auths.company.get(0).extend.logo : "";
                        owner.showCompanyHeader(logo, groupName, false, true);
                    }
                }
            }
        }

        public CompanySwitchCallback(AttendanceFragment owner, Context context, boolean show, boolean reload, String gid) {
            super(context, show);
            this.owner = owner;
            this.reload = reload;
            this.groupId = gid;
        }

    }

    /**
     * Runs on the Timer's own background thread and hands the retry to the main thread, where
     * initCompanies may touch the views.
     */
    public static class RetrySwitchTask extends TimerTask {
        /**
         * Gives access to the owner fragment and the requested group id.
         */
        private final CompanySwitchCallback callback;

        public RetrySwitchTask(CompanySwitchCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Example: companies G1 and G2, current group G1, requested G2 refused:
                // initCompanies("G2") leaves only G1 in the picker, and handleGroupLeft sees G2
                // differ from G1 and switches to G1 again.
                callback.owner.activity.runOnUiThread(() -> callback.owner.initCompanies(callback.groupId));
            } catch (Exception e) {

                // Exceptions are caught and dropped here, so none leaves run on the Timer thread.
                e.getLocalizedMessage();
            }
        }
    }

}
