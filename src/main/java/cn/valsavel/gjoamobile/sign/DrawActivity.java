/*
 * An activity where the user draws a signature on a LinePathView and confirms it. On confirm, the
 * drawing is turned a quarter turn and stored in MyApplication.avatar, which is how it reaches the
 * screen that opened this one. It is also written as a JPEG to the public DCIM folder and
 * registered with the media store, and then the activity closes. When nothing has been drawn, it
 * shows a message and stays open.
 */
package cn.valsavel.gjoamobile.sign;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.view.LinePathView;
import cn.valsavel.utils.baseactivity.GJBaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_draw)
public class DrawActivity extends GJBaseActivity{

    @ViewInject(R.id.at_create_signature_custor_view)
    private LinePathView pathView;

    @ViewInject(R.id.at_create_signature_ok)
    private Button okButton;

    @Event(R.id.at_create_signature_ok)
    private void ok(View view){
        // A null cache bitmap is taken to mean nothing was drawn yet.
        Bitmap bitmap = pathView.getCacheBitmap();
        if (bitmap == null){
            showSuccessToast("未创建签名");
        }else{
            Bitmap bit=rotateBitmap(bitmap);
            MyApplication application=MyApplication.getApplicationInstance();
            // The shared field must be set before finish, because the calling screen picks it up
            // in its onResume.
            application.avatar=bit;
            saveBitmapToGallery(bit);

            finish();
        }
    }

    /**
     * Rotates 270 degrees around the centre, and createBitmap fits the output to the turned
     * bounds, so a 400×300 drawing becomes 300×400. On success the input is recycled and must not
     * be used again; if creation throws, the original bitmap is returned unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            //旋转图片 动作
            Matrix matrix = new Matrix();
            //这里需要处理异常
            try {
                matrix.setRotate(270,bitmap.getWidth()/2,bitmap .getHeight()/2);
                Bitmap bit2= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();//将一个没用的图片对象回收，避免内存溢出！
                bitmap=null;
                bitmap=bit2;
            } catch (Exception e) {
                System.out.print("创建图片失败！"+ e);
            }
        }
        return bitmap;
    }

    /**
     * 保存图片到相册
     */
    public void saveBitmapToGallery(Bitmap bitmap) {
        // 首先保存图片
        String status = Environment.getExternalStorageState();
        //判断sd卡是否可用
        if (!status.equals(Environment.MEDIA_MOUNTED)){
            System.out.println("sdcard未使用");
            return;
        }
        // Files go straight into the public DCIM root, and mkdir creates only that last directory
        // level.
        File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsoluteFile();
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name is the current time in milliseconds, and the image is compressed at JPEG
        // quality 100.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        // try-with-resources closes the stream, and any write failure returns before the media
        // store is touched.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            System.out.println("保存失败");
            return;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("保存失败");
            return;
        }
        try {
            // If this insert fails, the error is only printed and the scan broadcast is still sent
            // for the file already written.
            MediaStore.Images.Media.insertImage(getApplication().getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        System.out.println("保存成功");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
