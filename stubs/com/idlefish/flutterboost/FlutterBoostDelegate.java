// Stand-in for FlutterBoost's delegate (a host, not served by any registry), which the app
// implements: pushFlutterRoute opens a Flutter page, pushNativeRoute opens a native page the Dart
// side asks for, popRoute tells whether the delegate closes a page itself (by default it does not).
package com.idlefish.flutterboost;

public interface FlutterBoostDelegate {
    void pushNativeRoute(FlutterBoostRouteOptions options);

    void pushFlutterRoute(FlutterBoostRouteOptions options);

    default boolean popRoute(FlutterBoostRouteOptions options) {
        return false;
    }
}
