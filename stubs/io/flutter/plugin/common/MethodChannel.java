// Stand-in for the Flutter embedding: a method channel over the in-process messenger.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

/**
 * Replies to the Dart side as envelopes: a one-element list holds a success, a three-element
 * list [code, message, details] an error, and null means the method is not implemented.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new Result() {
                private boolean done;

                private void submit(Object envelope) {
                    if (done) throw new IllegalStateException("Reply already submitted");
                    done = true;
                    reply.reply(envelope);
                }

                @Override public void success(Object value) { submit(Collections.singletonList(value)); }

                @Override public void error(String code, String msg, Object details) {
                    submit(Arrays.asList(code, msg, details));
                }

                @Override public void notImplemented() { submit(null); }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), e.toString());
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
