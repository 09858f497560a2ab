// Stand-in for the Flutter embedding (not served by any registry here): the engine's messenger.
// It keeps each channel's handler and delivers the Dart side's calls to it, without a codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface; here it is a concrete class that activities construct
 * directly.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Delivers a call from the Dart side; a channel with no handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
