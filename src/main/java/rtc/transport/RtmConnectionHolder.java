/*
 * Shared holder of a transport and its two listeners, read by the event relay.
 */
package rtc.transport;

import com.baidu.rtc.service.transport.IRtcTransport;

public final class RtmConnectionHolder implements RtmConnectionHost {
    public ConnectionListener connectionListener;
    public MessageListener messageListener;
    public IRtcTransport transport;
}
