/*
 * Shows a short-lived popup for an incoming chat message at the top of the current activity, and
 * opens the matching chat when the popup is tapped. show filters each call through the enabled
 * flag and a one-second throttle, dismisses any popups still tracked, and hands off to postShow,
 * which moves to the main thread. showPopup builds the view with buildView, shows the dialog, may
 * play an alert sound, and starts a Timer that removes and dismisses the popup after three
 * seconds. A tap goes through onItemClick to openChat, which opens a Flutter page chosen by group
 * type, then marks the group as current and clears its unread count.
 */
package app.message.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.config.ServerConfig;
import app.util.AppHelper;
import app.util.AudioPlayer;
import app.util.DateUtils;

import chat.storage.ChatGroupDao;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.flutter.BaseFlutterBoostActivity;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;
import cn.valsavel.utils.util.model.UserBean;

import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

/**
 * Used through getInstance as one shared instance, so the enabled flag, the tracked dialogs and
 * the sound player are common to every caller.
 */
public class MessagePopup {


    /**
     * Created lazily by getInstance; it is public and non-final, so other code can also replace
     * it.
     */
    public static MessagePopup instance;
    /**
     * When false, show returns at once; popups already on screen stay until their own timers close
     * them.
     */
    public boolean enabled = true;
    // 入库线程、主线程和关闭计时线程都会改动它，所以用同步列表
    public List<AlertDialog> dialogs;

    /**
     * One player shared by all popups, so a new popup first pauses whatever the previous popup is
     * still playing.
     */
    public AudioPlayer alertSound = new AudioPlayer();

    /**
     * Synchronized on the class, so two threads calling it at the same moment still get the same
     * instance.
     */
    public static synchronized MessagePopup getInstance() {
        if (instance == null) {
            instance = new MessagePopup();
        }
        return instance;
    }

    /**
     * Wall-clock milliseconds of the last call that passed the throttle in show; it is zero until
     * then.
     */
    public long lastShowTime;

    /**
     * The context argument is not read here; the activity comes from getTopActivity. The checks
     * run in this order: the enabled flag, the throttle, clearing old popups, then the need for a
     * live activity.
     */
    public void show(VPMsgHomeListModel model, Context context) {

        if (!enabled) {
            return;
        }

        // Created on the first call; showPopup adds to this list, so it has to exist before
        // postShow runs.
        if (dialogs == null) {
            dialogs = Collections.synchronizedList(new ArrayList<>());
        }

        // Calls within 1000 ms of the last accepted call are dropped. For example, if a call is
        // accepted at t=5000, a call at t=5800 returns and a call at t=6000 goes on. The timestamp
        // is set before the activity check, so a call that ends for lack of an activity still
        // starts a new window.
        if (System.currentTimeMillis() - lastShowTime < 1000) {
            return;
        }
        lastShowTime = System.currentTimeMillis();
        //已有消息弹窗 直接关闭 等待新的
        if (dialogs.size() > 0) {
            // The loop runs over a copy, so removing entries from dialogs inside it, or timer
            // threads removing them at the same time, cannot disturb the iteration.
            ArrayList<AlertDialog> list = new ArrayList<>();
            list.addAll(dialogs);
            for (AlertDialog dialog : list) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Removed even when already dismissed, so entries whose timers have not fired yet
                // are also dropped here.
                dialogs.remove(dialog);
            }
        }

