package buffer;

/**
 * Shared byte store read through a {@link BufferStream}; the data array is used circularly.
 */
public final class RingBuffer {
  /**
   * Positions below limit are readable; each maps to data at position modulo its length.
   */
  public static final int ZERO = 0;

  /** The underlying store of bytes. Null when there is nothing to read. */
  public byte[] data;

  /** The number of bytes available */
  public volatile long limit;
}
