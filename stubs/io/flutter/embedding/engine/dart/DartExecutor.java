// Stand-in for the Flutter embedding: the engine's messenger. Its dartCall / dartListen methods
// are the Dart side, for whoever plays it (tests, the start command).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler h;
        synchronized (this) { h = dartHandlers.get(channel); }
        if (h != null) h.onMessage(message, callback == null ? r -> { } : callback);
        else if (callback != null) callback.reply(null);
    }

    /** Dart side: sends a message to the platform handler of the channel; no handler answers null. */
    public void dartCall(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler h;
        synchronized (this) { h = platformHandlers.get(channel); }
        if (h == null) {
            reply.reply(null);
            return;
        }
        try {
            h.onMessage(message, reply);
        } catch (RuntimeException e) {
            // As the engine does: a handler that throws is logged and answered with no reply data.
            android.util.Log.e("DartExecutor", "Uncaught exception in handler of " + channel, e);
            reply.reply(null);
        }
    }

    /** Dart side: a method call on a method channel. */
    public void dartInvoke(String channel, String method, Object arguments, BinaryReply reply) {
        dartCall(channel, new MethodCall(method, arguments), reply);
    }

    /** Dart side: receives what the platform sends on the channel (events, calls to Dart). */
    public synchronized void dartListen(String channel, BinaryMessageHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }
}
