// Replacement of promptlibrary's prompt dialog (not served by any registry), written from its
// callers: showAlertSheet shows a sheet of buttons whose first one is the cancel button at the
// bottom; getDefaultBuilder gives the settings, of which touchAble (close on a touch outside)
// applies here, while round (corner radius) and loadingDuration (loading time) concern looks and
// loading prompts that this sheet does not have.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

public class PromptDialog {
    private final Activity activity;
    private final Builder builder = new Builder();

    public static class Builder {
        private boolean touchAble;

        public Builder touchAble(boolean touchAble) {
            this.touchAble = touchAble;
            return this;
        }

        public Builder round(float round) {
            return this;
        }

        public Builder loadingDuration(long loadingDuration) {
            return this;
        }
    }

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    public Builder getDefaultBuilder() {
        return builder;
    }

    public void showAlertSheet(String title, boolean withAnim, final PromptButton... buttons) {
        AlertDialog.Builder sheet = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            sheet.setTitle(title);
        }
        String[] items = new String[Math.max(0, buttons.length - 1)];
        for (int i = 1; i < buttons.length; i++) {
            items[i - 1] = buttons[i].text;
        }
        sheet.setItems(items, (dialog, which) -> click(buttons[which + 1]));
        if (buttons.length > 0) {
            sheet.setNegativeButton(buttons[0].text, (dialog, which) -> click(buttons[0]));
        }
        AlertDialog dialog = sheet.create();
        dialog.setCanceledOnTouchOutside(builder.touchAble);
        dialog.show();
    }

    private static void click(PromptButton button) {
        if (button.listener != null) {
            button.listener.onClick(button);
        }
    }
}
