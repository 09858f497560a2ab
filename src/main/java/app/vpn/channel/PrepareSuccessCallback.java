/*
 * Answers a pending channel call with the Boolean permission result and marks the shared handled
 * flag.
 */
package app.vpn.channel;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** prepare: успешный ответ с результатом разрешения VPN. */
public final class PrepareSuccessCallback implements Function1 {
    public final MethodChannel.Result result;
    public final Ref.BooleanRef handled;

    public PrepareSuccessCallback(MethodChannel.Result result, Ref.BooleanRef handled) {
        this.result = result;
        this.handled = handled;
    }

    @Override
    public final Object invoke(Object obj) {
        Boolean granted = (Boolean) obj;
        // Marking the flag tells the handler's catch block that a reply already exists, so it must
        // not answer again.
        this.handled.element = true;
        this.result.success(granted);
        return Unit.INSTANCE;
    }
}
