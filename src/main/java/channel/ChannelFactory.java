package channel;

public final class ChannelFactory {
    /** The capacity of a buffered channel of default size, as kotlinx-coroutines reads it. */
    public static final int DEFAULT_CAPACITY = Integer.getInteger("kotlinx.coroutines.channels.defaultBuffer", 64);

    private ChannelFactory() {
    }
}
