/*
 * Runs one of two jobs chosen by mode. Mode 0 starts the tunnel for a link on the given service;
 * if that fails, it logs the error with the current status, stops the tunnel and stops the
 * service. Any other mode hands a Typeface to a callback. In mode 0 the service's starting flag is
 * cleared on every path, including a failing cleanup.
 */
package app.vpn.channel;

import android.graphics.Typeface;
import android.util.Log;

import me.toptop.vpn.TopTopVpnService;

/** 0 — запуск туннеля службой; иначе — передача Typeface в колбэк. */
public final class VpnBackgroundTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;

    public VpnBackgroundTask(int mode, Object target, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Mode 0 expects the service and the link String. Any other mode expects a
        // TypefaceCallback and a Typeface.
        switch (this.mode) {
            case 0:
                final TopTopVpnService topTopVpnService = (TopTopVpnService) this.target;
                String link = (String) this.argument;
                try {
                    topTopVpnService.startTunnel(link);
                } catch (Throwable e) {
                    try {
                        String message = e.getMessage();
                        // Example: a null message while status is X gives e.toString() followed by
                        // " (шаг: X)".
                        String detail = (message == null ? e.toString() : message) + " (шаг: " + TopTopVpnService.status + ")";
                        Log.e("TopTopVpn", "не удалось поднять туннель: " + detail, e);
                        topTopVpnService.stopTunnel(detail);
                        topTopVpnService.stopSelf();
                    } catch (Throwable inner) {
                        // Cleared before rethrowing, so a failure during cleanup still releases
                        // the starting flag.
                        topTopVpnService.starting = false;
                        throw inner;
                    }
                }
                topTopVpnService.starting = false;
                return;
            default:
                ((TypefaceCallback) this.target).onTypefaceLoaded((Typeface) this.argument);
                return;
        }
    }
}
