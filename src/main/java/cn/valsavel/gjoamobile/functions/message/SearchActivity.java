/*
 * Searches two sources for the same text and shows both results in one MsgHomeAdapter. The first
 * source is the company user list, fetched once from the server in onCreate and filtered in memory
 * by full name. The second is locally stored chat messages, grouped by group id with each group's
 * home-list entry attached. A search starts from the search view's callback or from the search
 * button, and it hides the keyboard first. If it runs before loadUsers has answered, userList is
 * still null and only message results appear.
 */
package cn.valsavel.gjoamobile.functions.message;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.message.MsgHomeAdapter;
import network.ApiCallback;
import app.util.AppHelper;
import listener.SearchCallback;
import listener.TitleClickListener;

import chat.storage.ChatGroupDao;
import chat.storage.ChatMessageDao;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.db.model.ChatMessage;
import cn.valsavel.gjoamobile.functions.message.model.CompanyUserInfoEntity;
import cn.valsavel.gjoamobile.functions.message.model.CompanyUserInfoUserInfoUser;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;
import cn.valsavel.utils.view.GJTitleView;
import cn.valsavel.utils.view.LESearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends GJBaseActivity {
    public LESearchView searchView;
    /**
     * Null until loadUsers succeeds. A failed request leaves it null, so the user results stay
     * empty for the whole visit.
     */
    public List<CompanyUserInfoEntity> userList;

    public final void search(String text) {
        hideKeyboard();
        List<CompanyUserInfoEntity> result = new ArrayList<>();
        if (userList != null) {
            for (CompanyUserInfoEntity userInfoEntity : userList) {
                // Entries without a user or full name are skipped instead of failing the match.
                if (userInfoEntity.userInfo == null || userInfoEntity.userInfo.user == null || userInfoEntity.userInfo.user.fullName == null) {
                    continue;
                }
                CompanyUserInfoUserInfoUser userInfoUser = userInfoEntity.userInfo.user;
                // A plain, case-sensitive substring test. An empty text matches every user that
                // has a full name.
                if (userInfoUser.fullName.contains(text)) {
                    result.add(userInfoEntity);
                }
            }
        }
        adapter.setUsers(result);

        Map<String, List<ChatMessage>> groupSearchResult = new HashMap<>();
        Map<String, VPMsgHomeListModel> groupHomeModels = new HashMap<>();

        // Without a current user no messages are searched, and the message section is set to an
        // empty list.
        UserBean user = AppHelper.getCurrentUser();
        if (user != null) {
            List<ChatMessage> messageList = ChatMessageDao.getInstance(this).searchMessages(text);
            for (ChatMessage message : messageList) {
                List<ChatMessage> messages;
                // Groups the matches by groupId. Example: three hits, two in group A and one in B,
                // give A a two-message list and B a one-message list.
                if (groupSearchResult.containsKey(message.groupId)) {
                    messages = groupSearchResult.get(message.groupId);
                } else {
                    messages = new ArrayList<>();
                }
                messages.add(message);
                groupSearchResult.put(message.groupId, messages);
                // Each group's home-list model is fetched only once per search. A group whose
                // model has no group id is left out of the results, although its messages are
                // still collected.
                if (!groupHomeModels.containsKey(message.groupId)) {
                    VPMsgHomeListModel model = ChatGroupDao.getInstance(this).getHomeListModel(user.userId, message.groupId);
                    if (model.groupId != null && model.groupId.length() > 0) {
                        groupHomeModels.put(message.groupId, model);
                    }
                }
            }
        }

        // The order follows HashMap iteration, so the group order is not tied to message time or
        // to database order.
        List<VPMsgHomeListModel> homeModelList = new ArrayList<>();
        for (VPMsgHomeListModel model : groupHomeModels.values()) {
            if (groupSearchResult.containsKey(model.groupId)) {
                // The matched messages are stored on the model as searchResult, the field that
                // SearchResultActivity reads to list them.
                model.searchResult = groupSearchResult.get(model.groupId);
            }
            homeModelList.add(model);
        }
        adapter.setMessages(homeModelList);

        adapter.notifyDataSetChanged();
    }

    public final void initViews() {
        GJTitleView titleView = findViewById(R.id.title_view);
        titleView.setmCallBack(new TitleClickListener() {
            @Override
            public void onRightClick() {
                // The right title button calls the inherited onRefresh, and back leaves through
                // handleBack.
                onRefresh();
            }

            @Override
            public void onBackClick() {
                handleBack();
            }
        });

        recyclerView = findViewById(R.id.list_lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new MsgHomeAdapter(context);
        recyclerView.setAdapter(adapter);


        searchView = findViewById(R.id.search_view);
        Button searchButton = findViewById(R.id.search_button);
        searchView.setSearchCallBack(new SearchCallback() {
            @Override
            public void onFocusChange(boolean hasText) {
                // The search button is visible only while the callback reports text in the box.
                if (hasText) {
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    searchButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSearch(String searchText) {
                SearchActivity.this.search(searchText);
            }
        });
        // Reads the text straight from the view's edit box, so tapping the button and submitting
        // through the callback run the same search.
        searchButton.setOnClickListener(this::onSearchClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_search);
        initViews();
        loadUsers();
    }

    public final void loadUsers() {
        HashMap<String, Object> params = new HashMap<>();
        activityHelper.get("voucher/s/company/userList", params, new ApiCallback(context, false) {
            @Override
            public void onResult(ResultBean resultBean) {
                if (resultBean.success) {
                    String jsonString = com.alibaba.fastjson.JSON.toJSONString(resultBean.data);
                    // Parsed through a JSON round trip into CompanyUserInfoEntity. The list is
                    // kept for all later searches without being reloaded.
                    userList = com.alibaba.fastjson.JSON.parseArray(jsonString, CompanyUserInfoEntity.class);
                }
            }
        });
    }

    public RecyclerView recyclerView;
    public MsgHomeAdapter adapter;


    // 隐藏键盘
    public final void hideKeyboard() {
        // Focus is cleared first, and then the soft input is hidden using the search view's window
        // token.
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    private void onSearchClick(View view) {
        String searchText = searchView.editText.getText().toString();
        search(searchText);
    }

}
