/*
 * Runs the settings screen: it shows the user's avatar, and a list with two rows that opens
 * password reset or asks to confirm logout. Tapping the avatar checks storage and camera
 * permissions, then opens a chooser that offers the gallery and, when possible, a camera capture
 * into a temp file whose path is kept in imagePath. onActivityResult finds a local file path and
 * opens the Flutter crop page with it. A receiver is registered in onCreate and unregistered in
 * onDestroy; it takes the cropped path, uploads the file, and saves the returned file id as the
 * user's headImg.
 */
package cn.valsavel.gjoamobile.functions.my;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.SectionAdapter;

import network.ApiCallback;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.my.model.BaseUserInfo;
import cn.valsavel.gjoamobile.functions.my.model.MyHomeSectionModel;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.network.entity.ResultBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import app.util.AppHelper;
import app.util.ImageUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends GJBaseActivity implements BaseQuickAdapter.OnItemClickListener {
    @ViewInject(R.id.head_iv)
    private RoundedImageView mUserHeader;
    @ViewInject(R.id.username_tv)
    private TextView nameTV;
    @ViewInject(R.id.delete_iv)
    private ImageView deleteImageView;
    @ViewInject(R.id.list_lv)
    private RecyclerView list_lv;

    /**
     * Absolute path of the file the camera was last told to write to. launchCamera sets it, and
     * onActivityResult reads it when the result Intent is null, which is the camera case rather
     * than the gallery case.
     */
    public String imagePath;
    /**
     * Request code for the chooser; startPickImage sends it and onActivityResult checks it, so
     * both must keep the same value.
     */
    public final int pickRequestCode = 99;
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    public ImageCropReceiver imageCropReceiver;


    /**
     * Used only for the delayed-decode retry in onActivityResult: it writes the decoded bitmap to
     * a new file through ImageUtils and crops that file, not the original path. It then shows the
     * delete button and clears the placeholder text.
     */
    private void showBitmapHeader(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        File file = ImageUtils.saveBitmapToFile(bitmap);
        openCropPage(file);

        deleteImageView.setVisibility(View.VISIBLE);
        nameTV.setText("");
    }

    @Event(value = R.id.delete_iv)
    private void deleteImageView(View view) {
        // Restores the placeholder state that initViews shows when there is no image; this only
        // changes local views and sends nothing to the server.
        nameTV.setText("点击设\n置头像");
        mUserHeader.setImageBitmap(null);
        deleteImageView.setVisibility(View.GONE);
    }

    // 触发设置头像
    @Event(value = R.id.head_iv)
    private void toSettingHeader(View view) {
        int writeStoragePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int cameraPermission = context.checkSelfPermission(Manifest.permission.CAMERA);
        List<String> permissionList = new ArrayList<>();
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        // If even one of the three permissions is missing, all three are requested together under
        // code 100, and onRequestPermissionsResult continues the flow.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    100);
        } else {
            launchCamera();
        }
    }

    /**
     * Reacts only when the "type" extra is "imageCrop"; its "path" extra must name the cropped
     * local file, which is then uploaded.
     */
    public class ImageCropReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String type = intent.getStringExtra("type");
            switch (type) {
                case "imageCrop":
                    String picPath = intent.getStringExtra("path");
                    File imgFile = new File(picPath);
                    uploadHeadImage(imgFile);
                    break;
            }
        }
    }

    public final File createImageFile() throws IOException {
        // The name has second resolution, but createTempFile adds its own unique suffix, so two
        // calls in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }


    public final void initViews() {
        // With no imageUrl or an empty one, the placeholder text is set only when a userName extra
        // exists, and the delete button is hidden. Otherwise Glide loads the URL resolved by
        // AppHelper into the avatar view.
        String imageUrl = getIntent().getStringExtra("imageUrl");
        if (imageUrl == null || imageUrl.length() <= 0) {
            String userName = getIntent().getStringExtra("userName");
            if (userName != null) {
                nameTV.setText("点击设\n置头像");
            }
            deleteImageView.setVisibility(View.GONE);
        } else {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.fitCenter();
            Glide.with(context)
                    .load(AppHelper.resolveFileUrl(imageUrl))
                    .apply(requestOptions)
                    .into(mUserHeader);
        }



        // onItemClick compares positions 0 and 1 against this order, so reordering these rows
        // means changing onItemClick too.
        List<MyHomeSectionModel> list = new ArrayList<>();
        list.add(new MyHomeSectionModel(new BaseUserInfo("修改密码", "", R.mipmap.icon_reset)));
        list.add(new MyHomeSectionModel(new BaseUserInfo("退出登录", "", R.mipmap.icon_exit)));

        LinearLayoutManager manager = new LinearLayoutManager(context);
        list_lv.setLayoutManager(manager);
        // Takes a header layout and an item layout; both rows here are item entities, not headers.
        SectionAdapter adapter = new SectionAdapter(R.layout.item_home_top_item, R.layout.item_home_item, list);
        list_lv.setAdapter(adapter);
        // The activity is the click listener, so onItemClick receives the adapter position of the
        // tapped row.
        adapter.setOnItemClickListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initViews();


        // The filter matches the "imageCrop" action; the receiver then also checks the "type"
        // extra.
        imageCropReceiver = new ImageCropReceiver();
        IntentFilter imageCropfilter = new IntentFilter("imageCrop");
        // Android 13 and above require an export flag for runtime receivers; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(imageCropReceiver, imageCropfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(imageCropReceiver, imageCropfilter);
        }

    }



    /**
     * Has the dialog click-listener signature so the confirm dialog can call it. It broadcasts
     * log_out_action with type broadcast_log_out and then closes this screen.
     */
    private void sendLogoutBroadcast(DialogInterface dialog, int which) {

        Intent intent = new Intent("log_out_action");
        intent.putExtra("type", "broadcast_log_out");
        sendBroadcast(intent);
        SettingActivity.this.finish();

    }

    @Override
    public void onItemClick(final BaseQuickAdapter adapter, View view, int position) {

        if (position == 0) {
            startActivity(new Intent(context, ResetPasswordActivity.class));
        } else if (position == 1) {
            // Only the confirm button calls sendLogoutBroadcast; the "取消" button just closes the
            // dialog.
            AppHelper.showConfirmDialog(context, "提示", "是否确定退出登录？",
                    (dialog, which)-> this.sendLogoutBroadcast(dialog, which), "取消");
        }

    }

    /**
     * Opens the Flutter page named kCropImagePage, passing the local file path as picUrl.
     */
    public final void openCropPage(File file) {
        Map<String, Object> params = new HashMap<>();
        params.put("picUrl", file.getPath());
        FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                .pageName("kCropImagePage")
                .arguments(params).build();
        FlutterBoost.instance().open(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) {

            // This local variable shadows the imagePath field and starts empty, so if neither
            // branch finds a path, nothing further happens.
            String imagePath = "";
            if (data == null) {
                // A null Intent means the camera wrote to the file prepared in launchCamera; that
                // path is used only if the file exists.
                if (this.imagePath != null && new File(this.imagePath).exists()) {
                    imagePath = this.imagePath;
                }

            } else {

                String dataString;// 该uri是上一个Activity返回的
                dataString = data.getDataString();
                if (dataString != null) {
                    ContentResolver resolver = context.getContentResolver();
                    Uri originalUri = Uri.parse(dataString);
                    // Gallery case: the returned content URI is turned into a file path through
                    // the ContentResolver.
                    imagePath = ImageUtils.getPathFromUri(originalUri, resolver);
                }

            }

            if (imagePath != null && imagePath.length() > 0) {
                Bitmap bitmap = ImageUtils.decodeBitmap(imagePath);
                // If the first decode returns null, it retries once after 1000 ms on the main
                // thread. If that also returns null, the result is dropped without notice.
                if (bitmap == null) {
                    final String path = imagePath;
                    new Handler(Looper.getMainLooper()).postDelayed(()-> {
                            Bitmap delayedBitmap = ImageUtils.decodeBitmap(path);
                            if (delayedBitmap != null) this.showBitmapHeader(delayedBitmap);
                    }, 1000);
                } else {
                    // If the decode succeeds, the original file is cropped directly; the bitmap is
                    // used only as a check.
                    openCropPage(new File(imagePath));
                    deleteImageView.setVisibility(View.VISIBLE);
                    nameTV.setText("");
                }

            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(imageCropReceiver);
    }

    public final void uploadHeadImage(File file) {
        // A successful response is expected to carry a list in data, whose first element is a map
        // with an "id". That id is passed to saveHeadImgUrl.
        activityHelper.upload("file-manager/upload/simple/userHeadImg", file, new ApiCallback(context,
                false) {
            @Override
            public void onResult(ResultBean data) {
                if(data.success) {
                    if (data.data instanceof List) {
                        Map map = (Map)(((List) data.data).get(0));
                        if(map instanceof Map) {
                            String id=map.get("id").toString();
                            saveHeadImgUrl(id);
                        }
                    }
                }
            }
        });
        // The avatar preview is set from the local file at once, before the upload callback runs.
        mUserHeader.setImageURI(Uri.fromFile(file));
    }
    /**
     * Receives the uploaded file's id and sends it nested under extend. For example, id "abc"
     * becomes {"extend":{"headImg":"abc"}}.
     */
    public final void saveHeadImgUrl(String url) {
        Map<String, Object> params = new HashMap<>();
        Map<String,String> extend=new HashMap<>();
        extend.put("headImg",url);
        params.put("extend",extend);
        activityHelper.update("voucher/s/user/current", params, new ApiCallback(context,false) {
            @Override
            public void onResult(ResultBean data) {
                // A toast appears only on failure and shows the server's message; success is
                // silent.
                if(!data.success)
                    showSuccessToast(data.msg);
            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage and camera were requested together; the camera flow needs every one of them.
        if (requestCode == 100) {
            // granted starts false when grantResults is empty, so a cancelled request counts as a
            // denial. The loop then ANDs every result: for example, [GRANTED, DENIED, GRANTED]
            // gives false and shows the settings dialog.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                launchCamera();
            } else {
                showGoSettingsDialog("此功能需要获取读写手机存储、摄像头的权限");
            }
        }
    }

    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only when some app can handle image capture is a temp file prepared. If file creation
        // fails, the intent becomes null and the chooser offers the gallery alone.
        if (intent.resolveActivity(context.getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
                intent.putExtra("PhotoPath", imagePath);
            } catch (IOException ex) {
                // Error occurred while creating the File...
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored before the chooser starts so that onActivityResult can find the photo
                // when the camera returns no data.
                imagePath = photoFile.getAbsolutePath();
                // The camera gets a content URI rather than a file path. The authority (package
                // name + ".fileprovider") must match a FileProvider declared for this package, or
                // getUriForFile throws.
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile));
            } else {
                intent = null;
            }

        }
        startPickImage(intent);

    }

    public final void startPickImage(Intent intent) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        // The gallery picker is the chooser's main intent, limited to images in external media
        // storage.
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // The camera intent, when present, is added as an extra chooser option next to the
        // gallery.
        Intent[] intentsExtra = intent != null ? new Intent[]{intent} : new Intent[0];
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择头像");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentsExtra);
        startActivityForResult(chooserIntent, pickRequestCode);
    }



}
