// Stand-in for the host Flutter engine's method call (not served by any registry): a method name
// and its arguments.
package channel;

public class ChannelCall {
    public final String methodName;
    public final Object arguments;

    public ChannelCall(String methodName, Object arguments) {
        this.methodName = methodName;
        this.arguments = arguments;
    }
}
