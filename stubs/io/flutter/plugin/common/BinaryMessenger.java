// Stand-in for the host Flutter engine's messenger (not served by any registry). It keeps the
// method-channel handlers the app sets, keeps the calls the app makes to Dart, and hands a call
// that Dart would make to the handler of its channel.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> callsToDart = new ArrayList<>();

    public void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the app to Dart: kept, as no Dart answers it. */
    public void send(String channel, MethodCall call) {
        callsToDart.add(call);
    }

    public List<MethodCall> getCallsToDart() {
        return callsToDart;
    }

    /**
     * Calls the handler of the channel as Dart would; the list receives what the handler replies,
     * now or later, and stays empty when no handler answers.
     */
    public List<Object> callFromDart(String channel, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), replies::add);
        }
        return replies;
    }
}
