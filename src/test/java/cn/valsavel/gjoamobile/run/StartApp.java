package cn.valsavel.gjoamobile.run;

import android.app.Activity;
import android.app.Dialog;

import cn.valsavel.gjoamobile.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app from its launcher activity against the server
 * replacement, prints what each screen shows and saves target/screens/*.png. Not a test of its
 * own; kept out of the default run (surefire excludes it).
 *
 * -Dstart.user=NAME -Dstart.password=PW starts as that user, signed in earlier (the main screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Before
    public void setUp() throws Exception {
        System.out.println("server replacement: " + AppRun.freshStart().baseUrl());
    }

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            AppRun.startSignedIn(user, System.getProperty("start.password", "123456"));
        }
        Activity screen = AppRun.launch();
        AppRun.show(screen, "01-" + screen.getClass().getSimpleName());
        List<Dialog> dialogs = AppRun.dialogs();
        if (!dialogs.isEmpty() && dialogs.get(0).findViewById(R.id.agree) != null) {
            System.out.println("-> agree");
            dialogs.get(0).findViewById(R.id.agree).performClick();
        }
        screen = AppRun.follow(5000);
        // the screen's data and prompts (an invitation) come from the server a little later
        AppRun.settle(1500);
        AppRun.show(screen, "02-" + screen.getClass().getSimpleName());
    }
}
