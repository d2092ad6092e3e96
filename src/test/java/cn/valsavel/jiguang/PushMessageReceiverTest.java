/*
 * Checks which page PushMessageReceiver opens for tapped notification extras, and how it reacts to
 * alias results. setUp signs a user in and opens MainActivity. tap builds a NotificationMessage
 * with the given JSON extras, passes it to onNotifyMessageOpened and returns the next page intent
 * that AppRun reports. The expected user id u1 and the password hash both follow from that
 * sign-in.
 */
package cn.valsavel.jiguang;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.util.HexMd5;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.valsavel.gjoamobile.flutter.BaseFlutterBoostActivity;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.functions.web.BaseWebActivity;
import cn.valsavel.gjoamobile.run.AppRun;
import cn.valsavel.utils.util.model.UserBean;

import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.config.ServerConfig;

/** Tapped notifications and the alias, as the push service hands them to PushMessageReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushMessageReceiverTest {
    /**
     * The signed-in user, whose access_token the salary page must receive as its token argument.
     */
    private UserBean user;

    @Before
    public void setUp() throws Exception {
        AppRun.freshStart();
        user = AppRun.startSignedIn("zhangsan", "123456");
        AppRun.launch(new Intent(AppRun.app(), MainActivity.class));
    }

    /**
     * The notification id is fixed at 7. The tests vary only the extras.
     */
    private static Intent tap(String extras) {
        NotificationMessage message = new NotificationMessage();
        message.notificationId = 7;
        message.notificationExtras = extras;
        new PushMessageReceiver().onNotifyMessageOpened(AppRun.app(), message);
        return AppRun.nextPage(2000);
    }

    @Test
    public void tappedSalaryNoticeOpensTheSalaryPageWithTheUsersToken() {
        Intent page = tap("{\"notice_type\":\"salaryPublish\"}");
        assertEquals(BaseFlutterBoostActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("kSalaryPage", page.getStringExtra(FlutterBoostActivity.EXTRA_URL));
        Map<?, ?> args = (Map<?, ?>) page.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAM);
        assertEquals(user.access_token, args.get("token"));
        assertEquals("u1", args.get("uid"));
        // The password arrives as its HexMd5 hash, not as the plain value used to sign in.
        assertEquals(HexMd5.md5("123456"), args.get("password"));
    }

    @Test
    public void tappedConfigNoticeOpensItsTarget() {
        // A config with h5 opens BaseWebActivity at oaAppUrl plus the h5 path. Each jumpParams
        // pair is added as &key=value after a ?, followed by userId and an empty token, which
        // gives work-type?&from=push&userId=u1&token=.
        Intent page = tap("{\"config\":{\"h5\":\"work-type\",\"jumpParams\":[{\"key\":\"from\",\"value\":\"push\"}]}}");
        assertEquals(BaseWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ServerConfig.getInstance().oaAppUrl + "work-type?&from=push&userId=u1&token=", page.getStringExtra("url"));

        // A config with flutter opens the named Flutter Boost route instead of a web page.
        page = tap("{\"config\":{\"flutter\":\"kCopyToUs\"}}");
        assertEquals("kCopyToUs", page.getStringExtra(FlutterBoostActivity.EXTRA_URL));
    }

    @Test
    public void aliasIsSetAgainWhenSettingItFailed() {
        // Clears the alias first. A result code of 0 then leaves it null, while code 6002 makes
        // the receiver set it again to the user id u1.
        JPushInterface.setAlias(AppRun.app(), 1, null);
        new PushMessageReceiver().onAliasOperatorResult(AppRun.app(), new JPushMessage(0));
        assertEquals(null, JPushInterface.getAlias());

        new PushMessageReceiver().onAliasOperatorResult(AppRun.app(), new JPushMessage(6002));
        assertEquals("u1", JPushInterface.getAlias());
    }
}
