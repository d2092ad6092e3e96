// Stand-in for FlutterBoost's delegate (a host, not served by any registry), which the app
// implements: openFlutterPage opens a Flutter page, handle opens a native page the Dart side asks
// for, canHandle tells whether the delegate closes a page itself.
package navigation;

import qa.u;

public interface ChatGroupInfoListener {
    boolean canHandle(u request);

    void handle(u request);

    void openFlutterPage(u request);
}
