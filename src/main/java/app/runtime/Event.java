package app.runtime;

/** An event handed to a transport to log: a message that serializes itself (zzM gives its bytes). */
public final class Event {
    public final Message payload;

    public Event(Message payload) {
        this.payload = payload;
    }

    public interface Message {
        byte[] zzM();
    }
}
