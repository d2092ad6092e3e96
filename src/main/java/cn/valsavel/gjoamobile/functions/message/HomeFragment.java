/*
 * Shows the signed-in user's chat group list, fills it from the server or the local group cache,
 * and opens chats or other pages for tapped items. The server page goes through onGroupListResult
 * into applyListData, which rebuilds or extends allList (every loaded group) and displayList (what
 * the adapter shows). Server failures and local cache change events go through loadLocalData,
 * which also ends in applyListData. Search filters allList into displayList, and clicks index into
 * displayList, so the adapter must always be bound to displayList. The fragment also sets the
 * message popup and the MQTT current group as it appears, stops and opens chats.
 */
package cn.valsavel.gjoamobile.functions.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgContent;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;
import cn.valsavel.utils.view.LESearchView;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import cn.valsavel.utils.basefragment.BaseFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiCallback;

import app.config.ServerConfig;

import files.BytesEncoder;
import files.FileDownloadTask;

import app.util.AppHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chat.storage.ChatGroupDao;
import chat.storage.ChatUserDao;

import listener.SearchCallback;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.message.MsgHomeItemBinder;

import com.alibaba.fastjson.JSON;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import app.message.popup.MessagePopup;
import app.message.popup.MqttManager;

import com.jaeger.library.StatusBarUtil;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

@ContentView(R.layout.fragment_message_new)
public class HomeFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener, FileDownloadTask.DownloadListener {

    // allList 在首次加载前为空列表，此时过滤得到空结果
    public List<VPMsgHomeListModel> displayList, allList = new ArrayList<>();
    public MsgHomeItemBinder adapter;
    public String currentGroup;
    /**
     * Server-side path that uploadFile encodes into the upload URL; it must be set before
     * uploadFile runs.
     */
    public String pendingFilePath;
    public final int requestCode = 1023;
    /**
     * Time in epoch milliseconds of the last local reload that throttleRefresh let through; 0 lets
     * the first one through.
     */
    public long lastRefreshTime;

    @ViewInject(R.id.refresh_layout)
    private RefreshLayout refresh_layout;

