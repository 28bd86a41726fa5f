/*
 * Forwards OkHttp WebSocket events to the owning transport's callback using the codes that
 * RtmEventRelay decodes: 0 open, 1 closing, 2 closed and 3 failure. The callback is read from the
 * owner on each event, so while it is null events are only logged. Binary messages are ignored.
 */
package rtc.transport;

import okio.ByteString;

import android.accounts.NetworkErrorException;

import com.baidu.rtc.base.log.Logger;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 将 WebSocket 事件转发给传输层回调
 */
public final class RtmWebSocketListener extends WebSocketListener {
    private static final String TAG = "brtc_okHttp";

    public final RtmTransport owner;

    public RtmWebSocketListener(RtmTransport owner) {
        this.owner = owner;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Logger.d(TAG, "BRtm connection successed.");
        if (owner.callback != null) {
            owner.callback.onEvent(0, 0L, "");
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        if (owner.callback != null) {
            owner.callback.onMessage(text);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Logger.d(TAG, "BRtm connection onClosing: " + reason);
        if (owner.callback != null) {
            // The WebSocket close code is passed as the long code, and the relay narrows it back
            // to int.
            owner.callback.onEvent(1, code, reason);
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Logger.d(TAG, "BRtm connection onClosed: " + reason);
        if (owner.callback != null) {
            owner.callback.onEvent(2, code, reason);
        }
    }

    /**
     * Maps the throwable to a short class-name reason and reports it with the HTTP response code,
     * or with -1 when the failure came before any response.
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (t != null) {
            Logger.e(TAG, "BRtm connection onFailure: " + t.toString());
            t.printStackTrace();
        } else {
            Logger.e(TAG, "BRtm connection onFailure.");
        }
        if (owner.callback != null) {
            // Stays "null" when t is null or matches none of the checks below.
            String reason = "null";
            // Order matters: SocketTimeoutException, SSLException and ProtocolException are all
            // IOExceptions, so the IOException test must stay last. A timeout is not a
            // SocketException, so it reaches its own branch.
            if (t instanceof SocketException) {
                Logger.e(TAG, "onFailure: java.lang.SocketException");
                reason = "SocketException";
            } else if (t instanceof NetworkErrorException) {
                Logger.e(TAG, "onFailure: java.lang.NetworkErrorException");
                reason = "NetworkErrorException";
            } else if (t instanceof SocketTimeoutException) {
                Logger.e(TAG, "onFailure: java.lang.SocketTimeoutException");
                reason = "SocketTimeoutException";
            } else if (t instanceof NumberFormatException) {
                Logger.e(TAG, "onFailure: java.lang.NumberFormatException");
                reason = "NumberFormatException";
            } else if (t instanceof NullPointerException) {
                Logger.e(TAG, "onFailure: java.lang.NullPointerException");
                reason = "NullPointerException";
            } else if (t instanceof SSLException) {
                Logger.e(TAG, "onFailure: SSLException");
                reason = "SSLException";
            } else if (t instanceof ProtocolException) {
                Logger.e(TAG, "onFailure: ProtocolException");
                reason = "ProtocolException";
            } else if (t instanceof IOException) {
                Logger.e(TAG, "onFailure: IOException");
                reason = "IOException";
            }
            // For example, a refused connect (a SocketException subclass) sends (3, -1,
            // "SocketException"), while an upgrade answered with 403 sends code 403 with the
            // reason taken from the exception type.
            owner.callback.onEvent(3,
                    response != null ? response.code() : -1L, reason);
        }
    }
}
