/*
 * Builds the content of a privacy prompt dialog: a text whose two bracketed titles are tappable
 * blue links to a local web page, plus exit and agree buttons. The caller builds an AlertDialog
 * around this view and passes it in through setPopDialog, so that agreeing can close it. Agreeing
 * stores a flag in SharedPreferences and then runs the optional agree listener; exiting asks the
 * application to quit.
 */
package cn.valsavel.utils.view.protocolview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;

public class LEProtocolPopView extends LinearLayout implements View.OnClickListener {

    public TextView protocolText;
    public TextView exitButton;
    public TextView agreeButton;

    public Context context;
    public AlertDialog popDialog;

    public View.OnClickListener agreeClickListener;

    public LEProtocolPopView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.loan_protocol_pop_layout, this);
        protocolText = findViewById(R.id.protocol);
        exitButton = findViewById(R.id.exit);
        agreeButton = findViewById(R.id.agree);
        exitButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        // The span offsets are character indices: 4 to 10 covers 《服务协议》 and 11 to 17 covers
        // 《隐私政策》, so any edit to this text means shifting them.
        SpannableString spanText = new SpannableString("您可阅读《服务协议》和《隐私政策》了解详细信息。如您同意，请点击“同意”开始接受我们的服务。");
        spanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openProtocolPage(0);
            }
        },4,10,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(Color.BLUE),4,10,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openProtocolPage(1);
            }
        },11,17,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(Color.BLUE),11,17,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        protocolText.setText(spanText);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The type argument changes neither the page nor the title, so both links open the same asset
     * page.
     */
    public final void openProtocolPage(int type) {
        Intent protocolPage = new Intent(context, BaseWebActivity.class);
        protocolPage.putExtra("url","file:///android_asset/protocol.html");
        protocolPage.putExtra("title","隐私政策和服务协议");
        context.startActivity(protocolPage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                MyApplication.getApplicationInstance().exitApp();
                break;
            case R.id.agree:
                // The flag is saved before the dialog is dismissed and the listener is notified,
                // so it is recorded whatever the listener does.
                SharedPreferences sp = context.getSharedPreferences("protocolPop", Activity.MODE_PRIVATE);
                sp.edit().putInt("protocolPop", 1).apply();
                // The dialog stays open if setPopDialog was never called.
                if (popDialog != null) {
                    popDialog.dismiss();
                }
                if (agreeClickListener != null) {
                    agreeClickListener.onClick(v);
                }
                break;
        }
    }

    /**
     * This listener runs after the flag is saved and the dialog dismissed, and it receives the
     * agree button as its view.
     */
    public void setAgreeClickListener(OnClickListener agreeClickListener) {
        this.agreeClickListener = agreeClickListener;
    }

    public void setPopDialog(AlertDialog popDialog) {
        this.popDialog = popDialog;
    }
}
