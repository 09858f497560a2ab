package app.vpn.channel;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import me.toptop.vpn.TopTopVpnService;

import util.ResourceUtils;

/** state: текущее состояние службы VPN. */
public final class StateSupplier implements Function0 {
    public final MethodChannel.Result result;

    public StateSupplier(MethodChannel.Result methodResult) {
        this.result = methodResult;
    }

    @Override
    public final Object invoke() {
        // Five slots are used. Slot 4 is filled last, only after the stage text has been resolved.
        final Pair[] entries = new Pair[5];
        entries[0] = new Pair("running", Boolean.valueOf(TopTopVpnService.running));
        entries[1] = new Pair("error", TopTopVpnService.stopReason);
        entries[2] = new Pair("since", TopTopVpnService.startedAt);
        entries[3] = new Pair("tun", TopTopVpnService.tunAddress);
        String currentStage = TopTopVpnService.status;
        // The fallback applies only when status is empty or "ожидание"; any other status is
        // reported as it is.
        if (TopTopVpnService.status.equals("ожидание") || TopTopVpnService.status.length() <= 0) {
            /**
             * Если статус пуст или «ожидание», берём последнюю стадию из last-stage.txt.
             */
            Context ctx = TopTopVpnService.appContext;
            // Without appContext there is no files directory, so the current status is used.
            File dir = ctx != null ? ctx.getFilesDir() : null;
            if (dir != null) {
                try {
                    // A non-empty saved stage is marked as coming from a restarted process. If
                    // nothing remains after StringsKt.trim, the current status is kept.
                    String saved = StringsKt.trim(ResourceUtils.readText(new File(dir, "last-stage.txt"))).toString();
                    currentStage = saved.length() != 0 ? saved + " (процесс перезапустился)" : TopTopVpnService.status;
                } catch (Throwable e) {
                    currentStage = TopTopVpnService.status;
                }
            } else {
                currentStage = TopTopVpnService.status;
            }
        }
        entries[4] = new Pair("stage", currentStage);
        // The pairs go to MapsKt.mapOf in the order running, error, since, tun, stage.
        this.result.success(MapsKt.mapOf(entries));
        return Unit.INSTANCE;
    }
}
