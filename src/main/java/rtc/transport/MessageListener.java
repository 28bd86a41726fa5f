/*
 * Receives each text payload that arrives over the connection.
 */
package rtc.transport;

public interface MessageListener {
    void onMessageReceived(String payload);
}
