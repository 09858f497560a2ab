/*
 * Answers a pending channel call with an error when given a code and message, and marks the shared
 * handled flag first.
 */
package app.vpn.channel;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/**
 * prepare: ответ с ошибкой (код и сообщение).
 */
public final class PrepareErrorCallback implements Function2 {
    public final MethodChannel.Result result;
    public final Ref.BooleanRef handled;

    public PrepareErrorCallback(MethodChannel.Result methodResult, Ref.BooleanRef replyFlag) {
        this.result = methodResult;
        this.handled = replyFlag;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String code = (String) obj;
        String message = (String) obj2;
        // Set before replying so the handler's catch block, which checks this flag, does not send
        // a second error reply.
        this.handled.element = true;
        this.result.error(code, message, null);
        return Unit.INSTANCE;
    }
}
