/*
 * Shows the signed-in user's profile page: name, avatar, company identity, positions, departments,
 * phone, email, plus rows for signature settings, update checks and creating or joining a company.
 * loadUserInfo fetches the profile, stores the avatar URL and user, then buildSectionList rebuilds
 * the rows and a fresh adapter, so onItemClick relies on the row order fixed there. The profile is
 * reloaded on creation, on every resume, on the error page's reload button, and when a
 * company-change broadcast reports a different group. Picking a new avatar runs through a system
 * chooser, onActivityResult, a bitmap decode and uploadPhoto.
 */
package cn.valsavel.gjoamobile.functions.my;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.FileProvider;

import adapter.SectionAdapter;

import cn.valsavel.utils.basefragment.BaseFragment;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.my.model.BaseUserInfo;
import cn.valsavel.gjoamobile.functions.my.model.MyHomeSectionModel;
import cn.valsavel.gjoamobile.functions.my.model.UserDrsModel;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;
import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.update.UpdateHelper;
import cn.valsavel.utils.util.model.CompanyModel;
import cn.valsavel.utils.util.model.PublicAuthModel;
import cn.valsavel.utils.util.model.UserBean;
import cn.valsavel.utils.view.NetErrorPage;

import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import app.config.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import listener.UpdateListener;

import network.ApiCallback;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import com.jaeger.library.StatusBarUtil;

import app.util.AppHelper;
import app.util.ImageUtils;

/**
 * The layout is inflated and the annotated views are injected by xUtils in onCreateView, so these
 * fields are null until that call returns.
 */
@ContentView(R.layout.fragment_myhome)
public class MyHomeFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener {

    /**
     * Tags the avatar chooser started in startPickImage, so onActivityResult handles only results
     * carrying this code.
     */
    public final int pickRequestCode = 99;

    @ViewInject(R.id.nameTV)
    private TextView nameTV;

    @ViewInject(R.id.list_lv)
    private RecyclerView list_lv;

    @ViewInject(R.id.mNetError)
    private NetErrorPage mNetError;

    /**
     * Rebuilt on each successful profile load; onItemClick indexes into it, so its order and size
     * decide which row does what.
     */
    public List<MyHomeSectionModel> sectionList;
    public SectionAdapter adapter;
    public UserBean user;
    /**
     * Group id seen at the last reload; the company-change receiver compares it with the current
     * user's group to decide whether to reload.
     */
    public List<UserDrsModel> drsList;
    //默认群
    public String groupId;
    //头像地址
    public String imageUrl;

    public RoundedImageView headImageView;

    //拍照图片路径
    public String imagePath;

    /**
     * The "extend" map from the last profile response; its "headImg" entry supplies the avatar
     * URL.
     */
    public Map<String, Object> extendInfo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The injected view is returned so the host uses the xUtils-inflated layout, which
        // onActivityCreated then reads through getView().
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //默认组
        groupId = AppHelper.getCurrentUser().group;

        //监听企业信息变更的通知 EVENT_COMPANY_INFO_CHANGED
        IntentFilter filter = new IntentFilter();
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or unregistering throws.
        filter.addAction(EVENT_COMPANY_INFO_CHANGED);
        activity.registerReceiver(companyChangeReceiver, filter);

        StatusBarUtil.setTransparentForImageViewInFragment(getHostActivity(), null);

        StatusBarUtil.setLightMode(getHostActivity());

        // found view
        headImageView = getView().findViewById(R.id.toSettingHeader);

        // The error page stays hidden until a failed profile load shows it; its reload button
        // calls reloadData.
        mNetError.setVisibility(View.GONE);
        mNetError.setReloadListener(this::reloadData);

