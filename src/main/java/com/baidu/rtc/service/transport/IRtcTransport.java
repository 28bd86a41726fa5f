package com.baidu.rtc.service.transport;

/**
 * A signalling transport (WebSocket, QUIC or KCP). Methods return 0 on success, -1 on failure.
 */
public interface IRtcTransport {

    /** Events: 0 open, 1 closing, 2 closed, 3 failure; code is a close code, HTTP status or -1. */
    interface Callback {
        void onMessage(String message);

        void onEvent(int what, long code, String reason);
    }

    /** Makes a new transport; kept in the transport registry under its id. */
    interface Builder {
        IRtcTransport build();
    }

    /** Settings shared by every transport; durations in milliseconds. */
    class Config {
        public String url;
        public long connectTimeoutMs;
        public long readWriteTimeoutMs;
        public long pingIntervalMs;
        public boolean tcpNoDelay;
        public int bufferSize;
        /** KCP tuning (nodelay, interval, resend, congestion control), used by the KCP transport only. */
        public int kcpConfig;
        public int kcpOptions;
        public int kcpParams;
        public int kcpExtras;
    }

    int create(Callback callback, Config config);

    int connect();

    int send(String message);

    int destroy();

    void networkChanged(int netType, int subType);
}
