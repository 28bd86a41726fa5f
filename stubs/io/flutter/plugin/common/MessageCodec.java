// Stand-in for the Flutter engine's MessageCodec; messages stay Java objects in-process.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
