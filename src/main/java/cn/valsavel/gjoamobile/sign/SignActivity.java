/*
 * A signing step in approving an order node, with the order id, node id and access token taken
 * from the intent extras. Tapping the empty signature slot opens DrawActivity, and onResume
 * collects the bitmap it left in MyApplication.avatar. It then shows the bitmap, reveals the
 * re-sign link and clears the shared field so the bitmap is only taken once. Confirming is only
 * allowed with a signature and sends the pass request with a bearer header. On success it toasts
 * and goes back.
 */
package cn.valsavel.gjoamobile.sign;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;

import network.ApiCallback;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_sign)
public class SignActivity extends GJBaseActivity {

    @ViewInject(value = R.id.at_sign_iv)
    private ImageView sign_image_view;

    @ViewInject(value = R.id.re_sign_tv)
    private TextView re_sign_tv;

    public Bitmap signBitmap;
    public boolean hasSignature;

    public String orderId;
    public String nodeId;
    public String token;

    @Event(value = R.id.at_sign_iv)
    private void goDrawSign(View view) {
        // Once a signature is present, the image no longer reopens the drawing screen, and the
        // re-sign link has to be used instead.
        if (!hasSignature) {
            reSign(view);
        }
    }

    @Event(value = R.id.ok_tv)
    private void ok(View view) {
        //签名
        if (signBitmap != null) {
            // Missing "oid" or "nid" extras become the text "null" in this path through string
            // concatenation.
            String url = "oa/business/pass/" + orderId + "/" + nodeId;
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "bearer " + token);
            Map<String, String> params = new HashMap<>();
            activityHelper.requestWithHeaders(url, headers, params, new ApiCallback(context, true) {
                @Override
                public void onResult(ResultBean resultBean) {
                    if (resultBean.success) {
                        showWarningToast("审批成功！");
                        handleBack();
                    }
                }
            });
        } else {
            showSuccessToast("请签名后重试！");
        }
    }

    @Event(value = R.id.re_sign_tv)
    private void reSign(View view) {
        Intent intent = new Intent(context, DrawActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read only at creation; later intents do not change these ids.
        orderId = getIntent().getStringExtra("oid");
        nodeId = getIntent().getStringExtra("nid");
        token = getIntent().getStringExtra("token");
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication application = MyApplication.getApplicationInstance();
        // Clearing avatar after taking it means a later resume with no new drawing keeps the
        // current signature instead of reading a stale one, while a new drawing replaces it.
        if (application.avatar != null) {
            hasSignature = true;
            re_sign_tv.setVisibility(View.VISIBLE);
            sign_image_view.setImageBitmap(application.avatar);
            signBitmap = application.avatar;
            application.avatar = null;
        }
    }

    @Event(value = R.id.cancel_tv)
    private void cancel(View view) {
        showErrorToast("暂未实现");
    }
}
