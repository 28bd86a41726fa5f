/*
 * Plays an audio file through an AudioTrackPlayer and can also report its samples to a filter
 * chain. startPlayback connects this node's out port to the track player. playFile then wires a
 * PlaybackState2's out port into this node's in port and runs play on a new thread, so decoded
 * frames return through onAudioFrame. There each frame is copied to the track player and, when
 * reporting is on, converted to the configured channel count and pushed into the filter chain.
 * End-of-file frames trigger a replay or a stop, depending on the play count.
 */
package com.baidu.rtc.audio.file;

import android.media.AudioTrack;
import android.media.MediaCodec;

import com.baidu.rtc.audio.AudioConfig;
import com.baidu.rtc.audio.BaseAudioNode;
import com.baidu.rtc.cloud.mediaprocess.filter.AudioFilter;
import com.baidu.rtc.utils.FileUtils;
import com.baidu.rtc.utils.MediaUtils;
import com.quavito.Logging;

import source.PlaybackState2;
import player.AudioTrackPlayer;
import media.frame.AudioFrame;

import java.nio.ByteBuffer;

public class AudioFilePlayer extends BaseAudioNode {
    private static final String TAG = "AudioFileManager";

    private AudioTrackPlayer audioTrackPlayer;
    private PlaybackState2 playbackState;

    private int targetChannels = 1;
    private long startPositionMs;
    private long endPositionMs;
    private String currentPath;
    private AudioFilter filterChain;

    /**
     * -1 replays without limit, 0 plays nothing, and a positive value is the total number of
     * plays.
     */
    private int maxPlayCount = -1;
    private int playCount;
    private Thread thread;
    private boolean reportEnabled;
    /**
     * -1 means no filter is registered: dispatchFrame adds one lazily, and pause, seek and stop
     * remove it.
     */
    private int filterHandle = -1;
    private boolean released = false;

    public void setFilterChain(AudioFilter filterChain) {
        this.filterChain = filterChain;
    }

    /**
     * Returns 0 when maxCount is 0 or the file is missing, otherwise playFile's result. endMs
     * serves both as the first start position and as the position every replay seeks to.
     */
    public int startPlayback(String path, boolean isReport, int maxCount, long endMs) {
        this.released = false;
        this.maxPlayCount = maxCount;
        this.reportEnabled = isReport;
        this.playCount = 0;
        this.endPositionMs = endMs;
        // check is playable
        if (maxCount == 0) {
            return 0;
        }

        if (!FileUtils.isExists(path)) {
            return 0;
        }

        // The track player is created and connected once and reused by later calls.
        if (audioTrackPlayer == null) {
            audioTrackPlayer = new AudioTrackPlayer();
            getOutPort().connect(audioTrackPlayer.getInPort());
        }

        return playFile(path, endMs);
    }

