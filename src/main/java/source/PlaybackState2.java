package source;

import com.baidu.cloud.framework.OutPort;
import com.baidu.cloud.framework.PortDirection;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import media.frame.AudioFrame;

/**
 * Reads a WAV file (16-bit PCM) and sends it on its out port in 10 ms frames at the pace of real
 * time, with sampleRate, channels and presentationTimeUs set. At the end it sends an empty frame
 * flagged -1. state: 1 while playing, 0 once the end is reached, -2 when stopped by the owner.
 */
public class PlaybackState2 {
    public volatile int state;
    public volatile boolean stopRequested;
    public volatile boolean looping;
    /** Position of the last frame sent, in microseconds from the start of the file. */
    public volatile long positionUs;

    private final OutPort outPort = new OutPort(PortDirection.OUT);

    public OutPort getOutPort() {
        return outPort;
    }

    /** Plays from seekMs until the end, a stop request or an interrupt of the calling thread. */
    public void play(String path, long seekMs) throws IOException {
        state = 1;
        stopRequested = false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] header = new byte[12];
            in.readFully(header);
            if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                throw new IOException("not a WAV file: " + path);
            }
            int channels = 0;
            int sampleRate = 0;
            int bits = 0;
            long dataLength;
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                if ("data".equals(new String(id, "US-ASCII"))) {
                    dataLength = size;
                    break;
                }
                byte[] chunk = new byte[(int) size + (int) (size & 1)];
                in.readFully(chunk);
                if ("fmt ".equals(new String(id, "US-ASCII"))) {
                    ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                    channels = fmt.getShort(2);
                    sampleRate = fmt.getInt(4);
                    bits = fmt.getShort(14);
                }
            }
            if (bits != 16 || channels <= 0 || sampleRate <= 0) {
                throw new IOException("not 16-bit PCM: " + path);
            }
            int blockAlign = channels * 2;
            long bytesPerSecond = (long) sampleRate * blockAlign;
            long skip = Math.min(dataLength, seekMs * bytesPerSecond / 1000 / blockAlign * blockAlign);
            in.skipBytes((int) skip);
            long read = skip;
            long startNs = System.nanoTime();
            byte[] buffer = new byte[sampleRate / 100 * blockAlign];
            while (!stopRequested && read < dataLength) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                int n = (int) Math.min(buffer.length, dataLength - read);
                try {
                    in.readFully(buffer, 0, n);
                } catch (EOFException e) {
                    break;
                }
                long ptsUs = read * 1000000L / bytesPerSecond;
                long dueMs = (ptsUs - seekMs * 1000) / 1000;
                long waitMs = dueMs - (System.nanoTime() - startNs) / 1000000;
                if (waitMs > 0) {
                    Thread.sleep(waitMs);
                }
                read += n;
                positionUs = ptsUs;
                AudioFrame frame = new AudioFrame(ByteBuffer.wrap(buffer), ptsUs, n);
                frame.sampleRate = sampleRate;
                frame.channels = channels;
                if (!stopRequested) {
                    outPort.dispatchFrame(frame);
                }
            }
        } catch (InterruptedException e) {
            // The owner started over somewhere else (seek or replay).
            return;
        }
        if (!stopRequested) {
            state = 0;
            AudioFrame end = new AudioFrame(ByteBuffer.allocate(0), positionUs, 0);
            end.flags = -1;
            outPort.dispatchFrame(end);
        }
    }

    public void release() {
        stopRequested = true;
        state = -2;
        outPort.disconnect();
    }
}
