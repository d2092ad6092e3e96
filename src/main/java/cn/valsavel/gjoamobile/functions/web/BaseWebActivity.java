/*
 * Hosts a WebView that loads the "url" intent extra, appending the current user's access token
 * when the application reports a logged-in state. Navigation to links starting with "gjapp" or
 * "blob" is intercepted and turned into native actions: going back, logging out, opening a Flutter
 * chat page, starting SignActivity or downloading a file. Downloads run through FileDownloadTask
 * with this activity as listener. The URL of the latest download is kept in pendingFileUrl so
 * uploadFile can post the file back to the gateway under an encoded form of that URL. File-chooser
 * requests from the page open a system chooser, and its result comes back through onActivityResult
 * to the stored WebView callback.
 */
package cn.valsavel.gjoamobile.functions.web;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import androidx.core.content.ContextCompat;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.sign.SignActivity;
import cn.valsavel.utils.baseactivity.GJBaseActivity;
import cn.valsavel.utils.util.model.UserBean;

import app.config.ServerConfig;
import app.util.AppHelper;
import files.BytesEncoder;
import files.FileDownloadTask;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jingbin.progress.WebProgress;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The WebView and progress bar are used right after super.onCreate, so they rely on the base class
 * having injected the views from this layout by then.
 */
@ContentView(R.layout.activity_web_view)
public class BaseWebActivity extends GJBaseActivity implements FileDownloadTask.DownloadListener {

    @ViewInject(R.id.web_view)
    private WebView web_view;
    @ViewInject(R.id.progress)
    public WebProgress mProgress;

    /**
     * Each of these is read from the intent extra of the same name in onCreate; url is also the
     * base that reloadPage appends accessToken to.
     */
    public String url, id, type, activeName, status, flowId, createUser, nodeId;

    // 临时保存请求权限的requestCode值，在回调的时候使用该值辨别回调的是那次请求
    public static int permissionRequestCode;
    /**
     * Requested with code 1 in onCreate whenever write access is missing.
     */
    public static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Replaced on every downloadFile call; it reports back to this activity through the
     * DownloadListener methods uploadFile and onInitialized.
     */
    public FileDownloadTask fileDownloadTask;

