/*
 * Shows the matching messages of one chat group, received as a JSON VPMsgHomeListModel in the
 * "data" extra. initViews puts that model into the adapter at once and hands its message list to a
 * background thread. buildHistory decodes each message into a ChatHistory, adds the sender's
 * display name and avatar, and posts the finished list back to the main thread. Sender details are
 * looked up once per uid and reused for that sender's later messages.
 */
package cn.valsavel.gjoamobile.functions.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.message.SearchResultAdapter;
import listener.TitleClickListener;

import chat.storage.ChatUserDao;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.db.model.ChatHistory;
import cn.valsavel.gjoamobile.functions.db.model.ChatMessage;
import cn.valsavel.gjoamobile.functions.db.model.ChatUserModel;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.view.GJTitleView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultActivity extends GJBaseActivity {

    public RecyclerView recyclerView;
    public SearchResultAdapter adapter;

    private void updateAdapter(List<ChatHistory> histories) {
        adapter.setHistories(histories);
        adapter.notifyDataSetChanged();
    }

    private void buildHistory(VPMsgHomeListModel model) {
        Map<String, ChatHistory> historyMap = new HashMap<>();
        List<ChatHistory> resultList = new ArrayList<>();
        // Results keep the order of model.searchResult. Each message body is itself JSON, decoded
        // into a ChatHistory.
        for (ChatMessage chatMessage : model.searchResult) {
            String uid = chatMessage.uid;
            Gson gson = new Gson();
            ChatHistory history = gson.fromJson(chatMessage.message, ChatHistory.class);
            // The first message from a sender does the database lookup. Later messages copy the
            // name and header from that first entry, so all of one sender's messages show the same
            // name even if their own translation differs.
            if(!historyMap.containsKey(uid)) {
                ChatUserModel userModel = ChatUserDao.getInstance(context).getUserByUid(uid);
                String userNick = getUserName(userModel);
                // When the stored user yields no name, the name carried inside the message is used
                // instead. If that is missing too, the name stays empty.
                if (userNick.isEmpty() && history.translation != null && history.translation.sourceUserStr != null) {
                    userNick = history.translation.sourceUserStr;
                }

                // Stays empty when the user record has no avatar path.
                String userHeader = "";
                if (userModel.translation != null && userModel.translation.userIdStr != null &&
                        userModel.translation.userIdStr.extend != null && userModel.translation.userIdStr.extend.headImg != null) {
                    userHeader = userModel.translation.userIdStr.extend.headImg;
                }

                history.searchUserName = userNick;
                history.searchHeader = userHeader;
                historyMap.put(uid, history);
                resultList.add(history);
            } else {
                ChatHistory chatHistory = historyMap.get(uid);
                history.searchUserName = chatHistory.searchUserName;
                history.searchHeader = chatHistory.searchHeader;
                resultList.add(history);
            }
        }
        // The adapter is changed only on the main looper, because views must not be touched from
        // the worker thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> updateAdapter(resultList));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_search_result);
        initViews();
    }

    /**
     * Tries four sources in order and keeps the first non-empty one: the creator name from the
     * translation, then userNick, the full name, and finally the username. It returns an empty
     * string if all are missing or empty. Example: a user with an empty createUserStr and userNick
     * "nick1" gets "nick1".
     */
    public String getUserName(ChatUserModel chatUser) {
        String userName = "";
        if (chatUser.translation != null && chatUser.translation.userIdStr != null &&
                chatUser.translation.userIdStr.user != null && chatUser.translation.userIdStr.user.translation != null &&
                chatUser.translation.userIdStr.user.translation.createUserStr != null) {
            userName = chatUser.translation.userIdStr.user.translation.createUserStr;
        }
        if (userName.length() == 0 && chatUser.userNick != null) {
            userName = chatUser.userNick;
        }
        if (userName.length() == 0) {
            if (chatUser.translation != null && chatUser.translation.userIdStr != null &&
                    chatUser.translation.userIdStr.user != null && chatUser.translation.userIdStr.user.fullName != null) {
                userName = chatUser.translation.userIdStr.user.fullName;
            }
        }
        if (userName.length() == 0) {
            if (chatUser.translation != null && chatUser.translation.userIdStr != null &&
                    chatUser.translation.userIdStr.user != null && chatUser.translation.userIdStr.user.username != null) {
                userName = chatUser.translation.userIdStr.user.username;
            }
        }
        return userName;
    }

    public final void initViews() {
        GJTitleView titleView = findViewById(R.id.title_view);
        titleView.setmCallBack(new TitleClickListener() {
            @Override
            public void onRightClick() {
                onRefresh();
            }

            @Override
            public void onBackClick() {
                handleBack();
            }
        });

        recyclerView = findViewById(R.id.list_lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SearchResultAdapter(context);
        recyclerView.setAdapter(adapter);

        // The activity must be started with a "data" string extra holding the model JSON. The
        // parsed model becomes the adapter's only home model.
        VPMsgHomeListModel model = com.alibaba.fastjson.JSON.parseObject(getIntent().getExtras().getString("data"), VPMsgHomeListModel.class);
        List<VPMsgHomeListModel> models = new ArrayList<>();
        models.add(model);
        adapter.setHomeModels(models);

        // 查库和组装列表在子线程中执行，结果由 buildHistory 投递回主线程
        Runnable runnable = () -> buildHistory(model);
        Thread thread = new Thread(runnable);
        thread.start();
    }


}
