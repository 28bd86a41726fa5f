// Stand-in for the WebRTC engine's PeerConnectionFactory (scrambled names: ke(config, observer) =
// createPeerConnection, sep = dispose, static ke(up) = initialize, when / the / and = start /
// stop tracing / shut the tracer down, me() = builder, me(String) = fieldTrialsFindFullName; class
// up = InitializationOptions). Every connection it makes runs its callbacks on the factory's one
// signalling thread, as the engine does.
package com.quavito;

import android.content.Context;

import com.quavito.audio.AudioDeviceModule;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnectionFactory {
    private static final Map<String, String> fieldTrials = new ConcurrentHashMap<>();
    private static Loggable traceSink;

    /** Scrambled fields: me = disable encryption, up = disable network monitor. */
    public static class Options {
        public boolean me;
        public boolean up;
    }

    /** InitializationOptions; up.ke is its builder. */
    public static class up {
        final String fieldTrials;
        final Loggable loggable;
        final Logging.Severity severity;

        up(ke builder) {
            this.fieldTrials = builder.fieldTrials;
            this.loggable = builder.loggable;
            this.severity = builder.severity;
        }

        /**
         * The context is ignored here, unlike the engine, which keeps the application context.
         */
        public static ke ke(Context context) {
            return new ke();
        }

        public static class ke {
            String fieldTrials = "";
            Loggable loggable;
            Logging.Severity severity;
            rain.me libraryLoader;
            String libraryPath;

            public ke ke(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public ke ke(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.severity = severity;
                return this;
            }

            public ke ke(rain.me loader) {
                this.libraryLoader = loader;
                return this;
            }

            public ke me(String path) {
                this.libraryPath = path;
                return this;
            }

            public up ke() {
                return new up(this);
            }
        }
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoDecoderFactory decoderFactory;
        private VideoEncoderFactory encoderFactory;

        public Builder ke(Options options) {
            this.options = options;
            return this;
        }

        public Builder ke(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder ke(VideoDecoderFactory factory) {
            this.decoderFactory = factory;
            return this;
        }

        public Builder ke(VideoEncoderFactory factory) {
            this.encoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory ke() {
            return new PeerConnectionFactory(this);
        }
    }

    private final Options options;
    private final AudioDeviceModule audioDeviceModule;
    private final VideoDecoderFactory decoderFactory;
    private final VideoEncoderFactory encoderFactory;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "quavito-signaling");
        t.setDaemon(true);
        return t;
    });

    /**
     * Options, audio device module and encoder factory are kept but never read, unlike the engine,
     * whose native factory is built from them.
     */
    private PeerConnectionFactory(Builder builder) {
        this.options = builder.options;
        this.audioDeviceModule = builder.audioDeviceModule;
        this.decoderFactory = builder.decoderFactory;
        this.encoderFactory = builder.encoderFactory;
    }

    /**
     * Unlike the engine's initialize, which loads the native library, this stub only splits the
     * field trials into name/value pairs and adds the log sink; the library loader and path set on
     * the builder are never read.
     */
    public static void ke(up options) {
        fieldTrials.clear();
        String[] parts = options.fieldTrials.split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            fieldTrials.put(parts[i], parts[i + 1]);
        }
        if (options.loggable != null) {
            Logging.addSink(options.loggable, options.severity);
        }
        rain.loaded = true;
    }

    public static Builder me() {
        return new Builder();
    }

    public static String fieldTrialsFindFullName(String name) {
        String value = fieldTrials.get(name);
        return value == null ? "" : value;
    }

    public static String me(String name) {
        return fieldTrialsFindFullName(name);
    }

    /** Starts tracing: until the() every log line also goes to the file at path. */
    public static synchronized void when(String path) {
        the();
        try {
            final FileWriter writer = new FileWriter(path, true);
            traceSink = (message, severity, tag) -> {
                try {
                    synchronized (writer) {
                        writer.write(System.currentTimeMillis() + " " + severity + " " + tag + ": " + message + "\n");
                        writer.flush();
                    }
                } catch (IOException ignored) {
                }
            };
            Logging.addSink(traceSink, Logging.Severity.LS_VERBOSE);
        } catch (IOException e) {
            Logging.e("PeerConnectionFactory", "cannot open trace file " + path, e);
        }
    }

    public static synchronized void the() {
        if (traceSink != null) {
            Logging.removeSink(traceSink);
            traceSink = null;
        }
    }

    public static void and() {
        the();
    }

    public PeerConnection ke(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(this, config, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    /**
     * The source is ignored: the track is not tied to it, unlike the engine, where the track takes
     * its audio from the source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void sep() {
        signalingThread.shutdown();
    }

    void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            Logging.w("PeerConnectionFactory", "factory disposed, task dropped");
        }
    }

    VideoDecoder.VideoDecoderCallback decoderCallback() {
        return decoderFactory instanceof end ? ((end) decoderFactory).callback : null;
    }
}
