/*
 * Static helpers shared across the app. They read the signed-in user from the local database, turn
 * that user's stored auth JSON into parameter maps for other screens, show alert dialogs, and
 * route jump descriptions to a web page, a Flutter page or a native activity. Routing runs from
 * openAppTarget to openTarget, which tries h5 first, then flutter, then android. The Flutter
 * branch starts from buildLoginParams, so each Flutter page gets the session fields plus its own
 * jumpParams. Database reads and writes go through the manager held by the application instance.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.TypedValue;

import auth.AuthInfo;
import app.callback.ActionCallback;
import app.config.ServerConfig;
import com.alibaba.fastjson.JSON;
import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.invite.InviteCountAlertView;
import cn.valsavel.gjoamobile.functions.my.model.UserDrsModel;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;
import cn.valsavel.utils.dialog.SyjAlertView;
import cn.valsavel.utils.util.model.CompanyExtendModel;
import cn.valsavel.utils.util.model.CompanyModel;
import cn.valsavel.utils.util.model.PublicAuthModel;
import cn.valsavel.utils.util.model.UserBean;
import cn.valsavel.utils.util.model.UserPrivateAuth;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xutils.DbManager;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

public class AppHelper {
    /**
     * Returns true only when the string parses as a JSON object whose jump value is an object
     * holding a non-empty app object. For example, {"jump":{"app":{"h5":"x"}}} gives true, while
     * {"jump":{"app":{}}}, a null string or an empty string gives false. This is the same path
     * that openAppTarget follows.
     */
    public static boolean hasAppJump(String string) {
        if (string != null && string.length() > 0) {
            Map<String, Object> map = JSON.parseObject(string);
            if (map.containsKey("jump")) {
                Object jump = map.get("jump");
                if (jump instanceof Map) {
                    Map<String, Object> jumpMap = (Map<String, Object>) jump;
                    if (jumpMap.containsKey("app")) {
                        Object app = jumpMap.get("app");
                        if (((Map<String, Object>) app).size() > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the argument map for Flutter pages from the current user row and the server
     * addresses; uid and currentUid both carry the user id. Company name, logo and code are added
     * only when currentAuths parses to a company list with an entry whose objectId equals the
     * user's group.
     */
    public static Map<String, Object> buildLoginParams(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("login", context.MODE_PRIVATE);
        UserBean currentUser = getCurrentUser();
        Map<String, Object> params = new HashMap<>();
        params.put("token", currentUser.access_token);
        params.put("tokenType", currentUser.token_type);
        params.put("uid", currentUser.userId);
        params.put("username", currentUser.fullName);
        params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
        params.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
        params.put("globalH5Url", ServerConfig.getInstance().oaAppUrl);
        params.put("currentCompanyId", currentUser.group);
        params.put("userHeaderUrl", MyApplication.getApplicationInstance().getHeadImg());
        params.put("currentUid", currentUser.userId);

        String currentAuths = getCurrentUser().currentAuths;
        String currentCompanyId = getCurrentUser().group;

        if (currentAuths != null && !currentAuths.isEmpty() && currentCompanyId != null) {
            Gson gson = new Gson();
            PublicAuthModel publicAuthModel = gson.fromJson(currentAuths, PublicAuthModel.class);
            if (publicAuthModel.company != null && publicAuthModel.company.size() > 0) {
                for (CompanyModel companyModel : publicAuthModel.company
                ) {
                    if (companyModel.objectId.equals(currentCompanyId)) {
                        params.put("company", companyModel.objectName.trim());
                        if (companyModel.extend != null) {
                            if (companyModel.extend.logo != null && companyModel.extend.logo.length() > 0) {
                                // The logo field holds a file id, which is turned into a download
                                // address under the gateway's file-manager path, the same form
                                // resolveFileUrl builds for values without a slash.
                                params.put("companyLogo", ServerConfig.getInstance().gatewayUrl + "file-manager/file/simple/" + companyModel.extend.logo);
                            }
                        }

                        if (companyModel.code != null) {
                            params.put("companyCode", companyModel.code);
                        }

                        // Stops at the first matching company, so later entries with the same id
                        // are ignored.
                        break;
                    }
                }
            }
        }

        // Falls back to an empty string when nothing was saved under TempPD.
        params.put("password", sharedPreferences.getString("TempPD", ""));//登录密码
        return params;
    }


    /**
     * Returns null when the package lookup throws, so callers must check before reading fields.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName,
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Yields an empty string when the version name is null or empty, and also when the lookup
     * throws, so the result is never null.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    0);
            version = packageInfo.versionName;
            if (version == null || version.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * Returns an empty map when there is no user, no auth JSON or no private auths. Otherwise it
     * finds the private auth for the user's group, then the company with the same id inside it,
     * and fills action, currentCompanyId and three logo fields, with missing logos as empty
     * strings. The map also stays empty if that company has no extend block.
     */
    public static Map<String, Object> getCompanyLogos() {
        Map<String, Object> params = new HashMap<>();
        UserBean userBean = getCurrentUser();
        if (userBean == null || userBean.userId == null) {
            return params;
        }

        String allAuth = getCurrentUser().auth;
        if (allAuth == null || allAuth.isEmpty()) {
            return params;
        }

        Gson gson = new Gson();
        AuthInfo authInfo = gson.fromJson(allAuth, AuthInfo.class);

        if (authInfo.privateAuths == null || authInfo.privateAuths.size() <= 0) {
            return params;
        }

        for (UserPrivateAuth userPrivateAuth : authInfo.privateAuths
        ) {
            if (userPrivateAuth.groupId.equals(userBean.group)) {
                for (CompanyModel companyModel : userPrivateAuth.auths.company
                ) {
                    if (companyModel.objectId.equals(userBean.group)) {
                        CompanyExtendModel companyExtendModel = companyModel.extend;
                        if (companyExtendModel != null) {
                            String logo = companyExtendModel.logo;
                            String leftLogo = companyExtendModel.leftLogo;
                            String bottomLogo = companyExtendModel.bottomLogo;
                            if (logo == null) {
                                logo = "";
                            }

                            if (leftLogo == null) {
                                leftLogo = "";
                            }

                            if (bottomLogo == null) {
                                bottomLogo = "";
                            }
                            params.put("action", "currentCompanyLogo");
                            params.put("currentCompanyId", userBean.group);
                            params.put("logo", logo);
                            params.put("leftLogo", leftLogo);
                            params.put("bottomLogo", bottomLogo);
                        }
                        break;
                    }
                }
                // Both loops stop at the first match, so only the first private auth for the group
                // is searched, even if it holds no matching company.
                break;
            }
        }
        return params;
    }

    /**
     * Takes the first row in descending id order. Returns null when the database manager is
     * missing, the table has no row or the query throws.
     */
    public static UserBean getCurrentUser() {
        DbManager dbManager = MyApplication.getApplicationInstance().getDbManager();
        UserBean userBean = null;
        if (dbManager != null) {
            try {
                userBean = dbManager.selector(UserBean.class).orderBy("id", true).findFirst();
                return userBean;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userBean;
    }

    /**
     * Maps null to an empty string and anything else to its toString text, so callers building
     * URLs or checking lengths get a non-null string.
     */
    public static String toSafeString(Object object) {
        String string = "";
        if (object != null) {
            string += object.toString();
        }
        return string;
    }


    /**
     * Reports failure through the boolean instead of throwing, including the case where the
     * database manager is missing.
     */
    public static boolean updateInDb(Object object) {
        DbManager dbManager = MyApplication.getApplicationInstance().getDbManager();
        try {
            dbManager.update(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same failure handling as updateInDb, but stores the object with save instead of update.
     */
    public static boolean saveToDb(Object object) {
        DbManager dbManager = MyApplication.getApplicationInstance().getDbManager();
        try {
            dbManager.save(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a non-cancelable dialog with a fixed 确定 positive button. The negative button appears
     * only when negativeStr is non-null, and with no listener it just dismisses the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener listener, String negativeStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", listener);
        if (negativeStr != null) {
            builder.setNegativeButton(negativeStr, null);
        }
        builder.show();
    }

    /**
     * Like showConfirmDialog but with a caller-chosen positive label; listener2 is attached only
     * when negativeStr is non-null, and otherwise it is never invoked.
     */
    public static void showTwoButtonDialog(Context context, String title, String message, DialogInterface.OnClickListener listener, String positiveStr, DialogInterface.OnClickListener listener2, String negativeStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveStr, listener);
        if (negativeStr != null) {
            builder.setNegativeButton(negativeStr, listener2);
        }
        builder.show();
    }


    /**
     * Shows the custom dialog with no title and no cancel callback.
     */
    public static void showMessageDialog(Context context, String msg, ActionCallback confirmCallback) {
        showSyjDialog(context, null, msg, confirmCallback, null);
    }


    public static void showInviteDialog(Context context, int inviteCount, boolean autoLogin) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        InviteCountAlertView inviteDialog = new InviteCountAlertView(context, inviteCount, autoLogin);
        alertDialog.setView(inviteDialog).create();
        AlertDialog dialog = alertDialog.show();
        // The custom view needs the dialog returned by show() so it can close itself, so setDialog
        // must come after show.
        inviteDialog.setDialog(dialog);
    }

    public static void showSyjDialog(Context context, String title, String message, ActionCallback confirmCallback, ActionCallback cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        SyjAlertView syjAlertView = new SyjAlertView(context, title, message, confirmCallback, cancelCallback);
        builder.setView(syjAlertView).create();
        AlertDialog dialog = builder.show();
        // Same order as showInviteDialog: the view receives the shown dialog only after show
        // returns.
        syjAlertView.setDialog(dialog);
    }

    /**
     * Collects distinct non-empty position names for the given company and joins them with 、. The
     * HashSet drops duplicates, so the names do not keep the list order. A null list yields an
     * empty string.
     */
    public static String getPositionNames(List<UserDrsModel> list, String companyId) {
        Set<String> strings = new HashSet<>();
        String names = "";
        if (list != null) {
            for (UserDrsModel drsUser : list) {
                if ("position".equals(drsUser.type) && AppHelper.toSafeString(drsUser.objectName).length() > 0
                        && companyId.equals(drsUser.groupId)) {
                    strings.add(AppHelper.toSafeString(drsUser.objectName));
                }
            }
            names = String.join("、", new ArrayList<>(strings));
        }
        return names;
    }

    /**
     * Same as getPositionNames, but for entries typed department.
     */
    public static String getDepartmentNames(List<UserDrsModel> list, String companyId) {
        Set<String> strings = new HashSet<>();
        String names = "";
        if (list != null) {
            for (UserDrsModel drsUser : list) {
                if ("department".equals(drsUser.type) && AppHelper.toSafeString(drsUser.objectName).length() > 0
                        && companyId.equals(drsUser.groupId)) {
                    strings.add(AppHelper.toSafeString(drsUser.objectName));
                }
            }
            names = String.join("、", new ArrayList<>(strings));
        }
        return names;
    }

    /**
     * Unwraps jump.app and hands its JSON text to openTarget; nothing happens if the string is
     * empty or either key is missing.
     */
    public static void openAppTarget(Context context, String targets) {
        if (targets == null || targets.length() <= 0) {
            return;
        }

        Map<String, Object> map = JSON.parseObject(targets);

        if (map.containsKey("jump")) {
            Object jump = map.get("jump");
            if (jump instanceof Map) {
                Map<String, Object> jumpMap = (Map<String, Object>) jump;
                if (jumpMap.containsKey("app")) {
                    Object app = jumpMap.get("app");
                    AppHelper.openTarget(context, app.toString());
                }
            }
        }
    }

    /**
     * Opens one target description: h5 wins over flutter, and flutter wins over android.
     * jumpParams is a list of key/value objects passed to whichever branch runs.
     */
    public static void openTarget(Context context, String targets) {
        if (targets == null || targets.length() <= 0) {
            return;
        }

        Map<String, Object> map = JSON.parseObject(targets);
        String target = map.containsKey("android") ? map.get("android").toString() : "";
        String targetFlutter = map.containsKey("flutter") ? map.get("flutter").toString() : "";
        String targetWeb = map.containsKey("h5") ? map.get("h5").toString() : "";

        List<Object> jumpParams = new ArrayList<>();

        if (map.containsKey("jumpParams")) {
            jumpParams = JSON.parseArray(map.get("jumpParams").toString());
        }

        if (targetWeb != null && !targetWeb.isEmpty()) {
            Intent intent;
            intent = new Intent(context, BaseWebActivity.class);
            String param = "";
            for (Object obj : jumpParams) {
                Map<String, Object> objectMap = JSON.parseObject(obj.toString());
                param += "&" + objectMap.get("key") + "=" + objectMap.get("value");
            }

            // Example: h5 "page" with one param {key:a, value:1} gives page?&a=1. Then
            // &userId=<id>&token= is appended, and the whole string is prefixed with oaAppUrl and
            // encoded.
            String out = targetWeb + "?" + param;

            out += "&userId=" + getCurrentUser().userId + "&token=";
            // Characters in the allowed set are left as they are, so separators and existing
            // percent escapes survive; the parameter values are inserted as given.
            String encodeUrl = Uri.encode(ServerConfig.getInstance().oaAppUrl + out, "-![.:/,%?&=]");
            intent.putExtra("url", encodeUrl);
            // NEW_TASK allows the start from a context that is not an activity, and CLEAR_TOP
            // reuses an existing web activity in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (targetFlutter != null && !targetFlutter.isEmpty()) {
            Map<String, Object> params = AppHelper.buildLoginParams(context);

            for (Object o : jumpParams
            ) {
                Map<String, Object> objectMap = JSON.parseObject(o.toString());
                // Jump parameters are added after the login fields, so a key such as token
                // replaces the session value.
                params.put(objectMap.get("key").toString(), objectMap.get("value"));
            }

            FlutterBoostRouteOptions request = new FlutterBoostRouteOptions.Builder()
                    .pageName(targetFlutter)
                    .arguments(params)
                    .build();

            FlutterBoost.instance().open(request);

        } else if (target != null && !target.isEmpty()) {
            Intent intent;
            try {
                // The android value must be a fully qualified class name; an unknown name is only
                // logged and nothing opens.
                Class<?> targetClass = Class.forName(target);
                intent = new Intent(context, targetClass);

                for (Object obj : jumpParams) {
                    Map<String, Object> objectMap = JSON.parseObject(obj.toString());
                    // Every value is passed as a string extra, whatever its JSON type.
                    intent.putExtra(objectMap.get("key").toString(), objectMap.get("value").toString());
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a relative web page path by type: 1 is the work detail with each field escaped
     * separately, 2 is the type list and 3 is the add form. Any other type opens oaAppUrl with no
     * path.
     */
    public static void openWorkPage(Context context, int type, String name, String id, String dataType, String activeName, String status, String flowId, String createUser
            , String createUserId, String nodeId, String urgent, String messageType, String groupId) {
        Intent intent = new Intent(context, BaseWebActivity.class);
        String url = "";
        if (type == 1) {
            url = "work-detail" + "?id=" + Uri.encode(toSafeString(id)) + "&type=" + Uri.encode(toSafeString(dataType))
                    + "&activeName=" + Uri.encode(toSafeString(activeName)) + "&status=" + Uri.encode(toSafeString(status))
                    + "&flowId=" + Uri.encode(toSafeString(flowId)) + "&createUser=" + Uri.encode(toSafeString(createUser))
                    + "&createUserId=" + Uri.encode(toSafeString(createUserId))
                    + "&nodeId=" + Uri.encode(toSafeString(nodeId))
                    + "&urgent=" + Uri.encode(toSafeString(urgent)) + "&companyId=" + Uri.encode(toSafeString(groupId))
                    + "&massageType=" + Uri.encode(toSafeString(messageType))
                    + "&userId=" + getCurrentUser().userId + "&token=";
        } else if (type == 2) {
            url = "work-type?token=";
        } else if (type == 3) {
            url = "work-add?type=" + Uri.encode(dataType) + "&flowId=" + Uri.encode(flowId)
                    + "&userId=" + getCurrentUser().userId + "&token=";
        }

        // 各参数值已单独编码，整体编码时保留其中的 %
        String encodeUrl = Uri.encode(ServerConfig.getInstance().oaAppUrl + url, "-![.:/,%?&=]");
        intent.putExtra("url", encodeUrl);
        context.startActivity(intent);
    }


    public static int dpToPx(Context context, int dp) {
        // The int cast truncates; for example, 3 dp at density 1.5 is 4.5 and becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void sendLogOutBroadcast(Context context) {
        // Does nothing while loggedIn is false, so no broadcast goes out when no session is
        // active.
        if (!MyApplication.getApplicationInstance().loggedIn) {
            return;
        }

        Intent intent = new Intent("log_out_action");
        intent.putExtra("type", "broadcast_log_out");
        context.sendBroadcast(intent);
    }

    /**
     * Full http addresses and null pass through unchanged. A value with a slash is treated as a
     * path under serverUrl, and one without as a file id under the gateway file-manager path; for
     * example, abc becomes gatewayUrl + file-manager/file/simple/abc.
     */
    public static String resolveFileUrl(String url) {
        String fileUrl = url;
        if (fileUrl != null && !fileUrl.startsWith("http")) {
            if (fileUrl.contains("/")) {
                fileUrl = ServerConfig.getInstance().serverUrl + fileUrl;
            } else {
                fileUrl =ServerConfig.getInstance().gatewayUrl+"file-manager/file/simple/" + fileUrl;
            }
        }
        return fileUrl;
    }
}
