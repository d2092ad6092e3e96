/*
 * Content view for an alert. The constructor inflates the layout, sets title and message, and
 * wires the cancel and confirm buttons to onButton. The dialog that shows this view must be passed
 * to setDialog so that a button press dismisses it before running the callback.
 */
package cn.valsavel.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.ActionCallback;
import cn.valsavel.gjoamobile.R;

/**
 * 提示框：标题、内容、取消与确定；没有取消回调时只显示确定
 */
public class SyjAlertView extends LinearLayout {

    public AlertDialog dialog;

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public SyjAlertView(Context context, String title, String message, ActionCallback confirmCallback, ActionCallback cancelCallback) {
        super(context);
        inflate(context, R.layout.layout_syj_alert, this);

        TextView titleText = findViewById(R.id.syj_title);
        titleText.setText(title);
        // A null title hides the title row.
        titleText.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.syj_message)).setText(message);
        Button cancelButton = findViewById(R.id.syj_cancel);
        // With no cancel callback the cancel button is hidden, so only confirm shows.
        cancelButton.setVisibility(cancelCallback == null ? View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(view -> onButton(cancelCallback));
        findViewById(R.id.syj_confirm).setOnClickListener(view -> onButton(confirmCallback));
    }

    /**
     * Dismisses first, then calls back. A null callback, such as a null confirmCallback, just
     * closes the dialog.
     */
    private void onButton(ActionCallback callback) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.onAction();
        }
    }
}
