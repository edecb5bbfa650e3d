// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger): no engine runs
// here, so messages are method calls handed over as they are, not encoded.
package io.flutter.plugin.common;

/** Carries method calls between native channels and the Dart side. */
public interface BinaryMessenger {
    /** Installs the native handler of a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from native code to Dart; callback may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