    /**
     * Clamps a negative start to 0. Returns 1 both when the same path is already in state 1, where
     * nothing restarts, and after launching a new play thread.
     */
    private int playFile(final String path, long startMs) {
        if (startMs < 0) {
            startMs = 0;
        }

        // state 1: a file is currently being played
        if (this.playbackState != null && this.playbackState.state == 1) {
            if (path != null && path.equals(currentPath)) {
                return 1;
            }
            stopPlayback();
        }

        currentPath = path;
        this.startPositionMs = startMs;
        // The playback state is created and wired into this node's in port once, then reused for
        // every later file and seek.
        if (playbackState == null) {
            playbackState = new PlaybackState2();
            playbackState.stopRequested = false;
            playbackState.looping = false;
            playbackState.state = 0;
            playbackState.getOutPort().connect(getInPort());
        }

        final long seekMs = startMs;
        // Each call starts a new thread and overwrites the reference, so stop and seek can
        // interrupt only the latest one.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playbackState.play(path, seekMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        if (audioTrackPlayer != null) {
            if (audioTrackPlayer.audioTrack != null
                    && audioTrackPlayer.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrackPlayer.audioTrack.play();
            }
        }
        return 1;
    }

    private void dispatchFrame(ByteBuffer bytes, int len) {
        if (released) {
            return;
        }
        // Registers a filter on first use after each removal. filterChain must be set before
        // reporting starts, or this throws and onAudioFrame's catch swallows the exception.
        if (filterHandle <= -1) {
            filterHandle = filterChain.addFilter();
        }
        filterChain.getInPort(filterHandle).onConfigure(filterHandle);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.size = len;
        info.offset = 0;
        filterChain.getInPort(filterHandle).onFrame(new AudioFrame(bytes, info));
    }

    /**
     * Flags the playback state to stop and pauses the track without interrupting the thread;
     * resume restarts from the recorded position.
     */
    public void pause() {
        if (playbackState != null) {
            playbackState.state = -2;
            playbackState.stopRequested = true;
        }

        if (this.audioTrackPlayer != null && this.audioTrackPlayer.audioTrack != null) {
            this.audioTrackPlayer.audioTrack.pause();
        }
        if (filterChain != null && filterHandle != -1) {
            filterChain.removeFilter(filterHandle);
            filterHandle = -1;
        }
    }

    /**
     * A seek tears down the filter and the thread, then starts a fresh play of the current path
     * from the target time.
     */
    private void seekTo(final long targetTimeMs) {
        if (filterChain != null && filterHandle != -1) {
            filterChain.removeFilter(filterHandle);
            filterHandle = -1;
        }

        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        playFile(currentPath, targetTimeMs);
    }

    private void stopPlayback() {
        if (playbackState != null) {
            playbackState.state = -2;
            playbackState.stopRequested = true;
        }

        if (this.audioTrackPlayer != null && this.audioTrackPlayer.audioTrack != null
                && this.audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            this.audioTrackPlayer.audioTrack.stop();
        }
        if (filterChain != null && filterHandle != -1) {
            filterChain.removeFilter(filterHandle);
            filterHandle = -1;
        }
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a config, the report target stays at 1 channel.
     */
    public AudioFilePlayer(AudioConfig sampleConfig) {
        if (sampleConfig != null) {
            this.targetChannels = sampleConfig.getRecordChannels();
        }
    }

    public void resume() {
        long pos = 0;
        if (playbackState != null) {
            // positionUs is in microseconds, so 12,345,000 becomes 12,345 ms. With no playback
            // state, playback restarts from 0.
            pos = playbackState.positionUs / 1000;
        }
        seekTo(pos);

        if (this.audioTrackPlayer != null && this.audioTrackPlayer.audioTrack != null
                && this.audioTrackPlayer.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            this.audioTrackPlayer.audioTrack.play();
        }
    }

    @Override
    public void onAudioFrame(AudioFrame frame) {
        try {
            if (released) {
                return;
            }
            // flags -1: end of the file reached
            if (frame.flags == -1) {
                // With maxPlayCount 2, the first end makes playCount 1, which is below 2, so the
                // file replays; the second end makes it 2 and playback stops, giving two plays.
                // Any negative value other than -1 stops after one play.
                playCount++;
                if (maxPlayCount == -1 || (playCount < maxPlayCount && maxPlayCount > 0)) {
                    Logging.e(TAG, "Auido end and replay, current play="
                            + playCount + "-max=" + maxPlayCount);
                    seekTo(endPositionMs);
                } else {
                    Logging.e(TAG, "Auido end and stop, current play="
                            + playCount + "-max=" + maxPlayCount);
                    stopPlayback();
                }
                return;
            }

            // Frames flagged -2 are neither played nor reported.
            if (frame.flags == -2) {
                return;
            }

            if (maxPlayCount != 0) {
                if (maxPlayCount > 0 && playCount > maxPlayCount) {
                    return;
                }
                // Copies frame.size bytes starting at frame.offset into a newly allocated buffer,
                // so the outgoing frame does not hold the incoming frame's buffer.
                byte[] sampleBuffer = new byte[frame.size];
                frame.data.position(frame.offset);
                frame.data.get(sampleBuffer);
                ByteBuffer data = ByteBuffer.allocate(sampleBuffer.length);
                data.put(sampleBuffer, 0, sampleBuffer.length);
                AudioFrame f = new AudioFrame(data, frame.presentationTimeUs, sampleBuffer.length);
                f.sampleRate = frame.sampleRate;
                f.channels = frame.channels;
                getOutPort().dispatchFrame(f);
            }

            // for report audio
            if (reportEnabled) {
                byte[] sampleBuffer = new byte[frame.size];
                frame.data.position(frame.offset);
                frame.data.get(sampleBuffer);
                // origin channel is different to target, should process here.
                if (frame.channels != targetChannels) {
                    sampleBuffer = MediaUtils.convertChannelCount(frame.channels, targetChannels, 2, sampleBuffer);
                }
                ByteBuffer data = ByteBuffer.allocate(sampleBuffer.length);
                data.put(sampleBuffer, 0, sampleBuffer.length);
                // flip sets the position to 0 and the limit to the copied length, so the filter
                // reads from the start.
                data.flip();
                this.dispatchFrame(data, sampleBuffer.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        // Set first so that frames still arriving during teardown are dropped in onAudioFrame and
        // dispatchFrame.
        released = true;
        stopPlayback();
        super.release();
        if (playbackState != null) {
            playbackState.release();
        }
        if (audioTrackPlayer != null) {
            audioTrackPlayer.release();
        }
    }
}