    /**
     * 请求权限
     *
     * @param permissions 待请求的权限集
     * @param requestCode 请求权限的请求码
     */
    public void requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        // Static, so the stored code is shared by every instance and overwritten by each call.
        permissionRequestCode = requestCode;
        // When everything is already granted no dialog is shown, and onPermissionsGranted runs
        // synchronously with the same code; an empty array counts as all granted.
        if (!hasPermissions(permissions)) {
            // Only the permissions that are missing, or whose rationale flag is set, are asked for
            // again.
            List<String> deniedPermissions = getDeniedPermissions(permissions);
            ActivityCompat.requestPermissions(
                    // 主调用者
                    this,
                    // 拒绝了的权限集
                    deniedPermissions.toArray(new String[deniedPermissions.size()]),
                    // 请求码，用以回调的时候判断是哪次请求
                    permissionRequestCode);
        } else {
            // 获取到权限后走向这里
            onPermissionsGranted(permissionRequestCode);
        }
    }

    /**
     * 检查权限列表是否都授权
     *
     * @param permissions 所需获取的权限集
     * @return 是否获得所有权限授权
     */
    public final boolean hasPermissions(String[] permissions) {
        // Stops at the first permission that is not granted.
        for (String per : permissions) {
            // 一旦有其中的一个权限未授权，则当前方法返回false
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取权限集中需要申请权限的列表
     *
     * @param permissions 权限列表集
     * @return 申请权限列表
     */
    public final List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String per : permissions) {
            // 有可能需要弹框的授权
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, per)) {
                // 放入请求队列
                needRequestPermissionList.add(per);
            }
        }
        return needRequestPermissionList;
    }


    // 存放Web页面选择文件时的回调
    public ValueCallback<Uri> uploadCallback;
    public ValueCallback<Uri[]> filePathCallback;
    // 存放照片的路径
    public String cameraImagePath;

    /**
     * Produces a name like "JPEG_yyyyMMdd_HHmmss_<random>.jpg" in the public Pictures directory,
     * where createTempFile adds the random part. Throws IOException if the file cannot be created;
     * the chooser then catches it and leaves out the camera option.
     */
    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Set in onResume from the current user and concatenated straight onto url, so the intent's
     * url must be built to take the token value at its end.
     */
    public String accessToken;

    /**
     * 刷新HTML页面
     */
    public final void reloadPage() {
        // When logged in with a null url, nothing is loaded; when not logged in, the bare url is
        // loaded without any token.
        if (MyApplication.getApplicationInstance().loggedIn) {//如果已经登录
            if (url != null) {
                web_view.loadUrl(url + accessToken);
                mProgress.show();
            }
        } else {
            web_view.loadUrl(url);
            mProgress.show();
        }
    }


    /**
     * 上传文件的路径，在下载文件处赋值
     */
    public String pendingFileUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the WebProgress bar colour to white.
        mProgress.setColor(ContextCompat.getColor(context, R.color.white));//进度条颜色

        url = getIntent().getStringExtra("url");

        // The title bar is hidden unless a non-empty "title" extra is supplied.
        titleView.setVisibility(View.GONE);
        String title = getIntent().getStringExtra("title");
        if (title != null && title.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setTitle(title);
        }
        // 请求文件操作权限
        if (ContextCompat.checkSelfPermission(this , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The same two permissions are requested again through requestPermissionsIfNeeded at
            // the end of onCreate, that time with code 1000.
            ActivityCompat.requestPermissions(
                    // 主调用者
                    BaseWebActivity.this ,
                    // 待请求的权限集
                    storagePermissions ,
                    // 请求码
                    1 );
        }
        id = getIntent().getStringExtra("id");

        type = getIntent().getStringExtra("type");

        activeName = getIntent().getStringExtra("activeName");

        status = getIntent().getStringExtra("status");

        flowId = getIntent().getStringExtra("flowId");

        createUser = getIntent().getStringExtra("createUser");

        nodeId = getIntent().getStringExtra("nodeId");

        web_view.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is reported as handled, so the WebView does not try to load it.
                if (url ==null)
                    return true;
                // Every "gjapp" link is consumed here and never loaded. Parameters missing from
                // its query come back from getQueryParam as "".
                if(url.startsWith("gjapp")) {
                    String type = getQueryParam(url, "type");
                    String oid = getQueryParam(url, "oid");
                    String nid = getQueryParam(url, "nid");
                    String token = getQueryParam(url, "token");
                    // 没有或非数字的 type 当作其他类型丢弃
                    int typeId = type.matches("\\d+") ? Integer.parseInt(type) : 0;
                    // 200 shows a success toast before going back; 202 only goes back.
                    if (typeId == 200) {
                        showToast("操作成功");
                        handleBack();
                    } else if (typeId == 202) {
                        handleBack();
                    } else if (typeId == 310) {//会话
                        handleBack();
                        // oid is passed on as the URL-encoded JSON array of users that
                        // openChatPage decodes.
                        openChatPage(oid);
                    } else if (typeId == 403) {//退出登录
                        // 403 only sends the logout broadcast and does not close this page.
                        AppHelper.sendLogOutBroadcast(context);
                    } else if (typeId == 1001 || typeId == 1002) {
                        // 1001 and 1002 are handled the same way, forwarding oid, nid and token
                        // unchanged as extras.
                        Intent intent = new Intent(context, SignActivity.class);
                        intent.putExtra("oid", oid);
                        intent.putExtra("nid", nid);
                        intent.putExtra("token", token);
                        startActivity(intent);
                    } else if (typeId == 335) {//附件下载
                        // For 335, oid itself is the file URL handed to downloadFile.
                        downloadFile(oid);
                    }
                    return true;
                } else if (url.startsWith("blob")) {   //有些是文件下载
                    url = url.replaceAll("blob://","");
                    downloadFile(url);
                    return true;
                }
                // Returning false lets the WebView load all other URLs itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        web_view.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new window is a bare WebView inside a Dialog, with only JavaScript enabled.
                // Its chrome client does nothing except dismiss the dialog when the page calls
                // window.close().
                WebView childView = new WebView(context);//创建一个新的WebView
                childView.getSettings().setJavaScriptEnabled(true);
                final Dialog dlg = new Dialog(context);//这里新建一个Dialog用来放置新的WebView
                dlg.setContentView(childView);
                dlg.show();
                childView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {//新的WebView调用window.close()的时候回调
                        dlg.dismiss();
                    }
                });
                // The WebView waits for this transport message to attach the child view. Sending
                // it and returning true tells the WebView that the window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);//将新建的WebView保存在transport中
                resultMsg.sendToTarget();//把消息发送出去
                return true;
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress values from 0 to 100 are passed straight to the WebProgress bar.
                mProgress.setWebProgress(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A callback still pending from an earlier chooser is answered with null first, so
                // that earlier request is closed before the new one is stored.
                if (BaseWebActivity.this.filePathCallback != null) {
                    BaseWebActivity.this.filePathCallback.onReceiveValue(null);
                }
                BaseWebActivity.this.filePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The photo file is prepared only when some app can handle image capture.
                if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                    // create the file where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();

                        takePictureIntent.putExtra("PhotoPath", cameraImagePath);

                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();

                    }
                    if (photoFile != null) {
                        // The "file:" path is what onActivityResult returns when the camera sends
                        // no data back. The FileProvider authority must match one the app
                        // declares, otherwise getUriForFile throws IllegalArgumentException.
                        cameraImagePath = "file:" + photoFile.getAbsolutePath();
                        Uri photoURI = FileProvider.getUriForFile(context,
                                context.getPackageName() + ".fileprovider",
                                photoFile);

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // 授予读取该 Uri 的权限
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // If no file could be created, the camera intent is dropped so the chooser
                        // offers only the content picker.
                        takePictureIntent = null;
                    }
                }
                // The main picker accepts any openable content.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");   //type为*/*时候文件选择器能够打开文件管理器
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                // The content picker is the chooser's main intent and the camera is offered as an
                // extra initial choice. Request code 1 routes the result to case 1 of
                // onActivityResult.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "文件选择");
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, 1);
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Keeps the default alert handling.
                return super.onJsAlert(view, url, message, result);
            }
        });
        //---------------------------------------------------------------------以下初始化一些WebSettings的参数
        final WebSettings webSettings = web_view.getSettings();
        //NARROW_COLUMNS：可能的话使所有列的宽度不超过屏幕宽度
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //设置可以使用localStorage
        webSettings.setDomStorageEnabled(true);
        // JavaScript, multiple windows and setJavaScriptCanOpenWindowsAutomatically below together
        // let the page's scripts open windows, which reach onCreateWindow.
        webSettings.setJavaScriptEnabled(true);
        webSettings.supportMultipleWindows();
        //允许访问内容提供者
        webSettings.setAllowContentAccess(true);
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        //设置WebView是否支持多窗口。
        webSettings.setSupportMultipleWindows(true);
        //自适应分辨率
        webSettings.setUseWideViewPort(true);
        //缩放至屏幕大小
        webSettings.setLoadWithOverviewMode(true);
        //WebView是否保存表单数据
        webSettings.setSaveFormData(true);
        //支持通过JS打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //加载图片资源
        webSettings.setLoadsImagesAutomatically(true);
        //文字缩放百分比
        webSettings.setTextZoom(100);
        //适应内容大小
        webSettings.setLoadWithOverviewMode(true);
        //是否允许加载图片。
        webSettings.setLoadsImagesAutomatically(true);
        // This runs after the earlier NARROW_COLUMNS call, so SINGLE_COLUMN is the layout
        // algorithm in effect.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultTextEncodingName("UTF-8");
        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //动态请求权限
        requestPermissionsIfNeeded(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1000);

    }

    /**
     * 获取查询参数
     *
     * @param url  example: https://www.baidu.com/index.php?param1=a&param2=1
     * @param name example: param1
     * @return a
     */
    public final String getQueryParam(String url, String name) {

        // Takes everything after the first "?". Without a "?", indexOf gives -1, so the whole URL
        // is scanned.
        String params = url.substring(url.indexOf("?") + 1);

        String[] paramArr = params.split("&");


        for (String p : paramArr) {

            if (p.startsWith(name + "=")) {
                return p.replace(name + "=", "");
            }
        }


        // "" signals that no pair starts with name=.
        return "";


    }

    /**
     * 处理文件选择页面返回的结果，并交给Web页面的回调
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Case 1 always answers filePathCallback, with null on cancel or when nothing came back,
        // and then clears it so the next chooser starts fresh.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    // No result intent means the camera path is used; otherwise the picked item's
                    // data string becomes the single result.
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (cameraImagePath != null) {
                            results = new Uri[]{Uri.parse(cameraImagePath)};

                        }
                    } else {
                        String dataString = data.getDataString();

                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                filePathCallback.onReceiveValue(results);

                filePathCallback = null;

                return;
            // Case 2 passes data.getData(), or null without data, to uploadCallback and clears it,
            // then falls into default, which just returns.
            case 2:
                Uri singleResult = null;
                if (data != null) {
                    singleResult = data.getData();
                }
                uploadCallback.onReceiveValue(singleResult);
                uploadCallback = null;
            default:
                return;
        }
    }

    /**
     * 用户变更或 accessToken 为空时刷新页面
     */
    @Override
    public void onResume() {
        super.onResume();
        UserBean u = AppHelper.getCurrentUser();
        // Example: on the first resume accessToken is null, so it takes the user's token and the
        // page loads. Returning later with the same user causes no reload, while a different
        // user's token causes a reload.
        if (accessToken == null || (u != null && !accessToken.equals(u.access_token))) {//如果用户更变、或者 accessToken为空
            if (u != null) {
                accessToken = u.access_token;
            }
            reloadPage();
        }


    }

    /**
     * 打开会话
     *
     * @param to 经过URL编码的用户JSON数组
     */
    public final void openChatPage(String to) {
        // Decodes the URL-encoded JSON array and collects each element's "key" string. Any failure
        // is only logged, and the keys gathered before it are kept.
        String uid;
        List<String> uidList = new ArrayList<>();
        try {

            String toDecode = URLDecoder.decode(to, "UTF-8");
            JSONArray jsonArray = new JSONArray(toDecode);
            for (int i = 0; i < jsonArray.length(); i++) {
                uid = jsonArray.getJSONObject(i).getString("key");
                uidList.add(uid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The current user is dereferenced without a check, so one must exist when a chat is
        // opened.
        UserBean userBean = AppHelper.getCurrentUser();
        Map<String, Object> parm = new HashMap<>();
        parm.put("token", userBean.access_token);//用户token
        parm.put("tokenType", userBean.token_type);//token类型
        parm.put("uidList", uidList);//返回的uidList
        parm.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
        parm.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
        parm.put("globalH5Url", ServerConfig.getInstance().oaAppUrl);
        parm.put("currentUid", userBean.userId);//当前用户uid
        parm.put("currentCompanyId", userBean.group);//当前用户所在公司id
        parm.put("groupType", "0");
        // Opens the Flutter route "kChatPage" through FlutterBoost, with the map as its arguments;
        // groupType is always "0".
        FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder().pageName("kChatPage").arguments(parm).build();
        FlutterBoost.instance().open(request);

    }

    /**
     * 所需权限均已授权时调用
     *
     * @param requestCode 请求码
     */
    public void onPermissionsGranted(int requestCode) {
    }

    /**
     * DownloadListener callback that needs no action here.
     */
    @Override
    public void onInitialized() {

    }

    /**
     * Called by the download task with a local file path. The upload target is named after
     * pendingFileUrl, so downloadFile must have set it first, or getBytes fails.
     */
    @Override
    public void uploadFile(String filePath) throws UnsupportedEncodingException {
        File file = new File(filePath);

        String fileUrl = pendingFileUrl;

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] fileNameBytes = fileUrl.getBytes();

        String encode = BytesEncoder.encode(fileNameBytes);
        String encodedFileName = URLEncoder.encode(encode, "utf-8");

        // The encoded name is appended directly after "oa/sysFile/file/update/" on the gateway
        // URL.
        String url_ = ServerConfig.getInstance().gatewayUrl + "oa/sysFile/file/update/" + encodedFileName;

        RequestParams params = new RequestParams(url_);
        params.setHeader("Content-Type", "application/x-www-form-urlencoded");

        params.addBodyParameter("file", file);

        // With multipart on, the file is sent as a multipart part named "file".
        params.setMultipart(true);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // Only failures are reported to the user; success, cancellation and completion do
                // nothing.
                showToast("文件上传失败");
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 下载文件
     *
     * @param fileUrl 待下载的文件url
     */
    public final void downloadFile(String fileUrl) {
        //文件上传的时候需要用到, 先保存
        this.pendingFileUrl = fileUrl;

        // The local file name is the last "/" segment of the resolved URL, so
        // ".../docs/report.pdf" gives "report.pdf". split drops trailing empty parts, so "a/b/"
        // gives "b".
        String fUrl = AppHelper.resolveFileUrl(fileUrl);

        String[] url_arr = fUrl.split("/");
        String filename = url_arr[url_arr.length - 1];
        //下载文件
        fileDownloadTask = new FileDownloadTask(this, filename, fUrl.trim().replace("\\", "/"), Boolean.TRUE, this);
        fileDownloadTask.start();

    }

}
