/*
 * Routes VPN channel calls to actions on the activity and tunnel service. Start and stop send
 * intents to the service. State and coreLog delegate to supplier classes, coreVersion and
 * coreProbe read the core version map, and prepare requests VPN permission through two callbacks.
 * A shared handled flag records whether a reply was sent, so the catch-all block sends an error
 * only when nothing has answered yet.
 */
package app.vpn.channel;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import me.toptop.vpn.MainActivity;
import me.toptop.vpn.TopTopVpnService;

import org.json.JSONException;
import org.json.JSONObject;

import util.ResourceUtils;

/**
 * Обработчик VPN-канала (target — MainActivity).
 * В роли ответа канала клавиш target — другой экземпляр, чей target — получатель ответа.
 */
public final class VpnChannelHandler implements MethodChannel.MethodCallHandler, BasicMessageChannel.Reply {
    /**
     * Each entry point casts this to the type it expects, so passing the wrong kind raises
     * ClassCastException.
     */
    public final Object target;

    public VpnChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result methodResult) {
        MainActivity activity = (MainActivity) this.target;
        // Shared with the prepare callbacks; every branch sets it at the point where a reply is
        // sent or about to be sent.
        final Ref.BooleanRef handled = new Ref.BooleanRef();

        /**
         * Крайняя защита: любой throw ниже не должен оставить Flutter без result.
         */
        try {
            String method = methodCall.method;
            if (method != null) {
                // Dispatch checks the hash first and then confirms the name with equals; a
                // matching hash with different text falls through to notImplemented.
                int hashCode = method.hashCode();
                if (hashCode != -318370553) {
                    if (hashCode != 3540994) {
                        if (hashCode != 109757538) {
                            if (hashCode != 109757585) {
                                if (hashCode != -1600777391) {
                                    if (hashCode != -87620551) {
                                        if (hashCode == 954753829 && method.equals("coreLog")) {
                                            CoreLogSupplier coreLog = new CoreLogSupplier(methodResult, activity);
                                            // The flag is set before the supplier runs, so an
                                            // exception from it is only logged and gets no error
                                            // reply.
                                            handled.element = true;
                                            coreLog.invoke();
                                            return;
                                        }
                                    } else if (method.equals("coreVersion")) {
                                        handled.element = true;
                                        Map<?, ?> versionInfo = MainActivity.fetchCoreVersion();
                                        // Example: ok equal to true with detail "v1" replies "v1";
                                        // ok false, missing or non-Boolean replies an empty
                                        // string.
                                        methodResult.success(Intrinsics.areEqual(versionInfo.get("ok"), Boolean.TRUE) ? String.valueOf(versionInfo.get("detail")) : "");
                                        return;
                                    }
                                } else if (method.equals("coreProbe")) {
                                    handled.element = true;
                                    // Replies with the whole map, whereas coreVersion extracts
                                    // only detail.
                                    methodResult.success(MainActivity.fetchCoreVersion());
                                    return;
                                }
                            } else if (method.equals("state")) {
                                StateSupplier state = new StateSupplier(methodResult);
                                handled.element = true;
                                state.invoke();
                                return;
                            }
                        } else if (method.equals("start")) {
                            Object args = methodCall.arguments;
                            // Arguments may be a Map or a JSONObject; any other type fails the
                            // cast and reaches the catch block, as does a non-String link below.
                            Object linkArg = args == null ? null : args instanceof Map ? ((Map) args).get("link") : ((JSONObject) args).opt("link");
                            String link = (String) linkArg;
                            if (link == null) {
                                link = "";
                            }
                            // A null link was turned into an empty string above, so both cases
                            // answer no-link.
                            if (link.length() == 0) {
                                handled.element = true;
                                methodResult.error("no-link", "не передан ключ подключения", null);
                                return;
                            }
                            // Сброс статического состояния службы перед командой запуска.
                            Context applicationContext = activity.getApplicationContext();
                            // Setting appContext here lets StateSupplier find the files directory
                            // when it reads last-stage.txt.
                            TopTopVpnService.appContext = applicationContext;
                            TopTopVpnService.running = false;
                            TopTopVpnService.stopReason = "";
                            TopTopVpnService.startedAt = 0L;
                            TopTopVpnService.tunAddress = "";
                            ResourceUtils.progress("получена команда подключения");
                            Intent start = new Intent(activity, TopTopVpnService.class).setAction("me.toptop.vpn.START").putExtra("link", link);
                            // startService only queues the command, so the true reply does not
                            // mean the tunnel is up.
                            activity.startService(start);
                            handled.element = true;
                            methodResult.success(true);
                            return;
                        }
                    } else if (method.equals("stop")) {
                        // Like start, stop replies true as soon as the STOP intent is handed to
                        // startService.
                        activity.startService(new Intent(activity, TopTopVpnService.class).setAction("me.toptop.vpn.STOP"));
                        handled.element = true;
                        methodResult.success(true);
                        return;
                    }
                } else if (method.equals("prepare")) {
                    // handled stays false here. The callbacks set it, so an exception thrown by
                    // requestPermission before either callback runs is still answered.
                    activity.requestPermission(new PrepareSuccessCallback(methodResult, handled), new PrepareErrorCallback(methodResult, handled));
                    return;
                }
            }
            // Reached for a null method name or any name not matched above.
            handled.element = true;
            methodResult.notImplemented();
        } catch (Throwable err) {
            String detail = err.getMessage();
            if (detail == null) {
                detail = err.toString();
            }
            Log.e("TopTopVpn", "ошибка обработчика моста (" + methodCall.method + "): " + detail, err);
            // Keeps each call to a single reply when the throw happened after an answer was
            // already sent.
            if (!handled.element) {
                methodResult.error("channel-failed", methodCall.method + ": " + detail, null);
            }
        }
    }

    /**
     * Ответ на событие клавиши: поле handled из JSON передаётся получателю ответа.
     */
    @Override
    public void reply(Object message) {
        VpnChannelHandler holder = (VpnChannelHandler) this.target;
        boolean isHandled = false;
        // A null message is answered as not handled.
        if (message != null) {
            try {
                // If handled is absent or cannot be read as a boolean, getBoolean throws
                // JSONException and the answer stays false.
                isHandled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) holder.target).onFrameworkResponse(isHandled);
    }
}
