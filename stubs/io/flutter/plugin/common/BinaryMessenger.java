// Stand-in for the host Flutter engine's messenger (not served by any registry). It keeps the
// method-channel handlers the app sets, keeps the calls the app makes to Dart, and hands a call
// that Dart would make to the handler of its channel.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import channel.ChannelCall;
import channel.NativeChannel;

public class BinaryMessenger {
    private final Map<String, NativeChannel.Handler> handlers = new HashMap<>();
    private final List<ChannelCall> callsToDart = new ArrayList<>();

    public void setHandler(String channel, NativeChannel.Handler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the app to Dart: kept, as no Dart answers it. */
    public void send(String channel, ChannelCall call) {
        callsToDart.add(call);
    }

    public List<ChannelCall> getCallsToDart() {
        return callsToDart;
    }

    /**
     * Calls the handler of the channel as Dart would; the list receives what the handler replies,
     * now or later, and stays empty when no handler answers.
     */
    public List<Object> callFromDart(String channel, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        NativeChannel.Handler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new ChannelCall(method, arguments), replies::add);
        }
        return replies;
    }
}
