/* Stand-in for Flutter's BinaryMessenger: keeps the method-call handlers by channel name; the host plays the Dart side. */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    /** Registers the handler for a channel name; null removes it. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Sends a method call, as the Dart side would, to the handler registered under the channel
     * name; it runs on the calling thread. Returns false when no handler is registered.
     */
    public boolean invokeMethod(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return true;
    }
}
