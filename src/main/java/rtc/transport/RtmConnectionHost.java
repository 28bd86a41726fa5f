package rtc.transport;

/** What owns a signalling connection's listeners and transport (RtmConnectionHolder). */
public interface RtmConnectionHost {
}
