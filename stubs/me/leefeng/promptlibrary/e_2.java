// Replacement of promptlibrary's prompt dialog (not served by any registry), written from its
// callers: p shows a sheet of buttons whose first one is the cancel button at the bottom; k gives
// the settings, of which l (close on a touch outside) applies here, while f (corner radius) and e
// (loading time) concern looks and loading prompts that this sheet does not have.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

public class e_2 {
    private final Activity activity;
    private final Builder builder = new Builder();

    public static class Builder {
        private boolean touchAble;

        public Builder l(boolean touchAble) {
            this.touchAble = touchAble;
            return this;
        }

        public Builder f(float round) {
            return this;
        }

        public Builder e(long loadingDuration) {
            return this;
        }
    }

    public e_2(Activity activity) {
        this.activity = activity;
    }

    public Builder k() {
        return builder;
    }

    public void p(String title, boolean withAnim, final c_2... buttons) {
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

    private static void click(c_2 button) {
        if (button.listener != null) {
            button.listener.a(button);
        }
    }
}
