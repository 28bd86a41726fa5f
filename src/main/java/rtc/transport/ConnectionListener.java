/*
 * Receives connection outcomes; closing, closed and failure each carry a status code and reason.
 */
package rtc.transport;

public interface ConnectionListener {
    void onConnectionClosed(int status, String reason);

    void onConnectionClosing(int status, String reason);

    void onConnectionFailed(int status, String reason);

    void onConnectionSuccess();
}
