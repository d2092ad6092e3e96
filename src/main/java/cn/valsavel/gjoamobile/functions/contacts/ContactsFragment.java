/*
 * Hosts the web address book in a WebView and turns its gjapp links into native actions.
 * onActivityCreated registers a receiver for the company-change broadcast, configures the WebView,
 * and loads the addressBook page under oaAppUrl with the current access token. When a company
 * change arrives, the receiver reloads the page and refreshes companyId. Links starting with gjapp
 * are split with parseQueryParam and handled by their numeric type; every other URL loads inside
 * the WebView. onDestroy unregisters the receiver registered here.
 */
package cn.valsavel.gjoamobile.functions.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.sign.SignActivity;

import cn.valsavel.utils.basefragment.BaseFragment;

import app.config.ServerConfig;

import app.util.AppHelper;

import com.jaeger.library.StatusBarUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_contacts)
public class ContactsFragment extends BaseFragment {

    @ViewInject(R.id.web_view)
    private WebView web_view;

    /**
     * The current user's group, updated on each company change.
     */
    public String companyId = "";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StatusBarUtil.setTransparentForImageViewInFragment(getActivity(), rootView);
        companyId = AppHelper.getCurrentUser().group;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.valsavel.gjoamobile.company.change");
        // On API 33 and later the receiver is registered as not exported, so only broadcasts sent
        // from within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(companyChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(companyChangeReceiver, intentFilter);
        }

        web_view.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is reported as handled, so the WebView loads nothing for it.
                if (url == null) {
                    return true;
                }
                // Every gjapp link is consumed, even when its type matches none of the branches
                // below.
                if (url.startsWith("gjapp")){
                    String type = parseQueryParam(url, "type");
                    String oid = parseQueryParam(url, "oid");
                    String nid = parseQueryParam(url, "nid");
                    String token = parseQueryParam(url, "token");
                    // A missing or non-numeric type counts as another type and is dropped.
                    int typeInt = type.matches("\\d+") ? Integer.parseInt(type) : 0;
                    // Type 340 opens the contact detail screen for the link's oid value.
                    if (typeInt == 340){
                        Intent in = new Intent(activity, ContactsDetailActivity.class);
                        in.putExtra("id", oid);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(in);
                    }else if (typeInt == 403){
                        // Type 403 sends the app's logout broadcast instead of opening a screen.
                        AppHelper.sendLogOutBroadcast(activity);
                    }else if (typeInt == 1001 || typeInt == 1002){
                        // Types 1001 and 1002 both open SignActivity with the oid, nid and token
                        // values taken from the link.
                        Intent in = new Intent(activity, SignActivity.class);
                        in.putExtra("oid", oid);
                        in.putExtra("nid", nid);
                        in.putExtra("token", token);
                        startActivity(in);
                    }

                    return true;
                }
                // Returning false lets the WebView load ordinary URLs itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // The setters take effect in order and a later call overrides an earlier one, so the
        // layout algorithm ends up as SINGLE_COLUMN rather than NARROW_COLUMNS.
        WebSettings webSettings = web_view.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.supportMultipleWindows();
        webSettings.setAllowContentAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);  // 支持内容重新布局
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setTextZoom(100);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // LOAD_NO_CACHE makes the page load from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The page URL is oaAppUrl plus addressBook, with the current access token as the token
        // query parameter.
        String url = ServerConfig.getInstance().oaAppUrl + "addressBook?token=" + AppHelper.getCurrentUser().access_token;
        web_view.loadUrl(url);
    }

    public final String parseQueryParam(String url, String name){
        String queryStr = url.substring(url.indexOf("?") + 1);
        String[] strs = queryStr.split("&");
        for (String str : strs) {
            if (str.startsWith(name + "=")) {
                return str.replace(name + "=", "");
            }
        }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // xUtils inflates the @ContentView layout and fills the @ViewInject fields here, so
        // web_view is set before onActivityCreated uses it.
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onActivityCreated.
        activity.unregisterReceiver(companyChangeReceiver);
    }

    public BroadcastReceiver companyChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action triggers a reload. The reload requests the same URL again so the
            // page reflects the new company.
            if (action.equals("cn.valsavel.gjoamobile.company.change")){
                web_view.reload();
                companyId = AppHelper.getCurrentUser().group;
            }
        }
    };
}