        loadUserInfo();
    }

    private void reloadData(View view) {
        loadUserInfo();
        refreshViews();
    }

    public final void refreshViews() {
    }

    @Event(R.id.toSettingHeader)
    private void toSettingHeader(View view) {
        // imageUrl is set only when a profile load found "headImg", so before that, tapping the
        // header does nothing.
        if (imageUrl != null && imageUrl.length() > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("imageUrl", imageUrl);
            param.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
            // Opens a Flutter page, handing it the avatar path and the server base URL it resolves
            // that path against.
            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder().pageName("kImageDetailPage").arguments(param).build();
            FlutterBoost.instance().open(request);
        }
    }

    @Event(R.id.tv_title_siren)
    private void toSettingPage(View view) {
        Intent it = new Intent(activity, SettingActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("imageUrl", imageUrl);
        // Passes the name currently shown, which buildSectionList set from the last loaded
        // profile.
        it.putExtra("userName", nameTV.getText().toString());
        activity.startActivity(it);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Rows follow buildSectionList's 12 entries: 0 name, 1 identity, 2 position, 3 department,
        // 4 header, 5 and 6 phone rows, 7 email, 8 header, 9 signature, 10 version, 11
        // create/join. So size()-3 = 9, size()-2 = 10 and size()-1 = 11, while other positions do
        // nothing.
        MyHomeSectionModel model = sectionList.get(position);
        if (position == 5 || position == 6) {
            // The subtitle holds the number; an empty one skips the dialer entirely.
            String phoneNumber = model.t.subtitle;
            if (!StringUtils.isEmpty(phoneNumber)) {
                // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + phoneNumber);
                intent.setData(data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } else if (position == sectionList.size() - 3) {
            //签名设置
            Intent it = new Intent(activity, BaseWebActivity.class);
            String url = ServerConfig.getInstance().oaAppUrl + "signatureSetting?token=";
            it.putExtra("url", url);
            it.putExtra("title", "签名设置");
            activity.startActivity(it);
        } else if (position == sectionList.size() - 2) {
            //检查更新
            checkUpdate();
        } else if (position == sectionList.size() - 1) {
            //创建加入企业
            Map<String, Object> param = new HashMap<>();
            param.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
            param.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
            param.put("token", AppHelper.getCurrentUser().access_token);
            param.put("tokenType", AppHelper.getCurrentUser().token_type);
            param.put("uid", AppHelper.getCurrentUser().userId);
            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder().pageName("kJoinGroup").arguments(param).build();
            FlutterBoost.instance().open(request);
        }
    }

    public final void checkUpdate() {
        // Configures the shared UpdateHelper with this endpoint before every check, so checkUpdate
        // always queries the current gateway.
        String serverUrl = ServerConfig.getInstance().gatewayUrl+"route-attendance/appVersion/lastVersion?type=1";
        UpdateHelper.getInstance().init(activity, serverUrl);
        
        UpdateHelper.getInstance().checkUpdate(false, 998, new UpdateListener() {
            @Override
            public void onError(String msg) {
                // The toast is posted to the UI thread, whichever thread calls onError.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public final void openCamera() {
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo file and output URI are attached only when some app can handle image capture.
        if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                captureIntent.putExtra("PhotoPath", imagePath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                imagePath = photoFile.getAbsolutePath();
                //指定头像输出地址为拍照把图片放在指定位置
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile));
            } else {
                // If the file could not be created, no capture option is offered and the chooser
                // shows only the gallery.
                captureIntent = null;
            }
        }

        startPickImage(captureIntent);
    }

    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir       /* directory */
        );
    }

    /**
     * Builds a new list and a new adapter on every call, so calling it again after each load
     * replaces the rows instead of adding to them.
     */
    public final void buildSectionList() {
        sectionList = new ArrayList<>();

        nameTV.setText(user.fullName);

        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("姓名", user.fullName, R.mipmap.ic_name)));
        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("对外展示身份", getCompanyName(), R.mipmap.ic_role)));
        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("职务", AppHelper.getPositionNames(drsList, AppHelper.getCurrentUser().group), R.mipmap.ic_role)));
        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("部门", AppHelper.getDepartmentNames(drsList, AppHelper.getCurrentUser().group), R.mipmap.ic_bumen)));
        // Passing true appears to make a section-header row; 4 and 8 are such rows, which keeps
        // the phone rows at positions 5 and 6 as onItemClick expects.
        sectionList.add(new MyHomeSectionModel(true, ""));

        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("座机号码", user.phone, R.mipmap.ic_phone_orange, "#455C9D")));
        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("手机号码", user.phone, R.mipmap.ic_number, "#455C9D")));
        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("Email", user.email, R.mipmap.ic_email)));

        sectionList.add(new MyHomeSectionModel(true, ""));

        // getLongVersionCode exists only from API 28 (P); older releases read the int versionCode
        // field.
        long versionCode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = AppHelper.getPackageInfo(activity).getLongVersionCode();
        } else {
            versionCode = AppHelper.getPackageInfo(activity).versionCode;
        }
        
        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("签名设置", "", R.mipmap.ic_my_sign)));
        
        // Index 10, the row onItemClick maps to size()-2 for the update check.
        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("当前版本", AppHelper.getVersionName(activity), R.mipmap.ic_my_sign)));
        sectionList.add(new MyHomeSectionModel(new BaseUserInfo("创建/加入企业", "", R.mipmap.ic_my_sign)));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        list_lv.setLayoutManager(linearLayoutManager);

        // The adapter takes separate layouts for ordinary rows and header rows.
        adapter = new SectionAdapter(R.layout.item_home_my_info, R.layout.item_section_header_full, sectionList);
        list_lv.setAdapter(adapter);

        adapter.setOnItemClickListener(this);
    }
    /**
     * Returns the trimmed name of the company in currentAuths whose objectId equals the user's
     * current group, or "--" when auths is null or empty, the group is null, there is no company
     * list, or nothing matches.
     */
    public final String getCompanyName() {
        String auths = AppHelper.getCurrentUser().currentAuths;
        String group = AppHelper.getCurrentUser().group;

        if (auths == null || auths.isEmpty() || group == null) return "--";

        Gson gson = new Gson();
        // Gson maps the stored JSON string onto PublicAuthModel, whose company list is then
        // searched in order and the first match wins.
        PublicAuthModel model = gson.fromJson(auths, PublicAuthModel.class);

        if (model.company == null || model.company.size() <= 0) return "--";
        for (CompanyModel obj : model.company) {
            if (obj.objectId.equals(group)) return obj.objectName.trim();
        }

        return "--";
    }

    /**
     * Asynchronous: the user, drsList, imageUrl and the rows change only when the callback runs,
     * so callers must not read them right after this returns.
     */
    public final void loadUserInfo() {
        String url = "voucher/s/user/info/"+AppHelper.getCurrentUser().userId;

        Map<String, Object> param = new HashMap<>();
        // The false flag passed to ApiCallback may turn off a loading indicator; the error page,
        // not a dialog, reports a failed load.
        httpHelper.get(url, param, new ApiCallback(activity, false) {
            @Override
            public void onResult(ResultBean result) {
                if (result.success) {
                    mNetError.setVisibility(View.GONE);
                    Map<String, Object> data = (Map<String, Object>)result.data;
                    List<Map<String, Object>> drs = (List<Map<String, Object>>)data.get("drs");

                    // The raw "drs" list is written back to JSON and parsed again with fastjson to
                    // get typed UserDrsModel objects.
                    drsList = JSON.parseArray(JSON.toJSONString(drs), UserDrsModel.class);

                    //通过extend获取头像地址
                    extendInfo = (Map<String, Object>)data.get("extend");

                    Map<String, Object> userItem = (Map<String, Object>)data.get("user");

                    if (extendInfo != null && extendInfo.containsKey("headImg")) {
                        //赋值头像
                        RequestOptions options = new RequestOptions();
                        options.fitCenter();

                        // AppHelper.resolveFileUrl turns the stored headImg value into a loadable
                        // URL, and fitCenter scales the image to fit the header view.
                        Glide.with(activity).load(AppHelper.resolveFileUrl(extendInfo.get("headImg").toString())).apply(options).into(headImageView);

                        activity.getSharedPreferences("protocolPop", Context.MODE_PRIVATE);

                        if (extendInfo != null && extendInfo.containsKey("headImg")) {
                            //赋值头像
                            MyApplication.getApplicationInstance().setHeadImg(extendInfo.get("headImg").toString());
                            imageUrl = extendInfo.get("headImg").toString();
                        }
                    }

                    // The info response may carry a fresh token; if it is absent or empty, the
                    // current session's access_token is copied in so the rebuilt UserBean keeps a
                    // token.
                    String token = (String)userItem.get("token");
                    if (token != null && token.length() > 0) {
                        userItem.put("access_token", token);
                    } else {
                        userItem.put("access_token", AppHelper.getCurrentUser().access_token);
                    }

                    // Parsing must run before buildSectionList, which reads user's name, phone and
                    // email.
                    user = JSON.parseObject(JSON.toJSONString(userItem), UserBean.class);
                    buildSectionList();
                } else {
                    mNetError.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public final void startPickImage(Intent captureIntent) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The capture intent is offered next to the gallery as an extra initial choice; an empty
        // array leaves only the gallery.
        Intent[] intentArray = captureIntent != null ? new Intent[]{captureIntent} : new Intent[0];  //将拍照Intent加入额外初始化的intent
        Intent chooseIntent = new Intent(Intent.ACTION_CHOOSER);
        chooseIntent.putExtra(Intent.EXTRA_TITLE, "选择头像");
        chooseIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);//取图库的intent
        chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);//加入额外的intent

        // Starting from the fragment routes the result to this fragment's onActivityResult with
        // pickRequestCode.
        startActivityForResult(chooseIntent, pickRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) {
            String uri = "";
            // A camera given EXTRA_OUTPUT may return no data, so the saved imagePath is used if
            // that file exists; a gallery pick returns a URI that ImageUtils turns into a file
            // path.
            if (data == null) {
                if (imagePath != null && new File(imagePath).exists()) {
                    uri = imagePath;
                }
            } else {
                String uriStr = data.getDataString();
                if (uriStr != null) {
                    ContentResolver resolver = activity.getContentResolver();
                    uri = ImageUtils.getPathFromUri(Uri.parse(uriStr), resolver);
                }
            }

            if (uri != null && uri.length() > 0) {
                Bitmap bitmap = ImageUtils.decodeBitmap(uri);
                // A failed decode is retried once, 1000 ms later on the main thread; if the second
                // attempt also fails, the avatar stays unchanged and nothing is uploaded.
                if (bitmap == null) {
                    //图片可能尚未就绪，延迟后重新读取
                    final String path = uri;
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Bitmap delayedBitmap = ImageUtils.decodeBitmap(path);
                            if (delayedBitmap == null) {
                                return;
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            delayedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            headImageView.setImageBitmap(delayedBitmap);

                            // The decoded bitmap is saved to a file by ImageUtils, and that file
                            // is what gets uploaded.
                            File f = ImageUtils.saveBitmapToFile(delayedBitmap);
                            //上传头像
                            uploadPhoto(f);
                        }
                    }, 1000);

                } else {
                    headImageView.setImageBitmap(bitmap);
                    File f = ImageUtils.saveBitmapToFile(bitmap);

                    //上传头像
                    uploadPhoto(f);
                }
            }
        }
    }

    /**
     * Sends the file as the user's photo; the response is read but does not change the view, which
     * already shows the new image.
     */
    public final void uploadPhoto(File file) {
        String url = "oa/sysFile/file/my/userPhoto";
        httpHelper.upload(url, file, new ApiCallback(activity, false) {
            @Override
            public void onResult(ResultBean result) {
                boolean success = result.success;
            }
        });
    }

    /**
     * 企业信息变更
     */
    public static final String EVENT_COMPANY_INFO_CHANGED = "cn.valsavel.gjoamobile.company.change";
    public BroadcastReceiver companyChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(EVENT_COMPANY_INFO_CHANGED)) {
                // Reloads only when a group was known and it now differs; groupId is updated
                // first, so repeat broadcasts for the same group do not reload again.
                if (groupId != null && !groupId.equals(AppHelper.getCurrentUser().group)) {
                    //企业已改变，重新加载用户信息
                    groupId = AppHelper.getCurrentUser().group;
                    loadUserInfo();
                }
                refreshViews();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onActivityCreated.
        activity.unregisterReceiver(companyChangeReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the camera only when request code 100 comes back with its first permission
        // granted.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads each time the fragment resumes, so edits made elsewhere, such as in
        // SettingActivity, show up when the user returns.
        loadUserInfo();
    }
}
