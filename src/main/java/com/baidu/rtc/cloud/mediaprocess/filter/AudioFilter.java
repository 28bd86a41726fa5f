package com.baidu.rtc.cloud.mediaprocess.filter;

import com.baidu.cloud.framework.InPort;
import com.baidu.cloud.framework.OutPort;
import com.baidu.cloud.framework.PortDirection;
import com.baidu.cloud.framework.PortOwner;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import media.frame.AudioFrame;

/**
 * Mixer of 16-bit PCM. Frames on the main in port set the pace: each leaves on the out port with
 * the next bytes queued on every extra input added to it, sample by sample and clipped. Callers
 * name the extra inputs two ways (addInput/getInput and addFilter/getInPort/removeFilter); an
 * input removed and asked for again starts empty.
 */
public class AudioFilter implements PortOwner {
    private final OutPort outPort = new OutPort(PortDirection.OUT);
    private final Map<Integer, Input> inputs = new HashMap<>();
    private int nextIndex;
    private boolean passThrough;
    private boolean outputMuted;
    private boolean inputMuted;

    private final InPort mainInPort = new InPort() {
        @Override
        public void onConfigure(Object config) {
        }

        @Override
        public void onFrame(Object frame) {
            mix((AudioFrame) frame);
        }
    };

    /** Bytes waiting to be mixed into the main frames. */
    private class Input extends InPort {
        private byte[] pending = new byte[0];
        private int length;

        @Override
        public void onConfigure(Object config) {
        }

        @Override
        public void onFrame(Object frame) {
            byte[] bytes = bytesOf((AudioFrame) frame);
            synchronized (AudioFilter.this) {
                if (length + bytes.length > pending.length) {
                    byte[] grown = new byte[Math.max(length + bytes.length, pending.length * 2)];
                    System.arraycopy(pending, 0, grown, 0, length);
                    pending = grown;
                }
                System.arraycopy(bytes, 0, pending, length, bytes.length);
                length += bytes.length;
            }
        }

        /** Adds the queued bytes, up to one main frame of them, into sum and drops them from the queue. */
        private void drainInto(short[] sum) {
            int n = Math.min(sum.length * 2, length) & ~1;
            for (int i = 0; i < n; i += 2) {
                sum[i / 2] = clip(sum[i / 2] + (short) ((pending[i] & 0xff) | (pending[i + 1] << 8)));
            }
            System.arraycopy(pending, n, pending, 0, length - n);
            length -= n;
        }
    }

    private static byte[] bytesOf(AudioFrame frame) {
        ByteBuffer data = frame.data.duplicate();
        data.position(frame.offset);
        byte[] bytes = new byte[Math.min(frame.size, data.remaining())];
        data.get(bytes);
        return bytes;
    }

    private static short clip(int value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }

    private void mix(AudioFrame frame) {
        if (passThrough) {
            outPort.dispatchFrame(frame);
            return;
        }
        byte[] main = bytesOf(frame);
        short[] sum = new short[main.length / 2];
        if (!inputMuted) {
            for (int i = 0; i < sum.length; i++) {
                sum[i] = (short) ((main[2 * i] & 0xff) | (main[2 * i + 1] << 8));
            }
        }
        // Only the inputs' queues are shared with the threads that feed them.
        synchronized (this) {
            for (Input input : inputs.values()) {
                input.drainInto(sum);
            }
        }
        byte[] mixed = new byte[main.length];
        if (!outputMuted) {
            for (int i = 0; i < sum.length; i++) {
                mixed[2 * i] = (byte) sum[i];
                mixed[2 * i + 1] = (byte) (sum[i] >> 8);
            }
        }
        AudioFrame out = new AudioFrame(ByteBuffer.wrap(mixed), frame.presentationTimeUs, mixed.length);
        out.sampleRate = frame.sampleRate;
        out.channels = frame.channels;
        outPort.dispatchFrame(out);
    }

    @Override
    public InPort getInPort() {
        return mainInPort;
    }

    @Override
    public OutPort getOutPort() {
        return outPort;
    }

    public synchronized int addInput() {
        int index = nextIndex++;
        inputs.put(index, new Input());
        return index;
    }

    public synchronized InPort getInput(int index) {
        Input input = inputs.get(index);
        if (input == null) {
            input = new Input();
            inputs.put(index, input);
        }
        return input;
    }

    public int addFilter() {
        return addInput();
    }

    public InPort getInPort(int index) {
        return getInput(index);
    }

    public synchronized void removeFilter(int index) {
        inputs.remove(index);
    }

    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }

    public void setOutputMuted(boolean muted) {
        outputMuted = muted;
    }

    public void setInputMuted(boolean muted) {
        inputMuted = muted;
    }

    /** Drops the bytes still queued on every input. */
    public synchronized void reset() {
        for (Input input : inputs.values()) {
            input.length = 0;
        }
    }

    public void release() {
        reset();
    }
}
