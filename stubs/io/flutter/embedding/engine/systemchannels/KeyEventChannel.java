// Stand-in for the Flutter embedding (not served by any registry here): only the key-event
// response handler.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
