package channel;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.internal.Symbol;

/** A kotlinx-coroutines channel buffering capacity elements; senders then suspend. */
public class ChannelImpl {
    /** What a receive finds when nothing was sent. */
    public static final Object SENTINEL = new Symbol("NO_RECEIVE_RESULT");
    public final Channel<Object> channel;

    public ChannelImpl(int capacity) {
        this(capacity, BufferOverflow.SUSPEND);
    }

    protected ChannelImpl(int capacity, BufferOverflow onBufferOverflow) {
        this.channel = ChannelKt.Channel(capacity, onBufferOverflow, null);
    }
}
