/*
 * Shows a dialog-style screen after an automatic check-in and closes it on its own after a
 * three-second countdown. onCreate fills the title and content from intent extras, adding the
 * company name to the content, and may play an audio resource. A Timer thread posts message code 1
 * every second to CountdownHandler, which runs on the main thread, lowers the count, relabels the
 * confirm button and closes the screen at zero. onResume starts the countdown and onStop cancels
 * it. The check-tab button closes the dialog and opens the Flutter page "kCheckTab" with the
 * current user's token, ids and server URLs.
 */
package cn.valsavel.gjoamobile.functions.attendance.check;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.utils.util.model.CompanyModel;
import cn.valsavel.utils.util.model.PublicAuthModel;
import cn.valsavel.utils.util.model.UserBean;

import com.google.gson.Gson;

import app.config.ServerConfig;
import app.util.AppHelper;
import app.util.AudioPlayer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

public class AutoCheckDialogActivity extends Activity {
  /**
   * Seconds left before the dialog closes itself; onCreate resets it to 3 and only the handler
   * lowers it.
   */
  public int countdown = 3;
  public Button confirmButton;
  public Timer timer;
  /**
   * The no-argument Handler constructor binds to the looper of the thread that creates the
   * activity, so timer ticks are handled on the thread that may touch views.
   */
  public CountdownHandler handler = new CountdownHandler(this);

  public static class CountdownHandler extends Handler {
    /**
     * A weak reference keeps a queued message from holding a closed activity in memory; once it is
     * cleared, get() returns null and the message is ignored.
     */
    public final WeakReference<AutoCheckDialogActivity> activityRef;

    public CountdownHandler(AutoCheckDialogActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      AutoCheckDialogActivity activity = activityRef.get();
      if (activity != null && msg.what == 1) {
        // Traced from 3: the first tick shows "（2）", the second "（1）", and the third reaches 0 and
        // closes, so the dialog lasts about three seconds after resume.
        activity.countdown--;

        if (activity.countdown > 0) {
          activity.confirmButton.setText("我知道了（" + activity.countdown + "）");
        } else {
          activity.stopCountdown();
          // The default onBackPressed finishes the activity.
          activity.onBackPressed();
        }
      }
    }
  }

  /**
   * The timer is stopped first so no later tick runs against a closing screen.
   */
  private void onKnownClick(View view) {
    this.stopCountdown();
    this.onBackPressed();
  }

  /*
   * 跳转打卡Tab
   * */
  private void onCheckTabClick(View view) {
    this.stopCountdown();
    this.onBackPressed();
    UserBean user = AppHelper.getCurrentUser();
    Map extras = new HashMap();
    extras.put("token", user.access_token);
    extras.put("tokenType", user.token_type);
    extras.put("uid", user.userId);
    extras.put("username", user.fullName);
    // The index argument is passed as the string "1", not an int.
    extras.put("index", "1");
    extras.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
    extras.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
    extras.put("company", this.getCompanyName());
    FlutterBoostRouteOptions actionRequest = new FlutterBoostRouteOptions.Builder().pageName("kCheckTab").arguments(extras).build();
    FlutterBoost.instance().open(actionRequest);
  }

  /**
   * Parses the user's currentAuths JSON into PublicAuthModel and returns the trimmed objectName of
   * the first company whose objectId equals the user's group. It returns "--" when the auths
   * string is null or empty, the group is null, the company list is empty or no id matches.
   */
  public final String getCompanyName() {
    String authsString = AppHelper.getCurrentUser().currentAuths;
    String group_id = AppHelper.getCurrentUser().group;
    if (authsString != null && !authsString.isEmpty() && group_id != null) {
      Gson gson = new Gson();
      PublicAuthModel auth = gson.fromJson(authsString, PublicAuthModel.class);
      if (auth.company != null && auth.company.size() > 0) {
        for (CompanyModel company : auth.company) {
          if (company.objectId.equals(group_id)) {
            return company.objectName.trim();
          }
        }
      }
    }
    return "--";
  }

  private void onCloseClick(View view) {
    this.stopCountdown();
    this.onBackPressed();
  }

  /**
   * Each call cancels the previous Timer and makes a new one, with the first tick after 1 s and
   * then one every 1 s. countdown is reset only in onCreate, so a resumed dialog continues from
   * the remaining count.
   */
  public final void startCountdown() {
    // Cancelling first keeps two timers from running at once, which would lower the count twice
    // per second.
    this.stopCountdown();
    timer = new Timer();
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        Message message = new Message();
        message.what = 1;
        AutoCheckDialogActivity.this.handler.sendMessage(message);
      }
    };
    if (this.timer != null) this.timer.scheduleAtFixedRate(task, 1000, 1000);
  }

  public final void stopCountdown() {
    if (this.timer != null) this.timer.cancel();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_auto_check_dialog);
    Bundle bundle = this.getIntent().getExtras();

    /*
    * 初始化数据
    * */
    this.countdown = 3;
    // Both extras are optional; without one, the view keeps the text set in the layout.
    if (bundle != null && bundle.containsKey("title")) {
      TextView titleTv = findViewById(R.id.tv_title);
      titleTv.setText(bundle.getString("title"));

    }
    if (bundle != null && bundle.containsKey("content")) {
      TextView contentTv = findViewById(R.id.tv_content);
      // With content "A" and company "B" the text reads "A(B)"; when no company matches it reads
      // "A(--)".
      contentTv.setText(bundle.getString("content") + "(" + this.getCompanyName() + ")");
    }

    /*
    * 播放音频
    * */
    if (bundle != null && bundle.containsKey("rowId")) {
      AudioPlayer player = new AudioPlayer();
      // rowId holds a raw resource id; CheckInManager passes one of two audio resources.
      player.play(this, bundle.getInt("rowId"));
    }


    /*
    * 事件初始化
    * */
    this.confirmButton = findViewById(R.id.btn_know);
    // The label shows the full count before the first tick arrives one second after resume.
    this.confirmButton.setText("我知道了（" + this.countdown + "）");
    this.confirmButton.setOnClickListener(v -> this.onKnownClick(v));

    Button checkTabBtn = findViewById(R.id.btn_check_tab);
    checkTabBtn.setOnClickListener(v -> this.onCheckTabClick(v));

    ImageView closeBtn = findViewById(R.id.btn_close);
    closeBtn.setOnClickListener(v -> this.onCloseClick(v));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each time the screen returns, the countdown continues from its current value rather than
    // from 3.
    this.startCountdown();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Stopping here pauses the count while the dialog is not visible.
    this.stopCountdown();
  }
}
