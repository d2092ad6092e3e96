// Stand-in for the host Flutter engine's method channel (not served by any registry): a named
// channel on the engine's messenger. setHandler answers calls from Dart; invoke calls Dart.
package channel;

import io.flutter.plugin.common.BinaryMessenger;

public class NativeChannel {

    public interface Handler {
        void onMethodCall(ChannelCall call, Reply result);
    }

    public interface Reply {
        void send(Object result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public NativeChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.setHandler(name, handler);
    }

    public void invoke(String method, Object arguments) {
        messenger.send(name, new ChannelCall(method, arguments));
    }
}
