/*
 * Frames reach play through the in port's onFrame. play and release both hold the object's
 * monitor, so a track is never written while another thread releases it. The track is built again
 * only when there is none, or when the frame's rate or channel count differs from the stored ones.
 * release clears it, so the next frame builds a fresh track.
 */
package player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.baidu.cloud.framework.InPort;

import media.frame.AudioFrame;

/**
 * Plays the 16-bit PCM frames arriving on its in port through a streaming AudioTrack, made for
 * the rate and channel count of the first frame and made again when they change.
 */
public class AudioTrackPlayer {
    public volatile AudioTrack audioTrack;
    private int sampleRate;
    private int channels;

    private final InPort inPort = new InPort() {
        @Override
        public void onConfigure(Object config) {
        }

        @Override
        public void onFrame(Object o) {
            play((AudioFrame) o);
        }
    };

    private synchronized void play(AudioFrame frame) {
        if (audioTrack == null || frame.sampleRate != sampleRate || frame.channels != channels) {
            release();
            sampleRate = frame.sampleRate;
            channels = frame.channels;
            // Any channel count other than 1 plays as stereo.
            int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int size = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(size, frame.size) * 2, AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        audioTrack.write(frame.data.array(), frame.offset, frame.size);
    }

    public InPort getInPort() {
        return inPort;
    }

    public synchronized void release() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
