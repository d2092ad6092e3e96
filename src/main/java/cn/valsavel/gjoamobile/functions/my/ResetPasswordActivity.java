/*
 * Lets the user change their password: submit checks the three fields in order, encrypts the old
 * and new passwords with PasswordCipher and posts them. On success it broadcasts "log_out_action"
 * so a receiver elsewhere can end the session.
 */
package cn.valsavel.gjoamobile.functions.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;

import com.blankj.utilcode.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import network.ApiCallback;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import app.util.PasswordCipher;

@ContentView(R.layout.activity_reset_password)
public class ResetPasswordActivity extends GJBaseActivity {

    @ViewInject(R.id.old_password_et)
    private EditText old_password_et;

    @ViewInject(R.id.new_password_et)
    private EditText new_password_et;

    @ViewInject(R.id.new_password_confirm_et)
    private EditText new_password_confirm_et;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Event(R.id.btn_submit)
    private void submit(View view) {
        // The keyboard is hidden before any toast so the message is not covered.
        hideKeyboard();

        // 旧密码
        String oldPassword = old_password_et.getText().toString().trim();
        // Each empty field stops the submit and shows that field's own hint as the message; input
        // is trimmed, so spaces alone count as empty.
        if (StringUtils.isEmpty(oldPassword)) {
            showSuccessToast(old_password_et.getHint().toString());
            return;
        }

        // 新密码
        String newPassword = new_password_et.getText().toString().trim();
        if (StringUtils.isEmpty(newPassword)) {
            showSuccessToast(new_password_et.getHint().toString());
            return;
        }

        // 确认新密码
        String newPasswordConfirm = new_password_confirm_et.getText().toString().trim();
        if (StringUtils.isEmpty(newPasswordConfirm)) {
            showSuccessToast(new_password_confirm_et.getHint().toString());
            return;
        }

        // 新密码两次输入不一致
        if (!newPassword.equals(newPasswordConfirm)) {
            showSuccessToast("新密码两次输入不一致，请重新输入");
            return;
        }

        /**
         * 请求接口，执行修改
         */
        Map<String, Object> param = new HashMap<>();
        // Both passwords are sent only in encrypted form; the confirmation copy is used only for
        // the local check.
        param.put("oldPassword", PasswordCipher.encrypt(oldPassword));
        param.put("newPassword", PasswordCipher.encrypt(newPassword));
        activityHelper.post("voucher/s/user/updatePassword", param, new ApiCallback(context, true) {
            @Override
            public void onResult(ResultBean result) {
                if (result.success) {
                    showWarningToast("修改成功，请重新登录");

                    // The "type" extra marks this logout as coming from a broadcast; the app's
                    // receiver for "log_out_action" handles it.
                    Intent intent = new Intent("log_out_action");
                    intent.putExtra("type", "broadcast_log_out");
                    context.sendBroadcast(intent);
                } else {
                    showSuccessToast(result.msg);
                }
            }
        });
    }

    public final void hideKeyboard() {
        ScrollView scrollView = findViewById(R.id.activity_view);
        // 隐藏键盘
        scrollView.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
    }
}
