package app.channel;

import kotlinx.coroutines.channels.SendChannel;

/** kotlinx-coroutines' ProducerCoroutine under a shrunk name, as far as callers use it: the channel it sends to. */
public class FlowEmitter implements FlowHolder {
    public final SendChannel channel;

    public FlowEmitter(SendChannel channel) {
        this.channel = channel;
    }
}
