// Stand-in for FlutterBoost's event listener (a host, not served by any registry): called with
// the events that the Dart side sends under the key it was registered for.
package com.idlefish.flutterboost;

import java.util.Map;

public interface EventListener {
    void onEvent(String key, Map<String, Object> args);
}
