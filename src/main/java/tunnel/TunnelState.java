package tunnel;

/** Состояние туннеля, которое получают подписчики CoreListener. */
public final class TunnelState {
}
