// Stand-in for the Flutter embedding: messages pass in process as objects, so a codec only names its type.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
