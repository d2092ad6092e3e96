/*
 * Drives the app's start-up in Robolectric against the OaServer that AppRun.freshStart returns.
 * setUp gets that server again before every test. The first test launches with no signed-in user
 * and walks the consent dialog through to the sign-in screen. The second signs in beforehand,
 * expects the main screen and a launcher badge, then sends the log-out broadcast and checks that
 * the sign-in state, the TempPD entry and the badge are cleared. The third puts an invite into the
 * server's database and checks that its dialog appears once and not again after it is dismissed.
 */
package cn.valsavel.gjoamobile.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.util.AppHelper;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.login.LoginActivity;
import cn.valsavel.gjoamobile.functions.tabbar.MainActivity;
import cn.valsavel.gjoamobile.welcome.WelcomeActivity;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import monitor.ActivityMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.OaServer;

/** The start: consent on a first start, then the sign-in or the main screen; sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    /**
     * Kept so a test can edit server.db while holding the server's own lock, as the invitation
     * test does.
     */
    private OaServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state that AppRun.freshStart sets up
        // and from the server it returns.
        server = AppRun.freshStart();
    }

    @Test
    public void firstStartAsksConsentAndAgreeingOpensSignIn() {
        Activity welcome = AppRun.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        List<Dialog> dialogs = AppRun.dialogs();
        // There is exactly one dialog, the consent prompt, and no user is signed in yet.
        assertEquals(1, dialogs.size());
        assertFalse(AppRun.app().loggedIn);

        // Tapping the dialog's agree button is what moves the app on. The next started activity is
        // then waited for rather than read at once.
        dialogs.get(0).findViewById(R.id.agree).performClick();

        Intent next = AppRun.awaitStarted(5000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Agreeing stores 1 under protocolPop. The -1 default makes a missing entry fail this
        // check instead of reading as 0.
        assertEquals(1, AppRun.app().getSharedPreferences("protocolPop", Context.MODE_PRIVATE).getInt("protocolPop", -1));
        assertTrue(welcome.isFinishing());
        // Starts the intent the app asked for, so the test ends on the sign-in screen itself.
        AppRun.launch(next);
    }

    @Test
    public void signedInStartOpensMainAndLogOutReturnsToSignIn() throws Exception {
        // Signing in before launch makes the start skip both consent and sign-in. No dialog
        // appears, and following the next start lands on MainActivity.
        AppRun.startSignedIn("zhangsan", "123456");
        assertTrue(AppRun.app().loggedIn);
        AppRun.launch();
        assertTrue(AppRun.dialogs().isEmpty());
        Activity main = AppRun.follow(5000);
        assertTrue(main instanceof MainActivity);
        // the workbench's approval counts reach the launcher badge
        AppRun.await("the badge", () -> JPushInterface.getBadgeNumber() > 0, 5000);

        // The broadcast is sent from the main screen. The idle call lets the queued work run
        // before the checks below read its effects.
        AppHelper.sendLogOutBroadcast(main);
        AppRun.idle();

        // Log-out must start LoginActivity and finish the main screen. It must also clear the
        // signed-in flags on both the application and AppHelper's current user, empty TempPD in
        // the login preferences, and reset the badge that was above zero.
        assertEquals(LoginActivity.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(AppRun.app().loggedIn);
        assertFalse(AppHelper.getCurrentUser().isLogin);
        assertEquals("", AppRun.app().getSharedPreferences("login", Context.MODE_PRIVATE).getString("TempPD", ""));
        assertEquals(0, JPushInterface.getBadgeNumber());
    }

    @Test
    public void pendingInvitationIsShownUntilHandled() throws Exception {
        // An invite with status "0" for group c2 is added to the server's invites array under the
        // server lock. The signed-in user therefore finds one invitation on start.
        JSONObject invite = new JSONObject();
        invite.put("id", "inv-test");
        invite.put("userId", "u2");
        invite.put("groupId", "c2");
        invite.put("status", "0");
        invite.put("createTime", "2024-05-06 10:00:00");
        synchronized (server) {
            server.db.getJSONArray("invites").add(invite);
        }
        // The finally block removes the same invite under the same lock. Later tests on this
        // server then never see it, even when an assertion here fails.
        try {
            AppRun.startSignedIn("lisi", "123456");
            AppRun.launch();
            Activity main = AppRun.follow(5000);
            // The dialog appears asynchronously. The test therefore waits until ActivityMonitor
            // reports it shown on this main screen before it counts dialogs.
            AppRun.await("the invitation dialog on the main screen", () -> ActivityMonitor.getInstance(main).shownOn == main, 5000);
            assertEquals(1, AppRun.dialogs().size());
            Dialog dialog = AppRun.dialogs().get(0);
            // count_text shows 1, matching the single invite added above.
            assertEquals("1", ((TextView) dialog.findViewById(R.id.count_text)).getText().toString());

            // Cancelling counts as handling the invite: inviteHandled becomes true, and
            // relaunching MainActivity shows no dialog.
            dialog.findViewById(R.id.cancel_btn).performClick();
            assertTrue(ActivityMonitor.getInstance(main).inviteHandled);
            AppRun.launch(new Intent(main, MainActivity.class));
            assertTrue(AppRun.dialogs().isEmpty());
        } finally {
            synchronized (server) {
                server.db.getJSONArray("invites").remove(invite);
            }
        }
    }
}
