/*
 * Content view of an invite-count dialog: the constructor inflates layout_invite_count_alert,
 * shows the count and wires the cancel and confirm buttons. The caller must pass the hosting
 * AlertDialog through setDialog before any click, since both handlers dismiss it. Either button
 * marks the invite as handled on the ActivityMonitor singleton; confirm also opens the
 * kCompanyInvite Flutter page through FlutterBoost with the current user's token and the server
 * URLs.
 */
package cn.valsavel.gjoamobile.functions.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.utils.util.model.UserBean;

import app.util.AppHelper;

import java.util.HashMap;
import java.util.Map;

import app.config.ServerConfig;

import monitor.ActivityMonitor;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

/**
 * 提示框
 *
 */
public class InviteCountAlertView extends LinearLayout {

    /**
     * Kept for the ActivityMonitor lookups made by both click handlers.
     */
    public Context context;
    public AlertDialog dialog;

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public TextView countText;
    public Button cancelButton;
    public Button confirmButton;


    /**
     * inviteCount is only displayed; invite is captured by the confirm listener and later becomes
     * the autoLogin argument.
     */
    public InviteCountAlertView(Context context, int inviteCount, boolean invite) {
        super(context);
        this.context = context;

        inflate(context, R.layout.layout_invite_count_alert, this);

        countText = findViewById(R.id.count_text);
        // Concatenation turns the int into text; passing the int straight to setText would make
        // Android read it as a string resource id.
        countText.setText(inviteCount + "");
        cancelButton = findViewById(R.id.cancel_btn);
        confirmButton = findViewById(R.id.confirm_btn);
        cancelButton.setOnClickListener(view -> onCancel(view));
        confirmButton.setOnClickListener(view -> onConfirm(invite, view));
    }

    /**
     * Cancel flags the invite handled and then dismisses; confirm does both in the opposite order,
     * so either path leaves the flag set.
     */
    private void onCancel(View view) {
        ActivityMonitor.getInstance(context).inviteHandled = true;

        dialog.dismiss();
    }

    private void onConfirm(boolean invite, View view) {
        dialog.dismiss();

        ActivityMonitor.getInstance(context).inviteHandled = true;

        //邀请码转跳

        UserBean currentUser = AppHelper.getCurrentUser();

        // Arguments for the Flutter page: the current user's access token and token type, the
        // gateway and image server URLs from ServerConfig, and autoLogin.
        Map<String, Object> param = new HashMap();

        param.put("token", currentUser.access_token);
        param.put("tokenType", currentUser.token_type);
        param.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
        param.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
        // "1" when the view was built with invite true, otherwise "0".
        param.put("autoLogin", invite ? "1" : "0");

        FlutterBoostRouteOptions actionRequest = new FlutterBoostRouteOptions.Builder()
                .pageName("kCompanyInvite")
                .arguments(param)
                .build();
        FlutterBoost.instance().open(actionRequest);
    }
}
