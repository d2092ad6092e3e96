/*
 * Wraps the window token a view has when it is created, so ids of views in the same window compare
 * equal.
 */
package transition;

import android.os.IBinder;
import android.view.View;

/**
 * A window id made from the view's window token.
 */
public class WindowIdApi14 implements WindowIdImpl {

    public final IBinder token;

    public WindowIdApi14(View view) {
        token = view.getWindowToken();
    }

    @Override
    public boolean equals(Object o) {
        // Tokens are compared by identity. Two ids taken from views with no window, and so a null
        // token, are also equal.
        return o instanceof WindowIdApi14 && ((WindowIdApi14) o).token == token;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null token, which keeps it consistent with equals.
        return token == null ? 0 : token.hashCode();
    }
}
