package app.vpn.channel;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/**
 * prepare: ответ с ошибкой (код и сообщение).
 */
public final class PrepareErrorCallback implements Function2 {
    public final MethodChannel.Result accessPrefix;
    public final Ref.BooleanRef receiver;

    public PrepareErrorCallback(MethodChannel.Result methodResult, Ref.BooleanRef replyFlag) {
        this.accessPrefix = methodResult;
        this.receiver = replyFlag;
    }

    /**
     * obj is the error code and obj2 the message, and both must be Strings. The shared flag is set
     * first, so the handler does not answer again.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        String str = (String) obj;
        String str2 = (String) obj2;
        this.receiver.element = true;
        this.accessPrefix.error(str, str2, null);
        return Unit.INSTANCE;
    }
}
