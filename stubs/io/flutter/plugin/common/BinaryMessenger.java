// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger): it keeps one
// handler a channel name, as Flutter does, and passes messages as objects, with no codec. The
// Dart side is played through callFromDart and setDartHandler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, Function<Object, Object>> dartHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @SuppressWarnings("unchecked")
    <T> void send(String channel, T message, BasicMessageChannel.Reply<T> callback) {
        Function<Object, Object> dart = dartHandlers.get(channel);
        T reply = dart == null ? null : (T) dart.apply(message);
        if (callback != null) {
            callback.reply(reply);
        }
    }

    /** Plays the Dart side: a method call on a channel, answered as Flutter answers it. */
    public void callFromDart(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // A handler's exception reaches the caller here; Flutter catches it and answers Dart
            // with an error.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Plays the Dart side: receives what the app sends on a channel; what it returns is the reply. */
    public void setDartHandler(String channel, Function<Object, Object> handler) {
        dartHandlers.put(channel, handler);
    }
}
