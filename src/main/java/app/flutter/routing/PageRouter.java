/*
 * Acts as the FlutterBoost delegate that opens pages when Flutter asks for a route. Native routes
 * are chosen by page name: "webNative" opens a web page built from the OA app URL, and
 * "MessageDetailWebNative" hands its arguments to AppHelper.openWorkPage. Any other name opens
 * nothing. Flutter routes open a BaseFlutterBoostActivity on a cached engine. Both push paths
 * start the new activity from FlutterBoost's current activity. popRoute keeps the default
 * behaviour.
 */
package app.flutter.routing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.config.ServerConfig;
import app.util.AppHelper;

import cn.valsavel.gjoamobile.flutter.BaseFlutterBoostActivity;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;

import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.util.Map;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.FlutterBoostDelegate;

public class PageRouter implements FlutterBoostDelegate {

    @Override
    public boolean popRoute(FlutterBoostRouteOptions request) {
        return FlutterBoostDelegate.super.popRoute(request);
    }

    @Override
    public void pushNativeRoute(FlutterBoostRouteOptions request) {
        String pageName = request.pageName();
        Map arguments = request.arguments();
        // Debug description; the result is not used
        new StringBuilder().append("pageName = ").append(pageName).append(", arguments = ").append(arguments);

        Activity currentActivity = FlutterBoost.instance().currentActivity();

        // The three name checks are separate ifs, but the names differ, so at most one branch
        // runs.
        if ("webNative".equals(pageName)) {
            // A missing key becomes an empty string. A key mapped to null throws
            // NullPointerException from toString.
            String title = arguments.containsKey("title") ? arguments.get("title").toString() : "";
            String flowId = arguments.containsKey("id") ? arguments.get("id").toString() : "";
            String clockType = arguments.containsKey("clockType") ? arguments.get("clockType").toString() : "";
            String ymd = arguments.containsKey("ymd") ? arguments.get("ymd").toString() : "";

            Intent intent = new Intent(currentActivity, BaseWebActivity.class);
            // With title "Leave" and id "42", the path starts
            // "work-add?type=Leave&flowId=42&userId=".
            // Each value is encoded on its own first, so an '&', '=' or '%' in it stays part of it.
            String path = "work-add?type=" + Uri.encode(title) + "&flowId=" + Uri.encode(flowId) + "&userId=" + AppHelper.getCurrentUser().userId + "&form_clock_in_split=" + Uri.encode(clockType) + "&form_clock_in_time=" + Uri.encode(ymd) + "&token=";
            // Characters in the allow list stay as they are, so ':', '/', '?', '&', '=' and '%'
            // keep the URL's structure and the values' escapes. Spaces and non-ASCII text are
            // percent-encoded, so a space becomes %20.
            String url = Uri.encode(ServerConfig.getInstance().oaAppUrl + path, "-![.:/,%?&=]");
            // The finished URL travels to BaseWebActivity as the "url" extra.
            intent.putExtra("url", url);
            currentActivity.startActivity(intent);

        }
        if ("kPageSystemMsg".equals(pageName)) {

        }
        if ("MessageDetailWebNative".equals(pageName)) {
            String title = arguments.containsKey("title") ? arguments.get("title").toString() : "";
            String oid = arguments.containsKey("oid") ? arguments.get("oid").toString() : "";
            String type = arguments.containsKey("type") ? arguments.get("type").toString() : "";
            String activeName = arguments.containsKey("activeName") ? arguments.get("activeName").toString() : "";
            String status = arguments.containsKey("status") ? arguments.get("status").toString() : "";
            String flowId = arguments.containsKey("flowId") ? arguments.get("flowId").toString() : "";
            String createUser = arguments.containsKey("createUser") ? arguments.get("createUser").toString() : "";
            String createUserId = arguments.containsKey("createUserId") ? arguments.get("createUserId").toString() : "";
            String nodeId = arguments.containsKey("nodeId") ? arguments.get("nodeId").toString() : "";
            String urgent = arguments.containsKey("urgent") ? arguments.get("urgent").toString() : "";
            String massageType = arguments.containsKey("massageType") ? arguments.get("massageType").toString() : "";

            String companyId = arguments.containsKey("companyId") ? arguments.get("companyId").toString() : "";
            // op defaults to 1 when absent. A value that is not an integer throws
            // NumberFormatException out of pushNativeRoute.
            int op = arguments.containsKey("op") ? Integer.parseInt(arguments.get("op").toString()) : 1;

            // All the values except op are strings passed by position, so swapping two of them
            // still compiles but sends wrong data.
            AppHelper.openWorkPage(currentActivity, op, title, oid, type, activeName, status, flowId, createUser, createUserId, nodeId, urgent, massageType, companyId);

        }
    }

    @Override
    public void pushFlutterRoute(FlutterBoostRouteOptions request) {
        try {
            // The activity uses a shared cached engine. destroyEngineWithActivity(false) keeps
            // that engine alive when this activity closes. The page name becomes the url and the
            // arguments become its URL parameters.
            Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(BaseFlutterBoostActivity.class)
                    .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                    .destroyEngineWithActivity(false)
                    .uniqueId(request.uniqueId())
                    .url(request.pageName())
                    .urlParams(request.arguments())
                    .build(FlutterBoost.instance().currentActivity());
            FlutterBoost.instance().currentActivity().startActivity(intent);
        } catch (Exception e) {
            e.toString();
        }
    }

}
