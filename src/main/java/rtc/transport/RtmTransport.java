/*
 * WebSocket transport built on OkHttp. create must run first: it stores the callback and builds
 * the client and the request from the config. connect then opens a socket whose events go to
 * RtmWebSocketListener, send writes text frames, and destroy closes the socket and drops all
 * state.
 */
package rtc.transport;

import com.baidu.rtc.base.log.Logger;
import com.baidu.rtc.service.transport.IRtcTransport;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * 基于 OkHttp WebSocket 的 IRtcTransport 实现
 */
public final class RtmTransport implements IRtcTransport {
    private static final String TAG = "brtc_okHttp";

    @Override
    public int destroy() {
        // Closes with code 1001 and nulls every field, so a later connect returns -1 until create
        // runs again.
        if (socket != null) {
            socket.close(1001, "going away");
        }
        client = null;
        request = null;
        socket = null;
        return 0;
    }

    @Override
    public int connect() {
        // Returns -1 when create has not run, the URL could not be parsed, or destroy has cleared
        // the state.
        if (client != null && request != null) {
            socket = client.newWebSocket(request, new RtmWebSocketListener(this));
            return 0;
        }
        return -1;
    }

    @Override
    public void networkChanged(int netType, int subType) {
    }

    @Override
    public int send(String message) {
        // Starts as true, so a null socket or message reports success (0); only a send that OkHttp
        // refuses gives -1.
        boolean ret = true;
        Logger.d(TAG, message);
        if (socket != null && message != null) {
            ret = socket.send(message);
        }
        return ret ? 0 : -1;
    }

    public WebSocket socket;
    public Request request;
    public Callback callback;

    public OkHttpClient client;

    @Override
    public int create(Callback callback, IRtcTransport.Config config) {
        this.callback = callback;

        // All durations are in milliseconds; read and write timeouts share config.readWriteTimeoutMs.
        client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 1L, TimeUnit.MINUTES))
                .addInterceptor(new ProtocolHeaderInterceptor())
                .connectTimeout(config.connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(config.readWriteTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(config.readWriteTimeoutMs, TimeUnit.MILLISECONDS)
                .pingInterval(config.pingIntervalMs, TimeUnit.MILLISECONDS)
                .dns(new LookupDns(config))
                .build();

        try {
            request = new Request.Builder().url(config.url).build();
        } catch (Exception e) {
            e.printStackTrace();
            // A bad URL leaves request null and is reported as a failure event (3) with code -1,
            // yet create still returns 0.
            if (this.callback != null) {
                this.callback.onEvent(3, -1L, "null");
            }
        }
        return 0;
    }
}
