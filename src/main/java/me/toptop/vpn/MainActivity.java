/*
 * Requests Android's VPN permission and checks that the xray core answers, on behalf of a Dart
 * method channel. onCreate registers a VpnChannelHandler for this activity on the "toptop/engine"
 * channel. requestPermission either answers at once or parks the success callback in pendingResult
 * and opens the system dialog, and onActivityResult hands the dialog's outcome to that parked
 * callback. Only one dialog can be pending at a time. fetchCoreVersion is static and reports every
 * outcome as an ok/detail map instead of throwing.
 */
package me.toptop.vpn;

import app.vpn.channel.PrepareErrorCallback;
import app.vpn.channel.PrepareSuccessCallback;
import app.vpn.channel.VpnChannelHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import activity.BaseActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import libXray.LibXray;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Главное окно: запрашивает у системы разрешение на VPN. */
public final class MainActivity extends BaseActivity {
    /**
     * Request code that links the system dialog to onActivityResult, where results with any other
     * code are ignored.
     */
    public final int REQ_PREPARE = 4711;
    public final String channelName = "toptop/engine";
    /**
     * Non-null while a permission dialog is open, so a second request gets "busy" instead of
     * replacing this callback.
     */
    public PrepareSuccessCallback pendingResult;

    /** Открывает канал toptop/engine для интерфейса на Dart. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new MethodChannel(messenger, channelName).setMethodCallHandler(new VpnChannelHandler(this));
    }

    /** Берёт у ядра собранную полезной нагрузкой версию — проверка, что оно отвечает. */
    public static Map fetchCoreVersion() {
        try {
            JSONObject request = new JSONObject().put("apiVersion", 3)
                    .put("method", "xrayVersion").put("payload", new JSONObject());
            String raw = LibXray.invoke(request.toString());
            JSONObject response;
            try {
                response = new JSONObject(raw);
            } catch (Throwable parse) {
                // Output that is not JSON is reported with the raw text rather than thrown.
                return MapsKt.mapOf(
                        new Pair("ok", Boolean.FALSE),
                        new Pair("detail", "ответ ядра не разобран: " + raw));
            }
            // optBoolean gives false when "success" is absent, so a reply without the field counts
            // as a failure.
            if (response.optBoolean("success")) {
                JSONObject data = response.optJSONObject("data");
                // optString returns "" for a missing version, so version is null only when "data"
                // is absent, and detail then becomes "".
                String version = data != null ? data.optString("version") : null;
                return MapsKt.mapOf(
                        new Pair("ok", Boolean.TRUE),
                        new Pair("detail", version != null ? version : ""));
            }
            String reason = response.optString("error");
            return MapsKt.mapOf(
                    new Pair("ok", Boolean.FALSE),
                    new Pair("detail", reason.length() == 0 ? "причина не указана" : reason));
        } catch (Throwable thrown) {
            // Any throwable, including one from LibXray.invoke, ends as ok=false, with toString
            // used when there is no message.
            String reason = thrown.getMessage();
            return MapsKt.mapOf(
                    new Pair("ok", Boolean.FALSE),
                    new Pair("detail", reason != null ? reason : thrown.toString()));
        }
    }

    /** Показывает системное окно разрешения на VPN; success получает итог, error — сбой. */
    public final void requestPermission(PrepareSuccessCallback success, PrepareErrorCallback error) {
        Intent prepare;
        try {
            // prepare returns null when this app already holds VPN consent, and an Intent for the
            // consent dialog otherwise.
            prepare = VpnService.prepare(this);
        } catch (Throwable thrown) {
            String reason = thrown.getMessage();
            error.invoke("prepare-failed", reason != null ? reason : thrown.toString());
            return;
        }
        if (prepare == null) {
            // Consent is already held, so success gets TRUE without showing a dialog.
            success.invoke(Boolean.TRUE);
        } else if (this.pendingResult != null) {
            error.invoke("busy", "запрос разрешения уже показан");
        } else {
            // Set before the dialog starts so onActivityResult can find it, and cleared on failure
            // so later requests are not stuck on "busy".
            this.pendingResult = success;
            try {
                this.startActivityForResult(prepare, REQ_PREPARE);
            } catch (Throwable thrown) {
                this.pendingResult = null;
                String reason = thrown.getMessage();
                error.invoke("prepare-failed", reason != null ? reason : thrown.toString());
            }
        }
    }

    /**
     * Takes the pending callback and clears it before invoking, so each callback fires at most
     * once and can start a new request itself; a cancelled dialog reaches success as false, not
     * error.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == REQ_PREPARE) {
            PrepareSuccessCallback pending = this.pendingResult;
            this.pendingResult = null;
            if (pending != null) {
                pending.invoke(resultCode == Activity.RESULT_OK);
            }
        }
    }
}
