/*
 * Base class for request callbacks. The constructor may open a ProgressDialog. ActivityHelper
 * later calls deliver, which closes that dialog and then passes the ResultBean to the subclass's
 * onResult.
 */
package network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import cn.valsavel.utils.network.entity.ResultBean;

/**
 * 接口回调：结果在主线程交给 onResult；showLoading 为 true 时等待期间显示加载框。
 */
public abstract class ApiCallback {

    private ProgressDialog loadingDialog;

    public ApiCallback(Context context, boolean showLoading) {
        // The dialog is shown only for a live Activity; an application context or a finishing page
        // gets no dialog.
        if (showLoading && context instanceof Activity && !((Activity) context).isFinishing()) {
            loadingDialog = ProgressDialog.show(context, null, "加载中...");
        }
    }

    public abstract void onResult(ResultBean result);

    /** 关闭加载框 */
    public void dismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /** 由 ActivityHelper 在主线程调用：先关加载框，再交付结果 */
    void deliver(ResultBean result) {
        dismiss();
        onResult(result);
    }
}