        // Checked only to avoid posting; showPopup looks the activity up again on the main thread,
        // where the top activity may have changed.
        Activity activity = getTopActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        postShow(model);
    }

    /**
     * Building views and showing a dialog need the UI thread, so the work is posted to the main
     * looper; the call returns before the popup appears.
     */
    public final void postShow(VPMsgHomeListModel model) {
        new Handler(Looper.getMainLooper()).post(() -> showPopup(model));
    }

    /**
     * Any exception while building, showing or scheduling is caught by the outer try and printed,
     * so a failed popup never reaches the caller.
     */
    private void showPopup(VPMsgHomeListModel model) {
        try {
            Activity activity = getTopActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(buildView(activity, model));
            AlertDialog dialog = builder.create();
            // Tracked as soon as it is created, so a later show call can find it and dismiss it.
            dialogs.add(dialog);
            Window window = dialog.getWindow();

            if (window != null) {
                // Pins the popup to the top edge with a transparent background, so only the
                // inflated layout is visible, and stops the activity behind it from being dimmed.
                window.setGravity(Gravity.TOP);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // 清除除最低位以外的全部窗口标志
                window.clearFlags(-2);
            }

            //拦截弹窗 不在当前Activity显示
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                dialog.show();
            } catch (Exception e) {
                e.getLocalizedMessage();
                // 弹窗没有显示出来，不再响铃，也不安排关闭
                return;
            }
            // Pausing first lets the next check see a stopped player, so a sound left over from
            // the previous popup is cut off and this popup's sound starts fresh.
            if (alertSound != null && alertSound.isPlaying()) {
                alertSound.pause();
            }
            if (alertSound != null && !alertSound.isPlaying()) {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                int silentModeStatus = audioManager.getRingerMode(); //0-静音 1-震动 2-声音
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The sound plays only in normal ringer mode with a music-stream volume above
                // zero; in silent or vibrate mode, or at volume 0, the popup shows without sound.
                if (silentModeStatus == AudioManager.RINGER_MODE_NORMAL && currentVolume > 0) {
                    alertSound.play(activity, R.raw.push_alert);
                }
            }
            // Each popup gets its own Timer thread. The 3000 ms delay sets the popup's lifetime,
            // unless a newer show call dismisses it sooner.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 只执行一次，执行后结束计时线程
                    timer.cancel();
                    try {
                        // Removed from dialogs before the activity check, so the entry is dropped
                        // even when the activity is finishing and dismiss is skipped.
                        dialogs.remove(dialog);
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the top activity when it is a BaseFlutterBoostActivity; otherwise it falls back to
     * findBaseActivity, whose result show and showPopup both check for null.
     */
    public Activity getTopActivity() {
        Activity activity = MyApplication.getApplicationInstance().getTopActivity();
        if (activity instanceof BaseFlutterBoostActivity) {
            return activity;
        }
        return MyApplication.getApplicationInstance().findBaseActivity();
    }

    @NonNull
    public final View buildView(Context context, VPMsgHomeListModel model) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_view, null);

        String name;
        // The group nickname is used when it is non-empty; otherwise the group name is used.
        if (StringUtils.isEmpty(model.groupNickName)) {
            name = model.groupName;
        } else {
            name = model.groupNickName;
        }

        TextView name_text = view.findViewById(R.id.name0);
        TextView init_name = view.findViewById(R.id.init_name);

        View voice_img = view.findViewById(R.id.voice_img_0);
        voice_img.setVisibility(View.GONE);

        view.setOnClickListener(v -> onItemClick(model, context, v));
        name_text.setText(name);

        String avatarTitle;
        // The text avatar shows the last two characters of the name. For example, a five-character
        // name keeps its fourth and fifth characters; a name of two characters or fewer is shown
        // whole.
        if (name != null && name.length() > 2) {
            avatarTitle = name.substring(name.length() - 2);
        } else {
            avatarTitle = name;
        }
        init_name.setText(avatarTitle);

        //头像设置
        RoundedImageView headImg = view.findViewById(R.id.iv_avatar1);
        String path = "";
        // The model's own image comes first. The local user header is a fallback only for group
        // type "0". With no path, the image view is hidden and the text avatar is shown instead.
        if (model.headImg != null && model.headImg.length() > 0) {
            path = model.headImg;
        } else if ("0".equals(model.groupType)) {
            if (model.localUserHeader != null && model.localUserHeader.length() > 0) {
                path = model.localUserHeader;
            }
        }
        if (path != null && path.length() > 0) {
            headImg.setVisibility(View.VISIBLE);
            init_name.setVisibility(View.GONE);
            // The path is appended to the gateway's file endpoint; Glide shows the default avatar
            // when the load fails.
            String url = ServerConfig.getInstance().gatewayUrl + "file-manager/file/simple/" + path;
            Glide.with(context).load(url)
                    .apply(new RequestOptions().fitCenter())
                    .error(R.mipmap.default_avatar)
                    .into(headImg);
        } else {
            headImg.setVisibility(View.GONE);
            init_name.setVisibility(View.VISIBLE);

        }
        TextView time_text = view.findViewById(R.id.time);
        // The time comes from lastMsgTime when it is positive, then from the translation's numeric
        // time when that is positive, and otherwise from the preformatted string as it stands.
        if (model.lastMsgTime > 0) {
            time_text.setText(DateUtils.formatSmartTime(model.lastMsgTime));
        } else if (model.lastMsg != null && model.lastMsg.translation != null && model.lastMsg.translation.lastMsgTimeStr > 0) {
            time_text.setText(DateUtils.formatSmartTime(model.lastMsg.translation.lastMsgTimeStr));
        } else {
            time_text.setText(model.lastMsgTimeStr);
        }
        // When lastMsg is null, content and type become empty strings, so the type comparisons
        // below run without a null check.
        String content = model.lastMsg != null ? model.lastMsg.context : "";
        String type = model.lastMsg != null ? model.lastMsg.type : "";
        boolean isSendMe = model.lastMsg != null && model.lastMsg.meSend;
        String sourceUserStr = model.lastMsg != null && model.lastMsg.translation != null ? model.lastMsg.translation.sourceUserStr : "";

        String namePrefix = "";
        // Messages sent by the current user get no sender prefix; other messages get the
        // translation's sender text when it is non-empty.
        if (isSendMe) {
            namePrefix = "";
        } else if (sourceUserStr.length() > 0) {
            namePrefix = sourceUserStr + "";
        }
        TextView textView = view.findViewById(R.id.content);
        // Only text, remind and empty-type messages go through highlightRemind. Flow messages show
        // the message title, and the remaining types get fixed text.
        if (type.equals("file")) {
            textView.setText(namePrefix + "");
        } else if (type.equals("audio")) {
            textView.setText(namePrefix + "");
        } else if (type.equals("flow")) {
            textView.setText("" + model.lastMsg.title);
        } else if (type.equals("")) {
            textView.setText(highlightRemind(content));
        } else if (type.equals("text") || type.equals("") || type.equals("remind")) {
            textView.setText(highlightRemind(namePrefix + content));
        } else if (type.equals("forward-merge")) {
            textView.setText(namePrefix + "");
        } else {
            textView.setText("");
        }
        return view;
    }


    /**
     * Removes each <remind>…</remind> tag pair and colors the text between the tags. The
     * non-greedy pattern matches adjacent pairs separately. Matching runs on the original string
     * while ssb gets shorter, so offset (17 characters per pair already removed) maps match
     * positions into ssb. Example: in "a<remind>b</remind>c" the match spans 1..19 and the color
     * span covers 9..19; removing 10..19 and then 1..9 leaves "abc" with "b" colored, and a second
     * match would be shifted left by 17.
     */
    public final SpannableStringBuilder highlightRemind(String content) {

        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        // 匹配所有 <remind>...</remind>
        Matcher m = Pattern.compile("<remind>(.*?)</remind>").matcher(content);
        int offset = 0;
        while (m.find()) {
            int s = m.start() - offset, e = m.end() - offset;
            ssb.setSpan(new ForegroundColorSpan(0xFF054EC0),
                    s + "<remind>".length(), e,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The closing tag is removed first, so s, which lies before it, still points at the
            // opening tag for the next replace.
            ssb.replace(e - "</remind>".length(), e, "");
            ssb.replace(s, s + "<remind>".length(), "");
            offset += "<remind>".length() + "</remind>".length();
        }
        return ssb;
    }


    /**
     * The clicked view is not used; a tap goes straight to openChat.
     */
    private void onItemClick(VPMsgHomeListModel model, Context mContext, View view) {
        openChat(model, mContext);
    }

    /**
     * Group type "money" opens the salary page with the current user's session values; any other
     * type opens the chat page with group and user details. On both paths the group is then set as
     * current and its unread count is cleared for the current user, in that order.
     */
    public final void openChat(VPMsgHomeListModel model, Context mContext) {

        UserBean user = AppHelper.getCurrentUser();

        if (model.groupType.equals("money")) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
            Map<String, Object> params = new HashMap<>();

            params.put("token", user.access_token);
            params.put("tokenType", user.token_type);
            params.put("uid", user.userId);
            params.put("username", user.fullName);
            params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
            params.put("password", sharedPreferences.getString("TempPD", ""));

            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                    .pageName("kSalaryPage")
                    .arguments(params)
                    .build();
            FlutterBoost.instance().open(request);
        } else {

            Map<String, Object> params = new HashMap<>();

            params.put("token", user.access_token);
            params.put("tokenType", user.token_type);
            params.put("username", model.groupName);
            params.put("nickname", model.groupNickName);
            params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
            params.put("groupId", model.groupId);
            params.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
            params.put("", ServerConfig.getInstance().oaAppUrl);
            params.put("currentUid", user.userId);
            params.put("currentCompanyId", user.group);
            params.put("groupType", model.groupType);

            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                    .pageName("kChatPage")
                    .arguments(params)
                    .build();
            FlutterBoost.instance().open(request);
        }
        MqttManager.getInstance(mContext).setCurrentGroupId(model.groupId);
        ChatGroupDao.getInstance(mContext).clearUnreadCount(user.userId, model.groupId);
    }


}
