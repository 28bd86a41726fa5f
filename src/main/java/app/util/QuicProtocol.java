package app.util;

/** Decoder protocols named by {@code CommonUtils.protocolName}. */
public enum QuicProtocol {
    Q, Q2, WS, QNET, QUIC
}
