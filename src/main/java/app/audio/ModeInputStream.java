/*
 * Wraps one SharedRecordInputStream reader and records which ring copy it reads: mode 1 gets the
 * reader built with mic mode 0, any other mode the one built with mic mode 1. Every read path ends
 * in the three-argument read, which logs the watermark tag of the first buffer that returns data,
 * once per stream. Closing the wrapper closes the shared reader, which releases its count on the
 * recorder.
 */
package app.audio;

import app.support.FallbackHelper;

import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

public final class ModeInputStream extends InputStream {
    public final int mode;
    public final SharedRecordInputStream stream;
    /**
     * Cleared by the first read that returns more than zero bytes, so later reads skip the tag
     * lookup and log nothing.
     */
    public boolean watermarkPending = true;

    @Override // java.io.InputStream
    public int read(byte[] buffer) throws IOException {
        if (this.mode != 0) {
            // InputStream.read(byte[]) calls read(buffer, 0, buffer.length), so both branches
            // reach the same three-argument read below.
            return super.read(buffer);
        }

        return this.stream.read(buffer, 0, buffer.length);
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        if (this.mode != 0) {
            int read = this.stream.read(buffer, offset, count);
            if (read > 0 && this.watermarkPending) {
                // The tag is taken from the buffer starting at index 0, not at offset, so it
                // matches the new data only when offset is 0.
                LogUtil.g("c", "Start Wakeup. Watermark=" + FallbackHelper.getTagFromPcm(buffer));
                this.watermarkPending = false;
            }
            return read;
        }
        int read = this.stream.read(buffer, offset, count);
        if (read > 0 && this.watermarkPending) {
            LogUtil.g("c", "Start Asr. Watermark=" + FallbackHelper.getTagFromPcm(buffer));
            this.watermarkPending = false;
        }
        return read;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        // Both branches do the same thing; closing the shared reader is what lowers its user
        // count.
        if (this.mode == 1) {
            super.close();
            this.stream.close();
        } else {
            super.close();
            this.stream.close();
        }
    }

    @Override // java.io.InputStream
    public final int read() {
        if (this.mode == 1) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException();
    }

    public ModeInputStream(int audioSource, int channelConfig, int mode, long startPkgIndex, InputStream source, boolean flag) throws IOException {
        this.mode = mode;
        // mode 1 reads the wakeup copy of the audio, any other mode the ASR copy
        if (mode == 1) {
            this.stream = new SharedRecordInputStream(audioSource, channelConfig, 0, startPkgIndex, source, flag);
        } else {
            this.stream = new SharedRecordInputStream(audioSource, channelConfig, 1, startPkgIndex, source, flag);
        }
    }
}
