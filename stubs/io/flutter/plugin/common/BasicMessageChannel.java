// Stand-in for the Flutter embedding (not served by any registry here): only the reply callback.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
