/*
 * Handles the reply to the read-all update: it calls the activity's handleBack only when the
 * result reports success, and otherwise does nothing.
 */
package cn.valsavel.gjoamobile.functions.work;

import android.content.Context;

import cn.valsavel.utils.network.entity.ResultBean;

import network.ApiCallback;

public class ReadAllCallback extends ApiCallback {
    private final ChaoSongGeiWoActivity activity;

    public ReadAllCallback(ChaoSongGeiWoActivity activity, Context context, boolean showHud) {
        super(context, showHud);
        this.activity = activity;
    }

    @Override
    public void onResult(ResultBean result) {
        if (result.success) {
            activity.handleBack();
        }
    }
}
