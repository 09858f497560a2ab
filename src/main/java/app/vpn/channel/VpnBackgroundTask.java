package app.vpn.channel;

import android.graphics.Typeface;
import android.util.Log;

import h.s_2;

import me.toptop.vpn.TopTopVpnService;

/** 0 — запуск туннеля службой; иначе — передача Typeface в колбэк. */
public final class VpnBackgroundTask implements Runnable {
    public final int $switchField;
    public final Object CAMERA_GRANTED;
    public final Object look;

    public VpnBackgroundTask(int i, Object obj, Object obj2) {
        this.$switchField = i;
        this.CAMERA_GRANTED = obj;
        this.look = obj2;
    }

    @Override
    public final void run() {
        // Mode 0 expects the service and the link String. Any other mode expects an s_2 and a
        // Typeface.
        switch (this.$switchField) {
            case 0:
                final TopTopVpnService topTopVpnService = (TopTopVpnService) this.CAMERA_GRANTED;
                String link = (String) this.look;
                try {
                    // On failure the error is logged with the current status step, then the tunnel
                    // is stopped with that detail and the service stops itself.
                    topTopVpnService.startTunnel(link);
                } catch (Throwable e) {
                    try {
                        String message = e.getMessage();
                        String detail = (message == null ? e.toString() : message) + " (шаг: " + TopTopVpnService.status + ")";
                        Log.e("TopTopVpn", "не удалось поднять туннель: " + detail, e);
                        topTopVpnService.stopTunnel(detail);
                        topTopVpnService.stopSelf();
                    } catch (Throwable inner) {
                        topTopVpnService.starting = false;
                        throw inner;
                    }
                }
                // Reached after a successful start or after a failure that was handled.
                topTopVpnService.starting = false;
                return;
            default:
                ((s_2) this.CAMERA_GRANTED).b((Typeface) this.look);
                return;
        }
    }
}
