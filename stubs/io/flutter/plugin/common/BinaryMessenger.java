// Stand-in for the Flutter embedding (a host program that can't be had here): in-process messaging.
package io.flutter.plugin.common;

/** Carries messages between the platform side and the Dart side, in process, as plain objects. */
public interface BinaryMessenger {
    /** Platform to Dart. */
    void send(String channel, Object message, BinaryReply callback);

    /** Installs the platform-side handler of a channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
