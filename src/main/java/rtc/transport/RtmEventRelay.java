/*
 * Turns the transport's numeric onEvent codes into calls on the holder's ConnectionListener and
 * passes text messages to its MessageListener. Listeners are read from the holder on every event,
 * so setting or clearing them later takes effect at once. An event whose listener is null is
 * dropped.
 */
package rtc.transport;

import com.baidu.rtc.base.log.Logger;
import com.baidu.rtc.service.transport.IRtcTransport;

/**
 * 将传输层事件(connect, message等)转发给连接监听器
 */
public final class RtmEventRelay implements IRtcTransport.Callback {
    private static final String TAG = "BRtmConnection";

    public final RtmConnectionHolder connection;

    public RtmEventRelay(RtmConnectionHolder connection) {
        this.connection = connection;
    }

    @Override
    public void onMessage(String msg) {
        if (connection.messageListener != null) {
            connection.messageListener.onMessageReceived(msg);
        }
    }

    /**
     * Values of what outside 0 to 3 are ignored. Open carries no code or reason, and the other
     * three narrow the long code to int; for example, a close code of 1000 arrives as 1000 and a
     * failure code of -1 stays -1.
     */
    @Override
    public void onEvent(int what, long code, String reason) {
        // 0: open, 1: closing, 2: closed, 3: failure
        if (0 == what) {
            if (connection.connectionListener != null) {
                connection.connectionListener.onConnectionSuccess();
            }
        } else if (1 == what) {
            Logger.d(TAG, "BRtm connection onClosing: " + reason);
            if (connection.connectionListener != null) {
                connection.connectionListener.onConnectionClosing((int) code, reason);
            }
        } else if (2 == what) {
            Logger.d(TAG, "BRtm connection onClosed: " + reason);
            if (connection.connectionListener != null) {
                connection.connectionListener.onConnectionClosed((int) code, reason);
            }
        } else if (3 == what) {
            Logger.d(TAG, "BRtm connection onFail: " + reason);
            if (connection.connectionListener != null) {
                connection.connectionListener.onConnectionFailed((int) code, reason);
            }
        }
    }
}
