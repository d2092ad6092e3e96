/*
 * Flutter Boost container for secondary pages. It applies the same light gray window background
 * and transparent status bar as BaseFlutterBoostActivity but locks the screen to portrait and
 * registers no channel or native events.
 */
package cn.valsavel.gjoamobile.flutter;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import com.jaeger.library.StatusBarUtil;

public class SubFlutterBoostActivity extends FlutterBoostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFF2F2F2));
        StatusBarUtil.setColor(SubFlutterBoostActivity.this, Color.argb(0, 0, 0, 0));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
