package vpn.core;

import tunnel.TunnelState;

/** Подписчик на события жизненного цикла сессии. */
public interface CoreListener {
    /**
     * Called first, before either onConnected or onError.
     */
    void onConnecting();

    void onConnected(TunnelState tunnelState);

    void onStopped(TunnelState tunnelState);

    void onError();
}
