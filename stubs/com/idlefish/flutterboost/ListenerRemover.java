// Stand-in for FlutterBoost's listener remover (a host, not served by any registry): given back
// when an event listener is registered; remove unregisters it.
package com.idlefish.flutterboost;

public interface ListenerRemover {
    void remove();
}
