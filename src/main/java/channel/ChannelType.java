/*
 * Exposes kotlinx-coroutines' channel factory as a static constant for Java callers.
 */
package channel;

import kotlinx.coroutines.channels.Channel;

public final class ChannelType {
    /** kotlinx-coroutines' channel factory (Channel.Factory). */
    public static final Channel.Factory FACTORY = Channel.Factory;

    private ChannelType() {
    }
}
