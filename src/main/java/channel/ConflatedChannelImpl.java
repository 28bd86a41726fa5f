package channel;

import kotlinx.coroutines.channels.BufferOverflow;

/** A channel whose full buffer drops the oldest or the newest element instead of suspending senders. */
public final class ConflatedChannelImpl extends ChannelImpl {
    public ConflatedChannelImpl(int capacity, BufferOverflow onBufferOverflow) {
        super(capacity, onBufferOverflow);
    }
}
