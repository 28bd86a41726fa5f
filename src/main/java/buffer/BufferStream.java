package buffer;

import android.util.Log;

/**
 * A stream over a byte source: either a circular byte array it writes to,
 * or a {@link RingBuffer} it reads from.
 */
public final class BufferStream {
  /** The underlying store of bytes: a byte array or a RingBuffer */
  public final Object source;

  /** The number of bytes read or written */
  public long position;

  /** Create a new stream based on a given number of bytes */
  public BufferStream(int size) {
    // This array is written circularly by write and read back by readAt.
    source = new byte[size];
  }

  /** Create a new stream based on a ring buffer */
  public BufferStream(RingBuffer rb) {
    source = rb;
    position = 0;
  }

  /**
   * Read the specified number of bytes from the ring buffer and store them in the provided array 从流中读取指定数量的字节并将它们存储在提供的数组中
   *
   * @param outBuffer the buffer to store the returned bytes in 将返回的字节存储在缓冲区中
   * @param count     a maximum of the number of bytes to read (the method may return fewer bytes) 要读取的最大字节数（该方法可能返回更少的字节）
   * @param readAhead whether the stream position moves forward with the bytes read
   */
  public int read(byte[] outBuffer, int count, boolean readAhead) {
    Log.v("b","read mLimit: " + ((RingBuffer) source).limit + ", position: " + position + ", offset: 0, count: " + count + ", source: ref, this: "+this);
    RingBuffer rb = (RingBuffer) source;
    // A ring buffer with no array yet reads as empty.
    if (rb.data == null) {
      return 0;
    } else if (rb.limit < position) {
      // The reader is past the available bytes, so it pauses 1 ms and reports nothing read; the
      // caller retries.
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return 0; // nothing available at the current position yet
    }
    // Never reads past limit. A negative count gives a negative size, which the loop skips and the
    // return clamps to 0.
    long actualSize = Math.min(count, rb.limit - position);
    long crtReadPosition = position;
    for (int i = 0; i < actualSize; i++) {
      if (crtReadPosition >= 0) {
        // Positions wrap modulo the array length; for example, position 10 on an 8-byte array
        // reads index 2.
        outBuffer[i] = rb.data[(int) (crtReadPosition % rb.data.length)];
      }
      // With readAhead the stream position advances per byte read; without it the read only peeks,
      // and position stays put.
      if (readAhead) {
        crtReadPosition = position + 1;
        position = crtReadPosition;
      } else {
        crtReadPosition++;
      }
    }
    return (int) ((actualSize <= 0) ? 0 : actualSize);
  }

  /**
   * Read bytes from any arbitrary position 从任意位置读取字节
   */
  public void readAt(byte[] data, int count, long offset) {
    // Copies only a range that is fully written (offset + count <= position); otherwise data is
    // left untouched.
    if (position - offset < count) {
      return; // not written yet
    }
    byte[] source = (byte[]) this.source;
    int idx = (int) (offset % source.length);
    // The range may wrap: with an 8-byte array, offset 6 and count 4 copy 2 bytes from index 6,
    // then 2 from index 0.
    int first = Math.min(count, source.length - idx);
    int second = count - first;
    System.arraycopy(source, idx, data, 0, first);
    if (second > 0) {
      System.arraycopy(source, 0, data, first, second);
    }
  }

  /**
   * Writes the specified bytes to stream buffer. 将指定的字节写入流缓冲区。
   */
  public void write(int size, byte[] data) {
    byte[] sl = (byte[]) source;
    long n = position;
    int idx = (int) (n % sl.length);// 要写入的位置
    int len1;
    int len2;
    int rest = sl.length - idx;
    // Part of the write fits before the end of the array; the remainder continues from index 0.
    if (rest >= size) {
      len1 = size;
      len2 = 0;
    } else {
      len1 = rest;
      len2 = size - len1;
    }
    System.arraycopy(data, 0, sl, idx, len1);
    if (len2 > 0) {
      System.arraycopy(data, len1, sl, 0, len2);
    }
    position += size;
  }
}
