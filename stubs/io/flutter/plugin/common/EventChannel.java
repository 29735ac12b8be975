// Stand-in for the Flutter embedding: an event channel over the in-process messenger.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

/**
 * The Dart side listens by sending MethodCall("listen", args) and stops with "cancel"; events
 * reach it as envelopes on the same channel name ([event], [code, message, details], or null at
 * the end of the stream).
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override public void success(Object event) {
                        messenger.send(name, Collections.singletonList(event), null);
                    }

                    @Override public void error(String code, String msg, Object details) {
                        messenger.send(name, Arrays.asList(code, msg, details), null);
                    }

                    @Override public void endOfStream() { messenger.send(name, null, null); }
                });
            } else {
                handler.onCancel(call.arguments);
            }
            reply.reply(Collections.singletonList(null));
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
