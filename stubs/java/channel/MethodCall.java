/* Stand-in for Flutter's MethodCall: the method name (a) and its arguments (a(key)). */
package channel;

import java.util.Map;

public final class MethodCall {
    public final String a;
    public final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
