// Stand-in for FlutterBoost's default delegate answer (a host, not served by any registry): a
// delegate does not close pages itself, the container does.
package navigation;

import qa.u;

public final class ChatDataChangeListener {
    private ChatDataChangeListener() {
    }

    public static boolean accepts(ChatGroupInfoListener delegate, u request) {
        return false;
    }
}
