/*
 * A grid of images, inflated from a layout, that lets the user add a photo from the camera or the
 * gallery. A click on the grid position one past the last image opens an action sheet; the camera
 * option first requests any missing storage or camera permission. Both options start an activity
 * on the host Activity with request codes 1001 (camera) and 1002 (gallery), so the host must
 * handle the results, using captureFile or captureUri for the camera case. setActivity has to be
 * called before the menu is shown, since it supplies the Activity and creates the dialog.
 */
package cn.valsavel.utils.view.photoview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.valsavel.utils.R;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import adapter.ImageGridAdapter;
import listener.PhotoActionListener;
import model.ImageItem;

import androidx.core.app.ActivityCompat;

public class LEPhotoView extends RelativeLayout implements AdapterView.OnItemClickListener{


    public Context context;
    /**
     * The same list object is shared with the adapter, so changes to it show up after a notify on
     * the adapter.
     */
    public List<ImageItem> imageList=new ArrayList<>();
    public ImageGridAdapter gridAdapter;
    public boolean displayOnly;
    public Activity activity;
    public PromptDialog promptDialog;
    /**
     * Set by openCamera so the host can find the photo once the camera returns.
     */
    public File captureFile;
    public Uri captureUri;
    public PhotoActionListener listener;
    public LEPhotoView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public LEPhotoView(Context context,AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();

    }

    public LEPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context  =context;
        initView();
    }

    public final void showPhotoMenu() {
        if (listener!=null){
            // The listener is told before the sheet is shown.
            listener.onPhotoMenuShow(this);
        }
        PromptButton cameraButton = new PromptButton("拍照", new PromptButtonListener() {
            @Override
            public void onClick(PromptButton item) {
                int storagePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cameraPermission = context.checkSelfPermission(Manifest.permission.CAMERA);
                List<String> missingPermissions = new ArrayList<>();
                if (storagePermission!= PackageManager.PERMISSION_GRANTED){
                    missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (cameraPermission!=PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(Manifest.permission.CAMERA);
                }
                if (!missingPermissions.isEmpty()) {
                    // Request code 1 goes to the host Activity; the camera is not opened here
                    // after a grant, so the host has to call openCamera itself.
                    ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[0]), 1);
                } else {
                    openCamera();
                }
            }

        });
        PromptButton galleryButton = new PromptButton("从相册选取", new PromptButtonListener() {
            @Override
            public void onClick(PromptButton item) {
                openGallery();
            }
        });
        PromptButton cancelButton = new PromptButton("取消", null);
        promptDialog.showAlertSheet(
                "",
                true,
                cancelButton, galleryButton,cameraButton);
    }

    public final void openGallery(){
        Intent pickIntent = new Intent();
        pickIntent.setAction(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        activity.startActivityForResult(pickIntent,1002);
    }
    public final void initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_part_photoview, this);
        GridView gridView = findViewById(R.id.gridview);
        gridView.setOnItemClickListener(this);
        gridAdapter = new ImageGridAdapter(context);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        gridAdapter.imageList=imageList;
        gridAdapter.notifyDataSetChanged();
    }


    public final void openCamera() {
        // The current time in milliseconds gives each capture its own file name in the external
        // storage root.
        captureFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg");
        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            captureUri = FileProvider.getUriForFile(context, "cn.valsavel.gjoamobile.fileprovider",captureFile);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            captureUri = Uri.fromFile(captureFile);
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,captureUri);
        activity.startActivityForResult(captureIntent,1001);

    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only this extra position reacts; clicks on existing images do nothing here.
        if (position==imageList.size()){
            showPhotoMenu();
        }
    }
    public void setActivity(Activity activity){
        this.activity = activity;
        // A new dialog is built for each Activity given, since it is tied to that Activity.
        promptDialog = new PromptDialog(activity);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
    }
    public void setListener(PhotoActionListener listener){
        this.listener = listener;
    }
    public void setForDisplay(boolean flag){
        displayOnly = flag;
        gridAdapter.forDisplay = flag;
        gridAdapter.notifyDataSetChanged();
    }
    public void setImageList(List<ImageItem>list){
        // Replaces the shared list reference in both this view and the adapter, then refreshes the
        // grid.
        imageList = list;
        gridAdapter.imageList = imageList;
        gridAdapter.notifyDataSetChanged();
    }
    public List<ImageItem> getImageList(){
        return imageList;
    }
}
