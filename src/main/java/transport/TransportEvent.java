package transport;

/** The log event the transport encoder writes (its encoder is registered for this class). */
public final class TransportEvent {
}