    @ViewInject(R.id.list_lv)
    private RecyclerView list_lv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        // The receiver is registered here and unregistered in onDestroy, so the two must stay
        // paired. The receiver is registered before currentGroup is set, and its null check
        // ignores a company change that arrives in that gap.
        super.onActivityCreated(savedInstanceState);
        StatusBarUtil.setTransparentForImageViewInFragment(getHostActivity(), rootView);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.valsavel.gjoamobile.company.change");
        filter.addAction("cn.valsavel.gjoamobile.chat.change");
        activity.registerReceiver(changeReceiver, filter);
        currentGroup = AppHelper.getCurrentUser().group;
        refresh_layout.setRefreshHeader(new ClassicsHeader(activity));
        refresh_layout.setOnRefreshListener(this::onRefresh);
        // Load-more starts off; whether paging turns it on later is left to updateLoadMore with
        // each server result.
        refresh_layout.setEnableLoadMore(false);
        refresh_layout.setRefreshFooter(new ClassicsFooter(activity));
        refresh_layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadMore();
            }
        });
        list_lv.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter starts with no data and only gets rows through setData in applyListData,
        // filterList or onGroupListResult.
        adapter = new MsgHomeItemBinder(R.layout.list_item_msg_new, null);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.context = activity;
        list_lv.setAdapter(adapter);
        adapter.setEmptyView(R.layout.empty_view, list_lv);
        // Starts the header animation and fires the refresh listener set above, so the first load
        // runs through onRefresh.
        refresh_layout.autoRefresh();
        Map<String, Object> params = new HashMap<>();
        params.put("action", "setupMqtt");
        params.put("uid", AppHelper.getCurrentUser().userId);
        // Asks the Flutter side to set up MQTT for the current user id.
        FlutterBoost.instance().sendEventToFlutter("baseFlutterEvent", params);
        setChatChangeListener();
        setupTitleBar();
        initSearch();
    }

    public BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A company change refreshes only when the user's group differs from the one last
            // seen. A chat change always refreshes.
            if (intent.getAction().equals("cn.valsavel.gjoamobile.company.change")) {
                if (currentGroup != null && !currentGroup.equals(AppHelper.getCurrentUser().group)) {
                    currentGroup = AppHelper.getCurrentUser().group;
                    refreshData();
                }
            } else if (intent.getAction().equals("cn.valsavel.gjoamobile.chat.change")) {
                refreshData();
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onActivityCreated. Skipping it would leave the
        // receiver bound to the activity after the fragment is gone.
        activity.unregisterReceiver(changeReceiver);
    }

    @Override
    public void onInitFinished() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the list is on screen, the message popup is off and no group is marked as the open
        // chat. onStop turns the popup back on, and onItemClick sets the group id when a chat is
        // opened.
        MessagePopup.getInstance().enabled = false;
        MqttManager.getInstance(activity).setCurrentGroupId("");
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        MessagePopup.getInstance().enabled = true;
    }

	/**
	 * Turns every <remind>…</remind> pair into its inner text colored blue and removes both tags.
	 * Each find() reports positions in the untouched source text, so each pair already handled has
	 * made the builder 17 characters shorter (8 + 9), and offset subtracts that. Example:
	 * "a<remind>bc</remind>d" gives start 1 and end 20. The span covers 9..20, removing 11..20
	 * shrinks it to 9..11, and removing 1..9 shifts it to 1..3, which leaves "abcd" with "bc"
	 * blue.
	 */
	public final SpannableStringBuilder buildHighlightedText(String text) {
		// 创建基础文本
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);

		// 匹配 <remind>...</remind> 的正则表达式
		Pattern pattern = Pattern.compile("<remind>(.*?)</remind>");
		Matcher matcher = pattern.matcher(text);

		int offset = 0; // 偏移量，用于处理删除标签后的位置变化

		// 遍历所有匹配的标签
		while (matcher.find()) {
			// For the second and later pairs, these would point past the real text without the
			// offset.
			int start = matcher.start() - offset; // 当前标签的开始位置（减去偏移量）
			int end = matcher.end() - offset; // 当前标签的结束位置（减去偏移量）

			// 设置字体颜色为蓝色
			spannable.setSpan(new ForegroundColorSpan(0xFF054EC0), // 蓝色
					start + "<remind>".length(), // 内容开始位置
					end, // 内容结束位置
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// 删除 </remind>
			spannable.replace(end - "</remind>".length(), end, "");

			// 删除 <remind>
			spannable.replace(start, start + "<remind>".length(), "");

			// 更新偏移量
			offset += "<remind>".length() + "</remind>".length();
		}

		return spannable;
	}

    private void onRefresh(RefreshLayout refreshLayout) {
        refreshData();
    }

    /**
     * Local cache change events arriving within 2000 ms of the last accepted one are dropped.
     * Example: events at 0 ms, 1500 ms and 2100 ms reload at 0 and 2100 only.
     */
    private void throttleRefresh(int changeType) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRefreshTime < 2000) {
            // 不到 2 秒钟，跳过处理
            return;
        }

        // 更新最后刷新时间并执行刷新
        lastRefreshTime = currentTime;
		loadLocalData();  // 加载对话
    }

    public final void setupTitleBar() {
        ImageView add_iv = rootView.findViewById(R.id.op_bar_left_icon);
        LinearLayout add_layout = rootView.findViewById(R.id.op_bar_left_layout);
        add_iv.setVisibility(View.VISIBLE);
        add_iv.setImageResource(R.mipmap.plus);
        add_iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The left bar icon opens the add menu and the right one opens SearchActivity.
        add_layout.setOnClickListener(this::showAddMenu);//执行显示方法
        ImageView search_iv = rootView.findViewById(R.id.op_bar_right_icon);
        search_iv.setVisibility(View.VISIBLE);
        search_iv.setImageResource(R.mipmap.search);
        LinearLayout search_layout = rootView.findViewById(R.id.op_bar_right_layout);
        search_layout.setOnClickListener(this::openSearch);

    }

    private void showAddMenu(View view) {//显示弹出窗口
        View menuView = LayoutInflater.from(activity).inflate(R.layout.popup_add_menu, null, false);
        // The popup is created focusable, so a touch outside it dismisses it.
        PopupWindow popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.showAsDropDown(view);
        LinearLayout createChat = menuView.findViewById(R.id.createChat);
        createChat.setOnClickListener(v-> openCreateChat(popup, v));
    }

    private void openCreateChat(PopupWindow popup, View view) {
        // The popup is dismissed before routing, so it is not left over the list when the user
        // comes back from the Flutter page.
        popup.dismiss();
        Map<String, Object> params = AppHelper.buildLoginParams(activity);
        FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                .pageName("kCreateChatPage").arguments(params).build();
        FlutterBoost.instance().open(request);
    }

    private void openSearch(View view) {
        Intent intent = new Intent(activity, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds displayList from allList and shows it, after hiding the keyboard. Empty or null
     * text shows every group. Otherwise an item matches when its nickname, or its group name if
     * the nickname is empty, contains the text as a case-sensitive substring. Example: "Dev"
     * matches a group named "Dev Team" but not "dev team".
     */
    public final void filterList(String text, LESearchView search_view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
        displayList = new ArrayList<>();
        if (text == null || text.length() == 0) {
            displayList.addAll(allList);
        }else{
            for (VPMsgHomeListModel item : allList){
                String name = com.blankj.utilcode.util.StringUtils.isEmpty(item.groupNickName)?item.groupName:item.groupNickName;
                if(name.contains(text)){
                    displayList.add(item);
                }
            }
        }
        adapter.setData(displayList);
        adapter.notifyDataSetChanged();
    }

    public final void initSearch() {
        // These views are looked up in the activity, not in rootView, so they must be present in
        // the host activity's layout.
        LESearchView searchView = activity.findViewById(R.id.select_date_layout);
        Button searchButton = activity.findViewById(R.id.search_button);
        searchView.setSearchCallBack(new SearchCallback() {

            @Override
            public void onSearch(String s) {
                filterList(s, searchView);
            }

            @Override
            public void onFocusChange(boolean show) {
                // The search button is shown only while the search field has focus.
                if (show) {
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    searchButton.setVisibility(View.GONE);
                }
            }
        });
        searchButton.setOnClickListener(v -> onSearchClick(searchView, v));
    }

    private void onSearchClick(LESearchView searchView, View v) {
        filterList(searchView.editText.getText().toString(), searchView);
    }

    @Override
    public void loadData() {
        // Asks for the current pageNo with 20 groups per page; the result is handled in
        // onGroupListResult.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pageNum", pageNo);
        params.put("pageSize", "20");
        httpHelper.get("im/group/groupList", params, new ApiCallback(activity, false) {
            @Override
            public void onResult(ResultBean res) {
                onGroupListResult(res);
            }
        });
    }

    public final void onGroupListResult(ResultBean res) {
        // The refresh or load-more spinner is stopped whether the request worked or not.
        finishRefreshOrLoad(refresh_layout);
        // A success whose data is not a list counts as a failure.
        if (res.success && res.data instanceof List) {
            // The data is passed through JSON text so fastjson can map the generic list into typed
            // group models. The groups are also saved to the local cache under the user's id.
            String jsonString = JSON.toJSONString(res.data);
            List<VPMsgHomeListModel> groups = JSON.parseArray(jsonString, VPMsgHomeListModel.class);
            applyListData(groups);
            updateLoadMore(refresh_layout, res);
            UserBean user = AppHelper.getCurrentUser();
            ChatGroupDao.getInstance(activity).saveGroups(groups, user.userId);
        }else {
            // On failure, the current list is shown again if it has items. Otherwise the list
            // falls back to the local cache after loadLocalData's delay.
            if(displayList == null || displayList.size() == 0){
                loadLocalData();
            }else{
                adapter.setData(displayList);
                adapter.notifyDataSetChanged();
                fillLocalAvatars(displayList);
            }

        }
    }

    public final void setChatChangeListener(){
        // Changes to the local group cache reload the list, limited by throttleRefresh.
        ChatGroupDao.getInstance(activity).setOnChatDataChangeListener(changeType -> throttleRefresh(changeType));
    }

    /**
     * Fills missing avatars for groups of type "0" that have neither localUserHeader nor headImg,
     * using the head image that ChatUserDao stores for that group and user. The lookups are
     * collected from the groups argument first. They are then written only into the matching
     * entries of displayList, and the adapter is redrawn only when at least one lookup was made.
     * Example: a type "0" group with empty headImg and no localUserHeader gets its cached head. A
     * group of any other type is skipped.
     */
    public final void fillLocalAvatars(List<VPMsgHomeListModel> groups){
        Map<String, Object> localHeaders = new HashMap<>();
        UserBean user = AppHelper.getCurrentUser();
        for (VPMsgHomeListModel item : groups){
            if(!"0".equals(item.groupType) || (item.localUserHeader != null && item.localUserHeader.length() != 0)
                    || (item.headImg != null && item.headImg.length() != 0)){
                continue;
            }
            String head = ChatUserDao.getInstance(activity).getGroupHeadImg(item.groupId, user.userId);
            localHeaders.put(item.groupId, head);
        }
        if(!localHeaders.isEmpty()){
            for (int i = 0; i < displayList.size(); i++){
                VPMsgHomeListModel item = displayList.get(i);
                if(!"0".equals(item.groupType) || (item.localUserHeader != null && item.localUserHeader.length() != 0)
                        || !localHeaders.containsKey(item.groupId) || (item.headImg != null && item.headImg.length() != 0)){
                    continue;
                }
                // toString() runs on whatever getGroupHeadImg returned for this group.
                item.localUserHeader = localHeaders.get(item.groupId).toString();
                displayList.set(i, item);
            }
            adapter.notifyDataSetChanged();
        }

    }

	/**
	 * With dataState 1 the lists are rebuilt from scratch, otherwise the page is appended to the
	 * current list; either way top groups come first and then the rest, each keeping its incoming
	 * order.
	 */
	public final void applyListData(List<VPMsgHomeListModel> groups) {
		List<VPMsgHomeListModel> topGroups = new ArrayList<>();
		List<VPMsgHomeListModel> commonGroups = new ArrayList<>();
		// dataState is kept by BaseFragment. loadLocalData sets it to 1 so a cache read replaces
		// the list instead of adding to it.
		if (dataState == 1) {
			displayList = new ArrayList<>();
			allList = new ArrayList<>();
		}
			for (VPMsgHomeListModel item : groups){
				// A group without a last message is given type "", so it gets no localContext.
				String type = item.lastMsg != null?item.lastMsg.type:"";
				if(type.equals("text") || type.equals("tip") || type.equals("remind")){
					// Only text, tip and remind messages get the highlighted preview. Other types
					// keep whatever localContext they had.
					item.localContext = buildHighlightedText(item.lastMsg != null?item.lastMsg.context:"");
				}
				// The split is done per page. Example: a page of A, B(top), C shows as B, A, C. An
				// appended page's top groups come after the earlier page's other groups.
				if (item.top) {
					topGroups.add(item);
				} else {
					commonGroups.add(item);
				}
			}
			if (!topGroups.isEmpty()) {
				displayList.addAll(topGroups);
			}
			if (!commonGroups.isEmpty()) {
				displayList.addAll(commonGroups);
			}
		// allList gets the same order as displayList so filterList keeps the top-first order.
		allList.addAll(topGroups);
		allList.addAll(commonGroups);
		adapter.setData(displayList);
		adapter.notifyDataSetChanged();
		fillLocalAvatars(displayList);
	}

    /**
     * Reads the local group cache 2000 ms later on a background thread. Setting dataState to 1
     * makes applyListData rebuild rather than append. The timer and the executor end once the
     * read has run.
     */
    public final void loadLocalData() {
        // The 2000 ms delay lets close-together changes settle before the cache is read. The timer
        // cancels itself on its first run, and the executor is shut down after its single task is
        // queued, so neither outlives one read.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserBean user = AppHelper.getCurrentUser();
                        try {
                            // The database read happens off the main thread. Only applyListData is
                            // posted to the main looper because it touches the adapter.
                            List<VPMsgHomeListModel> groups = ChatGroupDao.getInstance(activity).getGroupList(user.userId);
                            dataState = 1;
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(()->{
								applyListData(groups);
							});
                        } catch (Exception ex) {
                            // If the cache read throws, the list falls back to a normal refresh.
                            refreshData();
                        }

                    }
                });
                executorService.shutdown();
            }
        }, 2000);

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // position is read against displayList, so a filtered list opens the group the user
        // actually tapped.
        VPMsgHomeListModel item = displayList.get(position);
        UserBean user = AppHelper.getCurrentUser();
        // Groups of type "money" open the Flutter salary page with the user's login data,
        // including the "TempPD" value saved under "login". Every other type opens the Flutter
        // chat page with the group and server URLs.
        if (item.groupType.equals("money")) {
            SharedPreferences sp = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
            Map<String, Object> params = new HashMap<>();
            params.put("token", user.access_token);
            params.put("tokenType", user.token_type);
            params.put("uid", user.userId);
            params.put("username", user.fullName);
            params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
            params.put("password", sp.getString("TempPD", ""));
            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                    .pageName("kSalaryPage").arguments(params).build();
            FlutterBoost.instance().open(request);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("token", user.access_token);
            params.put("tokenType", user.token_type);
            params.put("username", item.groupName);
            params.put("nickname", item.groupNickName);
            params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
            params.put("groupId", item.groupId);
            params.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
            params.put("globalH5Url", ServerConfig.getInstance().oaAppUrl);
            params.put("currentUid", user.userId);
            params.put("currentCompanyId", user.group);
            params.put("groupType", item.groupType);
            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                    .pageName("kChatPage").arguments(params).build();
            FlutterBoost.instance().open(request);
		}
        // Marks the opened group as the current chat for MQTT and clears its local unread count,
        // whichever page was opened.
        MqttManager.getInstance(activity).setCurrentGroupId(item.groupId);
        ChatGroupDao.getInstance(activity).clearUnreadCount(user.userId, item.groupId);
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        VPMsgHomeListModel item = displayList.get(position);
        showItemMenu(position, item);
        // Returning true consumes the long press, so a normal click does not also fire.
        return true;
    }

    public final void showItemMenu(int position, VPMsgHomeListModel item) {
        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("选项");

        // 动态设置“置顶”或“取消置顶”
        String topOption = item.top ? "取消置顶" : "置顶";
        // The order here is what onItemOptionSelected's indexes rely on: 0 toggles top and 1 marks
        // as read.
        String[] options = {topOption, "标为已读"};

        // 设置列表和点击事件
        builder.setItems(options, (dialog, which) -> onItemOptionSelected(item, dialog, which));

        // 显示对话框
        builder.show();
    }


    private void onItemOptionSelected(VPMsgHomeListModel item, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // The flag sent is the opposite of the item's current top state, so the same entry
                // pins or unpins.
                setGroupTop(item.groupId, !item.top);
                break;
            case 1:
                markAsRead(item.groupId);
                break;
            default:
                break;
        }
    }

    public final void markAsRead(String groupId) {
        HashMap<String, Object> params = new HashMap<>();
        // Both server actions reload the current page through loadData only when they succeed. On
        // failure the list is left unchanged.
        httpHelper.post("im/msgRecordDetail/readMsg/" + groupId, params, new ApiCallback(activity, false) {
            @Override
            public void onResult(ResultBean res) {
                if (res.success) {
                    loadData();
                }
            }
        });
    }

    public final void setGroupTop(String groupId, boolean top) {
        HashMap<String, Object> params = new HashMap<>();
        // The boolean is put in the path as the text "true" or "false".
        httpHelper.post("im/groupDetail/top/"+ groupId+"/" + top, params, new ApiCallback(activity, false) {
            @Override
            public void onResult(ResultBean res) {
                if (res.success) {
                    loadData();
                }
            }
        });
    }

    /**
     * 上传文件
     */
    @Override
    public void uploadFile(String filePath) throws UnsupportedEncodingException {
        File file = new File(filePath);
        String pendingPath = pendingFilePath;
        BytesEncoder.encode(pendingPath.getBytes());
        String strpath = "oa/sysFile/file/update/";
        // The upload URL is the gateway URL, then the update path, then pendingFilePath after it
        // is encoded with BytesEncoder and URL-encoded as UTF-8.
        String url = (ServerConfig.getInstance().gatewayUrl + strpath) + URLEncoder.encode(BytesEncoder.encode(pendingPath.getBytes()), "utf-8");

        RequestParams requestParams = new RequestParams(url);
        requestParams.setHeader("Content-Type", "application/x-www-form-urlencoded");

        //创建文件
        requestParams.addBodyParameter("file", file);
        // The local file is sent as the multipart body field "file".
        requestParams.setMultipart(true);

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Upload errors are only printed, and success leaves no change in the list.
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

}
