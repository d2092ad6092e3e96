/*
 * Robolectric tests of the Contacts tab's web address book and of the contact detail screen, each
 * starting from a fresh server with a user signed in. contactsTab launches the app, switches to
 * the Contacts tab and returns its WebView. The tests then fetch the loaded page over HTTP
 * themselves and hand its gjapp: links to the WebView's client, as a tap would. details opens
 * ContactsDetailActivity for a user id and waits until its rows are bound. click spaces clicks out
 * past the library's 300 ms guard.
 */
package cn.valsavel.gjoamobile.functions.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ServerConfig;
import app.util.AppHelper;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.flutter.BaseFlutterBoostActivity;
import cn.valsavel.gjoamobile.functions.attendance.AttendanceFragment;
import cn.valsavel.gjoamobile.functions.attendance.spinner.NiceSpinner;
import cn.valsavel.gjoamobile.functions.login.LoginActivity;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.gjoamobile.sign.SignActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.OaServer;

/** The Contacts tab (the web address book and its gjapp: links) and a contact's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTest {
    private OaServer server;
    /**
     * Set by contactsTab so a test can later switch tabs on the same main screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
        // Every test here starts signed in as the same user.
        AppRun.startSignedIn("zhangsan", "123456");
    }

    @Test
    public void addressBookLinkOpensTheContactsDetails() throws Exception {
        WebView web = contactsTab();
        String url = shadowOf(web).getLastLoadedUrl();
        // The address book URL carries the current access token.
        assertEquals(ServerConfig.getInstance().oaAppUrl + "addressBook?token=" + AppHelper.getCurrentUser().access_token, url);

        // The page links each colleague as the H5 app does; the WebView hands the link to its client.
        Matcher link = Pattern.compile("href=\"(gjapp:[^\"]*oid=u2)\"").matcher(fetch(url));
        assertTrue(link.find());
        // true means the client handled the link itself instead of letting the WebView load it.
        assertTrue(client(web).shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&")));

        Activity detail = AppRun.follow(5000);
        assertTrue(detail instanceof ContactsDetailActivity);
        RecyclerView list = detail.findViewById(R.id.list_lv);
        // A bound row at position 6 shows the list holds the contact's rows.
        AppRun.await("the contact's rows", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(6) != null, 5000);
        assertEquals("李四", ((TextView) detail.findViewById(R.id.bigNameTv)).getText().toString());
        List<String> texts = AppRun.texts(list);
        // The assertion message lists all texts found, so a failure shows what the list holds.
        assertTrue(texts.toString(), texts.containsAll(List.of("姓名", "李四", "部门", "手机号码", "13800000002", "lisi@example.com")));
    }

    @Test
    public void detailsDialTheNumberShowTheAvatarAndStartAChat() {
        ContactsDetailActivity detail = details("u2");
        RecyclerView list = detail.findViewById(R.id.list_lv);

        // Row 5 holds the phone number; tapping it opens the dialer with a tel: URI rather than
        // placing a call.
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        Intent dial = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());

        click(detail.findViewById(R.id.userHeaderRIV));
        // The avatar opens the image page with the full URL resolved from the contact's head file
        // id.
        assertEquals(AppHelper.resolveFileUrl("head2"), flutterPage("kImageDetailPage").get("imageUrl"));

        click(detail.findViewById(R.id.sendMessage));
        Map<?, ?> chat = flutterPage("kChatPage");
        // The chat page gets the contact's id and name.
        assertEquals("u2", chat.get("uid"));
        assertEquals("李四", chat.get("username"));

        click(detail.findViewById(R.id.goBack));
        // The back button finishes the screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void noChatWithOneself() {
        // u1 is the signed-in user's own id.
        ContactsDetailActivity detail = details("u1");
        click(detail.findViewById(R.id.sendMessage));
        assertEquals("暂不支持给自己发送消息", ShadowToast.getTextOfLatestToast());
        // Besides the toast, no page is started.
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    }

    @Test
    public void pageLinksSignOutAndOpenSigning() {
        WebView web = contactsTab();
        // The sign link's oid and nid are passed on to the signing screen.
        client(web).shouldOverrideUrlLoading(web, "gjapp://sign?type=1001&oid=b1&nid=nd1&token=t");
        Intent sign = AppRun.awaitStarted(5000);
        assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("b1", sign.getStringExtra("oid"));
        assertEquals("nd1", sign.getStringExtra("nid"));

        // A logout link of type 403 signs out and opens the login screen.
        client(web).shouldOverrideUrlLoading(web, "gjapp://logout?type=403");
        AppRun.idle();
        assertEquals(LoginActivity.class.getName(), AppRun.awaitStarted(5000).getComponent().getClassName());
    }

    @Test
    public void aLinkWithoutATypeIsDropped() {
        WebView web = contactsTab();
        // A link without a type is still consumed, so the WebView does not navigate to it.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "gjapp://open?oid=u2"));
    }

    @Test
    public void noChatWhileTheDetailsAreMissing() {
        // u9 has no details on the server.
        ContactsDetailActivity detail = (ContactsDetailActivity) AppRun.launch(
                new Intent(AppRun.app(), ContactsDetailActivity.class).putExtra("id", "u9"));
        click(detail.findViewById(R.id.sendMessage));
        // No chat page starts while the details are missing.
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    }

    private WebView contactsTab() {
        AppRun.launch();
        main = (MainActivity) AppRun.follow(5000);
        main.findViewById(R.id.tab_contacts).performClick();
        AppRun.idle();
        View web = main.findViewById(R.id.web_view);
        // isShown also requires every ancestor to be visible, so the Contacts tab really shows the
        // web view.
        assertTrue(web.isShown());
        return (WebView) web;
    }

    @Test
    public void companySwitchReloadsTheAddressBookOfTheChosenCompany() throws Exception {
        WebView web = contactsTab();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(fetch(url).contains("oid=u2"));

        main.findViewById(R.id.tab_attendance).performClick();
        AttendanceFragment workbench = (AttendanceFragment) main.currentFragment;
        NiceSpinner spinner = workbench.getView().findViewById(R.id.spinner_company_name);
        // Waits until both companies have loaded into the spinner.
        AppRun.await("the companies", () -> spinner.items.size() == 2, 8000);
        try {
            spinner.performClick();
            spinner.popupWindow.performItemClick(1);
            AppRun.await("the switch", () -> "c2".equals(AppHelper.getCurrentUser().group), 5000);
            // Exactly one reload follows the switch.
            AppRun.await("the reload", () -> shadowOf(web).getReloadInvocations() == 1, 5000);

            // the reload repeats the page loaded before, with the token of the earlier company
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            // The same URL now returns the other company's colleagues, so the page's contents
            // follow the user's current company on the server rather than the token in the URL.
            String page = fetch(url);
            assertTrue(page.contains("oid=u3"));
            assertFalse(page.contains("oid=u2"));
        } finally {
            synchronized (server) {
                // Puts the stored default company back to c1.
                server.db.getJSONArray("users").getJSONObject(0).put("defaultGroup", "c1");
            }
        }
    }

    /** xUtils drops a click that comes within 300 ms of the one before. */
    private static void click(View view) {
        // Waiting 350 ms keeps each click more than 300 ms after the previous one.
        AppRun.settle(350);
        view.performClick();
    }

    private static WebViewClient client(WebView web) {
        // The shadow returns the client the app installed on the WebView.
        return shadowOf(web).getWebViewClient();
    }

    private static ContactsDetailActivity details(String userId) {
        Intent intent = new Intent(AppRun.app(), ContactsDetailActivity.class).putExtra("id", userId);
        ContactsDetailActivity detail = (ContactsDetailActivity) AppRun.launch(intent);
        RecyclerView list = detail.findViewById(R.id.list_lv);
        // Same readiness check as in the first test: row 6 must be bound.
        AppRun.await("the contact's rows", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(6) != null, 5000);
        return detail;
    }

    /** The arguments of the Flutter page the app opened last, checked by name. */
    private static Map<?, ?> flutterPage(String name) {
        Intent page = AppRun.awaitStarted(5000);
        assertEquals(BaseFlutterBoostActivity.class.getName(), page.getComponent().getClassName());
        // The page name and its arguments are read by the literal keys url and url_param.
        assertEquals(name, page.getStringExtra("url"));
        return (Map<?, ?>) page.getSerializableExtra("url_param");
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole response body as UTF-8; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
