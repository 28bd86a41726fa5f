// Stand-in for the WebRTC engine's VideoSource: its capturer observer passes each captured frame,
// adapted to nothing (no scaler here), to the sinks added with ke() and to the tracks made on it.
// Scrambled names: sep = getCapturerObserver, ke(w, h, fps) = adaptOutputFormat, ke(sink) = add sink.
package com.quavito;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final boolean isScreencast;
    final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private VideoProcessor processor;
    private int width;
    private int height;
    private int fps;
    private volatile boolean capturing;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public CapturerObserver sep() {
        return capturerObserver;
    }

    public void setVideoProcessor(VideoProcessor processor) {
        this.processor = processor;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public void ke(int width, int height, int fps) {
        adaptOutputFormat(width, height, fps);
    }

    public void ke(VideoSink sink) {
        sinks.addIfAbsent(sink);
    }

    public void dispose() {
        sinks.clear();
        tracks.clear();
        capturing = false;
    }
}
