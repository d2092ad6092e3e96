/*
 * LinearLayout subclass that carries the AlertDialog it sits in, stored by setDialog; its
 * constructor is protected, so it is built from subclasses or the same package.
 */
package cn.valsavel.gjoamobile.functions.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

public class InviteAlertView extends LinearLayout {
    public AlertDialog dialog;

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    protected InviteAlertView(Context context) {
        super(context);
    }
}
