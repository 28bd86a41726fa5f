/*
 * Manages one client's peer connections. It builds the connection factory and an audio device
 * module on a task executor, and keeps one JanusConnection per handle in a concurrent map. It
 * attaches local camera, screen and audio tracks to the publisher connection stored in
 * PeerClientData.mainConnection, and that shared PeerClientData object carries flags, resources
 * and capture state between nearly every method. Call order matters: createPeerConnectionClient
 * queues factory creation, createPeerConnection then queues the publisher connection, and
 * setVideoSources adds tracks to it; close disposes every connection before the factory is torn
 * down. Many public calls post their work to the executor and return early once it is shut down,
 * while the mock offer and answer helpers build session descriptions from signalling data instead
 * of negotiating them.
 */
package com.baidu.rtc;

import android.content.Context;
import android.os.Handler;

import com.baidu.rtc.audio.AudioConfig;
import com.baidu.rtc.base.util.CommonUtils;
import com.baidu.rtc.base.util.TaskExecutor;
import com.baidu.rtc.config.BRTCScreenShareParams;
import com.baidu.rtc.listener.PeerConnectionEvents;
import com.baidu.rtc.logreport.LogEvent;
import com.baidu.rtc.logreport.LogManager;
import com.baidu.rtc.logreport.LogReporter;
import com.baidu.rtc.logreport.SLIReportInterface;
import com.baidu.rtc.model.Constants;
import com.baidu.rtc.model.PeerFactoryModel;
import com.baidu.rtc.model.SeiEncoderCallback;
import com.baidu.rtc.model.SignalChannelModel;
import com.baidu.rtc.model.TransceiverInfo;
import com.baidu.rtc.model.data.PeerClientData;
import com.baidu.rtc.model.data.RtcFeatureConfig;
import com.baidu.rtc.model.data.SDKStatistics;
import com.baidu.rtc.model.data.UserInfo;
import com.baidu.rtc.ndk.NdkPhoenix;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.baidu.rtc.recorder.RtcAudioRecordListener;
import com.baidu.rtc.recorder.RtcAudioTrackListener;
import com.quavito.AudioTrack;
import com.quavito.CapturerObserver;
import com.quavito.EglBase;
import com.quavito.H26xDecoderFactory;
import com.quavito.Loggable;
import com.quavito.Logging;
import com.quavito.MediaConstraints;
import com.quavito.MediaStreamTrack;
import com.quavito.PeerConnection;
import com.quavito.PeerConnectionFactory;
import com.quavito.RtpSender;
import com.quavito.RtpTransceiver;
import com.quavito.SessionDescription;
import com.quavito.VideoCapturer;
import com.quavito.VideoDecoder;
import com.quavito.VideoDecoderFactory;
import com.quavito.VideoEncoderFactory;
import com.quavito.VideoProcessor;
import com.quavito.VideoSink;
import com.quavito.VideoTrack;
import com.quavito.audio.AudioDeviceModule;
import com.quavito.audio.JavaAudioDeviceModule;
import com.quavito.who;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import media.frame.VideoFrame2;

/**
 * Peer connection client implementation.
 */
public class PeerConnectionClient {
    private static final String TAG = "brtc_peerConnection";

    /**
     * Connections keyed by handle id. Publisher connections are initialised with executor and
     * subscriber ones with signalExecutor in createJanusConnection. The map is concurrent because
     * closePeerConnection, getJanusConnection and the mock helpers read or change it on the
     * calling thread while executor tasks iterate it.
     */
    private ConcurrentHashMap<BigInteger, JanusConnection> connections;

    /**
     * Shared EGL context supplied by createPeerConnectionClient. Its context feeds the hardware
     * codec factories, PeerFactoryModel and the dummy capturers made in addSecondaryVideoSource,
     * so those paths need it set first.
     */
    private EglBase eglBase;

    /**
     * Set when reportPeerError delivers its first error, and from then on createPeerConnection,
     * both offer senders and changeCaptureFormat do nothing. Only createPeerConnectionClient and
     * createPeerConnectionFactoryInternal clear it, so a new session is needed to recover.
     */
    private boolean hasError;
    /**
     * Listener for errors, close, SEI and screen share events. closeInternal, reportPeerError and
     * the SEI callback call it without a null check, so it must be supplied through
     * createPeerConnectionClient before those paths run.
     */
    private PeerConnectionEvents peerConnectionEvents;
    /**
     * Cleared by createPeerConnectionClient and set again by createPeerConnectionFactoryInternal
     * just before createAudioDeviceModule reads it, so the audio device builder receives the
     * context that was passed to the factory.
     */
    private Context appContext;
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Carries factory creation, publisher connections and most state changes. Tasks are submitted
     * with execute, and nearly every public method checks isShutdown before submitting.
     */
    private TaskExecutor executor;
    /**
     * Handed only to subscriber connections in createJanusConnection; this class never submits
     * tasks to it directly.
     */
    private TaskExecutor signalExecutor;
    /**
     * Copy-on-write so the audio sample callback can iterate while add or remove tasks change the
     * list on the executor. Adding a listener that is already present is skipped.
     */
    private final List<RtcAudioTrackListener> audioTrackListeners = new CopyOnWriteArrayList<>();

    /**
     * Rebuilt by initConstraints each time a createPeerConnection task runs, and reused by
     * sendPublisherOffer for later renegotiations such as screen share start and stop, so it
     * reflects the offer flags as of the last publisher creation.
     */
    private MediaConstraints offerConstraints;
    /**
     * Created in createPeerConnectionFactoryInternal with receive-audio and receive-video entries,
     * and handed to each subscriber connection in setSubscriberRemoteJsep.
     */
    private MediaConstraints receiveConstraints;
    /**
     * Set from createAudioDeviceModule during factory creation. It stays null if building failed
     * or the factory was never created, which is why the speaker, playout, report and media track
     * methods check it before use.
     */
    private JavaAudioDeviceModule audioDeviceModule = null;

    /**
     * Shared state for capture settings, resources, enable flags and the publisher connection.
     * Created once in the constructor and assigned to every JanusConnection as clientData, so
     * changes here are visible to all connections.
     */
    private PeerClientData peerClientData = null;

    /**
     * Creates tracks and sources from the factory. It is initialised at the end of
     * createPeerConnectionFactoryInternal and released at the start of close.
     */
    private PeerFactoryModel peerFactoryModel = null;

    /**
     * Set by createPeerConnectionClient. createPeerConnection refuses to run while it is null, and
     * updateScreenShareParams replaces its screenShareParams in place.
     */
    private RtcFeatureConfig featureConfig;

    /**
     * Package-visible list fanned out by audioRecordListener, copy-on-write for the same reason as
     * audioTrackListeners.
     */
    List<RtcAudioRecordListener> audioRecordListeners = new CopyOnWriteArrayList<>();

    /**
     * Registered on the audio device module in createAudioDeviceModule. Each sample block goes
     * first to PeerClientData's samplesCallback when one is set, then to every track listener in
     * registration order, on whichever thread the module calls it from.
     */
    private JavaAudioDeviceModule.AudioSamplesCallback audioSamplesCallback = new JavaAudioDeviceModule.AudioSamplesCallback() {
        @Override
        public void onAudioSamples(JavaAudioDeviceModule.up samples) {
            if (peerClientData != null && peerClientData.samplesCallback != null) {
                peerClientData.samplesCallback.onAudioSamples(samples);
            }
            if (!audioTrackListeners.isEmpty()) {
                for (RtcAudioTrackListener listener : audioTrackListeners) {
                    listener.onAudioTrack(samples);
                }
            }
        }
    };

    /**
     * Single record listener given to the audio device builder. It relays each buffer and byte
     * count to every registered record listener in the order they were added; with no listeners
     * the data is dropped.
     */
    RtcAudioRecordListener audioRecordListener = new RtcAudioRecordListener() {
        @Override
        public void onAudioRecord(ByteBuffer buffer, int count) {
            for (RtcAudioRecordListener listener : audioRecordListeners) {
                listener.onAudioRecord(buffer, count);
            }
        }
    };

    /**
     * The map, PeerClientData and PeerFactoryModel exist from here on, but the factory, resources
     * and tracks do not until createPeerConnectionClient and its queued factory task have run.
     */
    public PeerConnectionClient(TaskExecutor executor, TaskExecutor signalExecutor) {
        this.executor = executor;
        this.signalExecutor = signalExecutor;
        connections = new ConcurrentHashMap<>();
        peerClientData = new PeerClientData(executor);
        peerFactoryModel = new PeerFactoryModel();
    }

    /**
     * Stored only. createPeerConnectionFactoryInternal passes the logger to the initialisation
     * builder when it is non-null, so it has to be set before the factory is created to take
     * effect.
     */
    public void setLogger(Loggable logger, Logging.Severity logSeverity) {
        this.peerClientData.logger = logger;
        this.peerClientData.logSeverity = logSeverity;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.peerClientData.userInfo = userInfo;
    }

    /**
     * Queues a task that calls ke() on each live connection's peerConnection but leaves the
     * entries in the map, unlike close and closePeerConnection. The log line runs before the task
     * does, and the catch only covers exceptions thrown while submitting it.
     */
    public void reset() {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (connections != null) {
                        for (Map.Entry<BigInteger, JanusConnection> entry : connections.entrySet()) {
                            JanusConnection janusConnection = entry.getValue();
                            if (janusConnection != null) {
                                janusConnection.peerConnection.ke();
                                Logging.d(TAG, "reset conn handlId:" + entry.getKey() +" close");
                            }
                        }
                    }
                }
            });
            Logging.d(TAG, "reset PeerConnectionClient");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the executor this stops the screen capturer, detaches the track from the tagged video
     * transceiver and makes it inactive, then renegotiates with a new publisher offer. When a
     * share is not running it returns at once; while an SDP exchange is in progress it reports
     * onShareScreenStop with -1 and changes nothing.
     */
    public void stopShareScreen(final BigInteger handle) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                //if screen sharing is off or stopped, stop will take no effect, will return.
                if (peerClientData.screenResources.screenCapturer == null || peerClientData.screenShareStopped || connections == null) {
                    return;
                }
                final JanusConnection janusConnection = connections.get(handle);
                if (janusConnection == null) {
                    Logging.e(TAG, "stopShareScreen handle : " + handle + " janusConnection is null");
                    return;
                }

                if (janusConnection.isSettingSdp()) {
                    String message = "stopShareScreen handle : " + handle + " offerAnswering";
                    Logging.e(TAG, message);
                    if (peerConnectionEvents != null) {
                        peerConnectionEvents.onShareScreenStop(-1, message);
                    }

                    return;
                }

                Logging.d(TAG, "stop share screen");

                peerClientData.screenResources.screenCapturer.stop();

                // With microphone audio disabled but screen audio capture requested, the audio
                // track in audioHolder belongs to the screen share, so it gets ke(false) here,
                // mirroring the ke(true) in startShareScreen.
                if (!peerClientData.audioEnabled && featureConfig.screenShareParams != null && featureConfig.screenShareParams.mEnableAudioCapture) {
                    if (peerClientData.audioHolder.audioTrack != null) {
                        peerClientData.audioHolder.audioTrack.ke(false);
                    }
                }

                PeerConnection peerConnection = janusConnection.peerConnection;

                // If no transceiver carries the ARDAMSv1 sender, only the capturer stop, source
                // close and offer below take effect.
                RtpTransceiver videoTransceiver = findVideoTransceiver(peerConnection);

                if (videoTransceiver != null) {
                    videoTransceiver.sum().ke(null, true);

                    videoTransceiver.ke(RtpTransceiver.RtpTransceiverDirection.INACTIVE);

                    peerClientData.mainConnection.screenSender = videoTransceiver.sum();
                }

                // Order: the video source is closed and source type 2 is set on the connection
                // before the offer, so the new description is created after the transceiver
                // change. screenShareStopped is set last, and startShareScreen only proceeds while
                // it is true.
                peerClientData.closeVideoSource();
                janusConnection.setSourceType(2);
                sendPublisherOffer(handle);
                peerClientData.screenShareStopped = true;
            }
        });
    }

    public PeerClientData getPeerClientData() {
        return peerClientData;
    }

    /**
     * Returns null until mainResources.videoSource has been set, so callers must handle a missing
     * observer before tracks exist.
     */
    public CapturerObserver getCapturerObserver() {
        if (peerClientData.mainResources.videoSource != null) {
            return peerClientData.mainResources.videoSource.sep();
        }
        return null;
    }

    /**
     * Hands the current module to PeerClientData; called before factory creation it passes null.
     */
    public void setAudioModule() {
        peerClientData.setAudioModule(audioDeviceModule);
    }

    /**
     * Builds the Java audio device module from PeerClientData audio settings and featureConfig
     * flags, wiring the sample callback, record listener and both error callbacks. featureConfig
     * and appContext must already be set. A builder exception is printed, reported as
     * INIT_ADM_FAILED and leaves the result null, which the caller then stores.
     */
    public AudioDeviceModule createAudioDeviceModule() {
        final JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logging.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
                // The publisher's peerId is read from mainConnection when the error arrives, not
                // when the module is built.
                reportPeerError(peerClientData.mainConnection.peerId, errorMessage);
                if (peerConnectionEvents != null) {
                    // The code passed on is the ordinal of AUDIO_RECORD_INIT_EXCEPTION, so
                    // listeners get the same ordinal numbering that the start-error path sends.
                    peerConnectionEvents.onAudioRecordError(JavaAudioDeviceModule.me.AUDIO_RECORD_INIT_EXCEPTION.ordinal(),
                            errorMessage);
                }
                LogManager.getInstance().report(LogManager.LogErrorType.PEERCONNECTION_CREATE_ERROR);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.me errorCode, String errorMessage) {
                // Start errors are logged, reported and forwarded to onAudioRecordError but do not
                // go through reportPeerError, so they never set hasError.
                Logging.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
                LogManager.getInstance().report(LogManager.LogErrorType.AUDIO_RECORD_START_ERROR);
                if (peerConnectionEvents != null) {
                    peerConnectionEvents.onAudioRecordError(errorCode.ordinal(), errorMessage);

                }
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logging.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
                reportPeerError(peerClientData.mainConnection.peerId, errorMessage);
                LogManager.getInstance().report(LogManager.LogErrorType.AUDIO_RECORD_ERROR);
            }
        };

        final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Logging.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
                // Playout errors carry no connection, so BigInteger.ZERO is passed as the handle.
                // Because reportPeerError forwards only the first error, one of these can keep a
                // later connection error from reaching onPeerConnectionError.
                reportPeerError(BigInteger.ZERO, errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.when errorCode, String errorMessage) {
                Logging.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                reportPeerError(BigInteger.ZERO, errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Logging.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
                reportPeerError(BigInteger.ZERO, errorMessage);
            }
        };

        AudioDeviceModule adm = null;
        try {
            // Each chained setter takes one PeerClientData or featureConfig value. Channel counts
            // are turned into booleans, so two playout channels pass true and one passes false;
            // the same applies to recordChannels.
            adm = JavaAudioDeviceModule.ke(appContext)
                    .up(peerClientData.stereoInput)
                    .ke(peerClientData.audioSourceType)
                    .me(audioSamplesCallback)
                    .me(peerClientData.useHwAec)
                    .ke(peerClientData.useNs)
                    .when(featureConfig.useAudioRecord)
                    .sep(featureConfig.useAudioTrack)
                    .ke(audioRecordErrorCallback)
                    .ke(audioTrackErrorCallback)
                    .sep(peerClientData.audioSource)
                    .end(peerClientData.playoutChannels > 1)
                    .sum(peerClientData.recordChannels > 1)
                    .up(peerClientData.aecEnabled)
                    .me(featureConfig.useAec)
                    .ke(featureConfig.audioDeviceOptions)
                    .ke(audioRecordListener)
                    .ke();

        } catch (Exception e) {
            e.printStackTrace();
            LogReporter.report(LogEvent.INIT_ADM_FAILED, new Object[]{"PCRTCClient-createJavaAudioDevice",
                    LogReporter.errorInfo(e.getMessage())});
        }

        // Success is reported only for a non-null module, so a failed build produces the failure
        // event alone.
        if (adm != null) {
            LogReporter.report(LogEvent.INIT_ADM_SUCCESS, new Object[]{"PCRTCClient-createJavaAudioDevice"});
        }

        // With pruned signalling and auto publish off, the new module gets ke(false) right away.
        // The instanceof test also rejects a null module, so a failed build skips this.
        if (peerClientData.pruneSignal && !peerClientData.autoPublish) {
            if (adm instanceof JavaAudioDeviceModule) {
                ((JavaAudioDeviceModule) adm).ke(false);
            }
        }

        // Device info is fetched only when noise suppression or hardware echo cancellation is
        // requested; otherwise audioDeviceInfo keeps whatever value it had.
        if (peerClientData.useNs || peerClientData.useHwAec) {
            if (adm instanceof JavaAudioDeviceModule) {
                peerClientData.audioDeviceInfo = ((JavaAudioDeviceModule) adm).ke();
            }
        }
        return adm;
    }

    /**
     * Queues creation of the publisher connection for handle. A missing featureConfig or a
     * shut-down executor returns silently on the caller's thread. On the executor the constraints
     * are rebuilt first, then the factory and hasError are checked, because factory creation may
     * not have produced a factory.
     */
    public void createPeerConnection(final BigInteger handle) {
        if (featureConfig == null) {
            Logging.e(TAG, "Creating peer connection without initializing factory.");
            return;
        }

        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        // Only logs; creation continues even when a surface texture helper already exists.
        if (peerClientData.mainResources != null && peerClientData.mainResources.surfaceTextureHelper != null) {
            Logging.w(TAG, "createPeerConnection videoSource local texture helper not null??  userInfo:" + peerClientData.userInfo);
        }
        Logging.w(TAG, "createPeerConnection handleId:" + handle + ", userInfo:" + peerClientData.userInfo);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    initConstraints();

                    if (peerConnectionFactory == null || hasError) {
                        Logging.e(TAG, "Peerconnection factory is not created");
                        return;
                    }

                    // peerCreated is set before the connection is built, so it stays true even
                    // when createJanusConnection throws.
                    peerClientData.peerCreated = true;

                    createJanusConnection(handle, true);

                } catch (Exception e) {
                    e.printStackTrace();
                    reportPeerError(handle, "Failed to create peer connection: " + e.getMessage());
                    LogReporter.report(LogEvent.CREATE_PUBLISHER_PEERCONNECTION_FAILED, new Object[]{"createPeerConnection-catch", -1, LogReporter.errorInfo(e.getMessage())});
                    LogManager.getInstance().report(LogManager.LogErrorType.PEERCONNECTION_CREATE_ERROR);
                    // After reporting, the exception is rethrown on the executor thread, where
                    // TaskExecutor decides what happens to it.
                    throw e;
                }
            }
        });
    }

    /**
     * Removes the handle from the map on the calling thread, stops its stats and disposes it, then
     * queues a task that waits for the dispose future before closing the audio source, stopping
     * capture and closing the video source. An unknown handle, including a second call for the
     * same one, returns at once.
     */
    public void closePeerConnection(final BigInteger handle) {
        if (!connections.containsKey(handle)) {
            return;
        }

        final JanusConnection closeJanusConnection = connections.get(handle);
        connections.remove(handle);
        closeJanusConnection.stopStats();

        // mediaExtension is cleared for any closed handle, publisher or subscriber.
        if (mediaExtension != null) {
            mediaExtension.clear();
        }

        final List<Future<?>> futures = new ArrayList<Future<?>>();
        Future<?> future = closeJanusConnection.dispose();

        if (future != null) {
            futures.add(future);
        }

        // The shared audio and video sources are released whichever connection was closed; waiting
        // on the future first keeps them alive until dispose has finished.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                TaskExecutor.waitFeatures(futures);

                Logging.d(TAG, peerClientData.userInfo.toString() + "close2 wait all Feature end!");
                peerClientData.closeAudioSource();
                Logging.d(TAG, peerClientData.userInfo.toString() + "close2 Stopping capture.");
                peerClientData.stopCapture();
                Logging.d(TAG, peerClientData.userInfo.toString() + "close2 Closing video source.");
                peerClientData.closeVideoSource();
            }
        });
    }

    /**
     * Disposes and removes the connection without stopping stats, waiting for the future or
     * closing sources, and does nothing once the executor is shut down or missing.
     */
    public void releaseConnection(final BigInteger handle) {
        if (executor != null && !executor.isShutdown()) {
            JanusConnection closeJanusConnection = connections.get(handle);
            if (closeJanusConnection != null) {
                closeJanusConnection.dispose();
                connections.remove(handle);

                Logging.d(TAG, "Closing peer connection done." + peerClientData.userInfo.toString());
            }
        }
    }

    /**
     * An unknown peerId yields an empty list rather than null.
     */
    public ArrayList<TransceiverInfo> getTransceiverInfos(BigInteger peerId) {
        ArrayList<TransceiverInfo> transceiverInfos = new ArrayList<>();
        JanusConnection janusConnection = connections.get(peerId);
        if (janusConnection != null) {
            transceiverInfos = janusConnection.getTransceiverInfos();
        }
        return transceiverInfos;
    }

    /**
     * Stored without validation; the annotation only limits which constants a caller should pass.
     */
    public void setVideoCapturerState(@SDKStatistics.STATE_VIDEO_CAPTURER int state) {
        this.peerClientData.capturerState = state;
        Logging.d(TAG, "setVideoCapturerState, state:" + state);
    }

    /**
     * A null handle returns null explicitly because ConcurrentHashMap.get throws
     * NullPointerException on a null key.
     */
    public JanusConnection getJanusConnection(BigInteger handle) {
        if (handle == null) {
            return null;
        }
        return connections.get(handle);
    }

    /**
     * Reads the main resources that createPeerConnectionClient creates, so it needs that call
     * first.
     */
    public VideoTrack getVideoTrack() {
        return peerClientData.mainResources.videoTrack;
    }

    /**
     * Full shutdown: marks phase 8, releases the factory model, stops stats on every connection,
     * disposes all connections and clears the map on the calling thread, then queues closeInternal
     * behind a wait for every dispose future so the factory is torn down after its connections.
     * Exceptions are logged, not rethrown.
     */
    public void close() {
        try {
            Logging.d(TAG, "close, " + peerClientData.userInfo.toString());
            // setSubscriberRemoteJsep tests the same value 8 with hasState before handling a
            // remote description.
            peerClientData.setPhase(8);
            peerFactoryModel.release();
            endAllConnections();

            if (mediaExtension != null) {
                mediaExtension.clear();
            }

            final List<Future<?>> futures = new ArrayList<Future<?>>();

            if (connections != null) {
                for (Map.Entry<BigInteger, JanusConnection> entry : connections.entrySet()) {
                    JanusConnection janusConnection = entry.getValue();
                    if (janusConnection != null) {
                        Future<?> future = janusConnection.dispose();

                        if (future != null) {
                            futures.add(future);
                        }
                    }
                }
                // The map is cleared after the futures are collected, so later lookups by handle
                // find nothing while the queued wait still covers every disposal.
                connections.clear();
            }

            executor.execute(new Runnable() {

                @Override
                public void run() {
                    TaskExecutor.waitFeatures(futures);

                    Logging.d(TAG, "wait all Feature end! " + peerClientData.userInfo.toString());
                    closeInternal();
                }
            });
        } catch (Exception e) {
            Logging.d(TAG, peerClientData.userInfo.toString() + "pc close exception:" + e.getMessage());
        }
    }

    /**
     * Pushes featureConfig into PeerClientData and rebuilds offerConstraints from the offer flags
     * that setFeatureSettings copied. Example: hasAudio true, hasVideo false and hasData true give
     * OfferToReceiveAudio=true and data=true with no video entry.
     */
    private void initConstraints() {
        peerClientData.setFeatureConfig(featureConfig);

        Logging.d(TAG, "Capturing format: " + peerClientData.captureWidth + "x" + peerClientData.captureHeight + "@" + peerClientData.captureFps
                + ", Encode format:" + peerClientData.encodeWidth + "x" + peerClientData.encodeHeight
                + peerClientData.userInfo.toString());

        offerConstraints = new MediaConstraints();

        if (peerClientData.offerAudio) {
            offerConstraints.ke
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        }

        if (peerClientData.offerVideo) {
            offerConstraints.ke
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        if (peerClientData.offerData) {
            offerConstraints.ke
                    .add(new MediaConstraints.KeyValuePair("data", "true"));
        }
    }

    public void setVideoEnabled(final boolean enable) {
        peerClientData.setVideoEnabled(enable);
    }

    /**
     * The audio track is created through PeerFactoryModel and kept in audioHolder, where setVolume
     * and the screen share paths later read it.
     */
    private AudioTrack createAudioTrack() {
        return peerFactoryModel.createAudioTrack(peerClientData, peerClientData.audioHolder);
    }

    /**
     * Only stops stats timers; connections stay open and in the map.
     */
    public void endAllConnections() {
        for (Map.Entry<BigInteger, JanusConnection> entry : connections.entrySet()) {
            JanusConnection janusConnection = entry.getValue();
            if (janusConnection != null) {
                janusConnection.stopStats();
            }
        }
    }

    /**
     * Copies room settings into PeerClientData. Each enable flag also becomes the matching offer
     * flag that initConstraints reads later. Either argument null leaves every field unchanged.
     */
    public void setFeatureSettings(final RtcParameterSettings rtcParameterSettings, AudioConfig audioConfig) {
        if (rtcParameterSettings == null || audioConfig == null) {
            return;
        }

        // The sink mode of mediaExtension follows the external encoder count given in the
        // settings.
        mediaExtension.setSinkMode(rtcParameterSettings.numExtVideoEncoder);

        peerClientData.extVideoEncoderCount = rtcParameterSettings.numExtVideoEncoder;

        peerClientData.autoPublish = rtcParameterSettings.autoPublish;
        peerClientData.pruneSignal = rtcParameterSettings.enablePruneSignal;

        peerClientData.audioEnabled = rtcParameterSettings.hasAudio;
        peerClientData.offerAudio = peerClientData.audioEnabled;

        peerClientData.videoEnabled = rtcParameterSettings.hasVideo;
        peerClientData.offerVideo = peerClientData.videoEnabled;

        // Screen has no offer flag; screen tracks depend only on screenEnabled in
        // addTracksToConnection.
        peerClientData.screenEnabled = rtcParameterSettings.HasScreen;

        peerClientData.dataEnabled = rtcParameterSettings.hasData;
        peerClientData.offerData = peerClientData.dataEnabled;

        // Only the audio config reads and the codec names are inside the try. A null VideoCodec
        // throws at toLowerCase and is swallowed after the channel counts were assigned, leaving
        // videoCodec and audioCodec at their earlier values.
        try {
            peerClientData.audioSource = audioConfig.getAudioSource();
            peerClientData.playoutChannels = audioConfig.getPlayoutChannels();
            peerClientData.recordChannels = audioConfig.getRecordChannels();

            peerClientData.videoCodec = rtcParameterSettings.VideoCodec.toLowerCase();
            peerClientData.audioCodec = rtcParameterSettings.AudioCodec.toLowerCase();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the executor after every dispose future: releases audio, capture and video
     * resources, disposes the factory once and nulls it, notifies onPeerConnectionClosed, then
     * calls two static factory methods.
     */
    private void closeInternal() {
        Logging.d(TAG, "Closing audio source." + peerClientData.userInfo.toString());
        peerClientData.closeAudioSource();
        Logging.d(TAG, "Stopping capture." + peerClientData.userInfo.toString());
        peerClientData.stopCapture();
        Logging.d(TAG, "Closing video source." + peerClientData.userInfo.toString());
        peerClientData.closeVideoSource();
        Logging.d(TAG, "Closing peer connection factory." + peerClientData.userInfo.toString());

        if (peerConnectionFactory != null) {
            peerConnectionFactory.sep();
            peerConnectionFactory = null;
        }

        peerConnectionEvents.onPeerConnectionClosed();
        PeerConnectionFactory.the();
        PeerConnectionFactory.and();

        Logging.d(TAG, "closeInternal peer connection done." + peerClientData.userInfo.toString());
    }

    /**
     * Uses offerConstraints from the last initConstraints. An unknown handle or a recorded error
     * skips the offer without any notification.
     */
    private void sendPublisherOffer(final BigInteger handle) {
        final JanusConnection janusConnection = connections.get(handle);
        if (janusConnection == null || hasError) {
            return;
        }
        Logging.d(TAG, "PC Create OFFER " + peerClientData.userInfo.toString());
        LogReporter.report(LogEvent.PUBLISHER_CREATER_OFFER_START, new Object[]{"createOffer-Executor-run"});

        janusConnection.createOffer(offerConstraints);
    }

    /**
     * Creates a new subscriber connection for handle, replacing any map entry with the same key,
     * opens its channels and sends an offer asking to receive audio, video and data.
     * createChannels is called here whether or not createJanusConnection already called it for
     * pruneSignal.
     */
    private void sendSubscriberOffer(final BigInteger handle) {
        JanusConnection janusConnection = createJanusConnection(handle, false);
        if (janusConnection == null || hasError) {
            return;
        }
        janusConnection.createChannels();
        MediaConstraints sdpMediaConstraints = new MediaConstraints();

        sdpMediaConstraints.ke.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.ke.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpMediaConstraints.ke.add(
                new MediaConstraints.KeyValuePair("data", "true"));

        janusConnection.createOffer(sdpMediaConstraints);
    }

    /**
     * Returns the first transceiver with a non-null sender, video media type, and a sender whose
     * sum() equals "ARDAMSv1", or null if none matches. On a match it also records that sender as
     * mainConnection.screenSender.
     */
    private RtpTransceiver findVideoTransceiver(PeerConnection peerConnection) {
        List<RtpTransceiver> transceivers = peerConnection.come();

        for (RtpTransceiver tr : transceivers) {
            RtpSender sender = tr.sum();

            if (sender != null && tr.when() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                    && "ARDAMSv1".equals(sender.sum())) {
                peerClientData.mainConnection.screenSender = tr.sum();
                return tr;
            }
        }

        return null;
    }

    /**
     * Hands a remote description to the subscriber connection for handle on the executor, creating
     * that connection first when the map lacks it. A shut-down executor is reported as a
     * subscriber offer failure and nothing is queued.
     */
    public void setSubscriberRemoteJsep(final BigInteger handle, final SessionDescription sdp) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            LogReporter.report(LogEvent.SUBSCRIBER_CREATER_OFFER_FAILED,
                    new Object[]{"PeerConnectionClient-subscriberHandleRemoteJsep",
                    -1, "executor is shutdown."});
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Once hasState(8) is true the description is dropped; close sets phase 8 through
                // setPhase.
                if (peerClientData != null && peerClientData.hasState(8)) {
                    Logging.w(TAG, "subscriberHandleRemoteJsep, has set destroy clientState!");
                    return;
                }

                // A missing connection is created as a subscriber, so this path never produces a
                // publisher.
                if (!connections.containsKey(handle)) {
                    createJanusConnection(handle, false);
                    Logging.d(TAG, "multiStream ,create PeerConnection");
                }

                JanusConnection janusConnection = connections.get(handle);
                if (janusConnection == null) {
                    Logging.e(TAG, "not found JanusConnection!");
                    return;
                }

                janusConnection.handleSubscribeRemote(sdp, receiveConstraints);
            }
        });
    }

    /**
     * Resets per-session state on the calling thread: stores config and listener, clears the
     * factory and error flag, creates new audio, main and screen resource holders and sets phase
     * 1, then queues factory creation. The holders are replaced even when the executor is already
     * shut down, in which case no factory is built.
     */
    public void createPeerConnectionClient(final Context appContext,
                                           EglBase eglBase, final RtcFeatureConfig signalingParameters, PeerConnectionEvents peerConnectionEvents) {
        this.featureConfig = signalingParameters;
        this.peerConnectionEvents = peerConnectionEvents;
        // The appContext field is restored from the argument inside
        // createPeerConnectionFactoryInternal on the executor.
        this.appContext = null;
        this.eglBase = eglBase;

        this.peerConnectionFactory = null;

        peerClientData.ready = false;
        peerClientData.flexFecEnabled = signalingParameters.flexFec;
        this.hasError = false;

        peerClientData.audioHolder = new PeerFactoryModel.AudioResources();

        peerClientData.mainResources = new PeerFactoryModel.PeerResources();
        peerClientData.screenResources = new PeerFactoryModel.PeerResources();

        // Hardware encode and decode flags are stored inverted as disabled flags.
        peerClientData.hwEncodeDisabled = !signalingParameters.hwEncode;
        peerClientData.hwDecodeDisabled = !signalingParameters.hwDecode;

        peerClientData.setPhase(1);

        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        LogReporter.report(LogEvent.CREATE_PEERCONNECTION_FACTORY_START, new Object[]{"createPeerConnectionFactory"});

        executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionFactoryInternal(appContext);
            }
        });
    }

    public void createPublisherOffer(final BigInteger handle) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendPublisherOffer(handle);
            }
        });
    }

    private void reportPeerError(final BigInteger handlerID, final String error) {
        Logging.e(TAG, "Peerconnection error: " + error);

        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!hasError) {
                    peerConnectionEvents.onPeerConnectionError(handlerID, error);
                    hasError = true;
                }
            }
        });
    }

    public void setPeerConnectionMute(final BigInteger handlerId, final boolean muted) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                JanusConnection janusConnection = connections.get(handlerId);
                if (janusConnection == null) {
                    return;
                }
                PeerConnection peerConnection = janusConnection.peerConnection;

                if (peerConnection != null) {
                    peerConnection.me(muted);
                }
            }
        });
    }

    public void setRemoteSink(VideoSink sink) {
        this.peerClientData.setRemoteSink(sink);
    }

    public void setSpeakerMute(final boolean muted) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (audioDeviceModule != null) {
                    audioDeviceModule.setSpeakerMute(muted);
                }
            }
        });
    }

    public void setSink(VideoSink videoSink) {
        this.peerClientData.setSink(videoSink);
    }

    public void removeAudioRecordListener(final RtcAudioRecordListener listener) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                audioRecordListeners.remove(listener);
            }
        });
    }

    public void removeAudioTrackListener(final RtcAudioTrackListener listener) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                audioTrackListeners.remove(listener);
            }
        });
    }

    /**
     * Order matters: trace and audio configuration first, then global factory initialisation with
     * field trials and an optional logger, then the audio device module, codec factories, options
     * and factory build, and last PeerFactoryModel initialisation, which takes the built factory.
     */
    private void createPeerConnectionFactoryInternal(Context context) {
        if (featureConfig.enableTrace) {
            // The trace file is the app data directory plus webrtc-trace.txt, passed to the static
            // factory call.
            String traceDir = CommonUtils.getDataDir(context) + File.separator + "webrtc-trace.txt";
            PeerConnectionFactory.when(traceDir);
        }

        this.hasError = false;

        featureConfig.configureWebRtcAudio();

        this.appContext = context;

        this.receiveConstraints = new MediaConstraints();
        receiveConstraints.ke.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        receiveConstraints.ke.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        String fieldTrials = featureConfig.buildFeatureString();

        LogReporter.report(LogEvent.SET_PEERECONNECTION_FACTORY_PARAM, new Object[]{"createPeerConnectionFactoryInternal", peerClientData.flexFecEnabled});
        // Timestamps around initialisation and factory build are only used for the log lines.
        long peerInitStart = System.currentTimeMillis();

        PeerConnectionFactory.up.ke builder = PeerConnectionFactory.up.ke(context)
                .ke(fieldTrials);
        if (peerClientData.logger != null) {
            builder.ke(peerClientData.logger, peerClientData.logSeverity);
        }

        PeerConnectionFactory.ke(builder.ke());
        Logging.d(TAG, "peerconnection fieldTrials:" + fieldTrials);
        Logging.d(TAG, "peerconnection initialize@" + (System.currentTimeMillis() - peerInitStart) + "ms");

        AudioDeviceModule audioDeviceModuler = createAudioDeviceModule();
        // The cast accepts a null module, leaving audioDeviceModule null so later audio calls skip
        // it.
        audioDeviceModule = (JavaAudioDeviceModule) audioDeviceModuler;

        Logging.d(TAG, "DefaultVideoEncoderFactory, new DefaultVideoEncoderFactory , enable-encoder:" + featureConfig.enableEncoder + ", enable-decoder:" + featureConfig.enableDecoder
                + ", rootEglBase:" + eglBase);
        VideoEncoderFactory videoEncoderFactory;
        VideoDecoderFactory videoDecoderFactory;
        // The hardware path passes the EGL context, encode params and mediaExtension to the
        // encoder factory and registers decoderCallback on the decoder factory, which is how SEI
        // payloads reach onSEIRecv. The software path registers no decoder callback.
        if (featureConfig.hardwareCodecEnabled) {
            videoEncoderFactory = new com.quavito.sum(eglBase.getEglBaseContext(), true,
                    featureConfig.encodeParams, featureConfig.enableEncoder, mediaExtension);
            com.quavito.end hardwareDecoderFactory = new com.quavito.end(eglBase.getEglBaseContext(), featureConfig.enableDecoder);
            videoDecoderFactory = hardwareDecoderFactory;
            hardwareDecoderFactory.ke(decoderCallback);
        } else {
            // The software path uses who and H26xDecoderFactory and receives no mediaExtension.
            videoEncoderFactory = new who();
            videoDecoderFactory = new H26xDecoderFactory();
        }

        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Set true only when keyAgreementProto equals 2; any other value gives false.
        options.me = featureConfig.keyAgreementProto == 2;
        options.up = featureConfig.networkMonitorDisabled;

        long peerStart = System.currentTimeMillis();
        peerConnectionFactory = PeerConnectionFactory.me().ke(options)
                .ke(audioDeviceModuler)
                .ke(videoDecoderFactory)
                .ke(videoEncoderFactory)
                .ke();

        Logging.d(TAG, "Peer connection factory created@" + (System.currentTimeMillis() - peerStart) + "ms");
        // The module is released once the factory is built; audioDeviceModule still holds the
        // reference used by later mute, playout and report calls.
        if (audioDeviceModuler != null) {
            audioDeviceModuler.release();
        }

        // debugLog selects verbose output with thread and timestamp logging plus native logging;
        // otherwise only errors reach the debug output.
        if (peerClientData.debugLog) {
            Logging.enableLogThreads();
            Logging.enableLogTimeStamps();
            Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE);
            NdkPhoenix.enableNativeLogging(true);
        } else {
            Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);
        }

        if (peerConnectionFactory != null) {
            LogReporter.report(LogEvent.CREATE_PEERCONNECTION_FACTORY_SUCCESS, new Object[]{"createPeerConnectionFactoryInternal"});
        } else {
            LogReporter.report(LogEvent.CREATE_PEERCONNECTION_FACTORY_FAILED, new Object[]{"createPeerConnectionFactoryInternal", -1, "create PeerConnectionFactory is null."});
        }

        // Runs even when the factory is null, so PeerFactoryModel receives null in that case.
        peerFactoryModel.initialize2(context, peerConnectionFactory, eglBase.getEglBaseContext(), featureConfig);

    }

    /**
     * Builds a connection, stores it under handlerID, overwriting any entry with that key, and for
     * a publisher makes it mainConnection before initialize runs. Publishers are initialised with
     * executor and subscribers with signalExecutor. Data channels are created for every connection
     * when pruneSignal is set, otherwise only for a publisher with data enabled.
     */
    private JanusConnection createJanusConnection(BigInteger handlerID, boolean isPublisher) {
        Logging.d(TAG, "Create peer connection.");

        if (isPublisher) {
            // Publisher and subscriber creation set different state values, 2 and 4.
            peerClientData.setState(2);
        } else {
            peerClientData.setState(4);
        }

        if (isPublisher) {
            LogReporter.report(LogEvent.CREATE_PUBLISHER_PEERCONNECTION_START, new Object[]{"createPeerConnection", "true"});
        } else {
            LogReporter.report(LogEvent.CREATE_SUBSCRIBER_PEERCONNECTION_START, new Object[]{"createPeerConnection", "true"});
        }

        JanusConnection janusConnection = new JanusConnection(isPublisher, this.featureConfig);

        janusConnection.peerId = handlerID;
        janusConnection.clientData = peerClientData;
        connections.put(handlerID, janusConnection);
        if (isPublisher) {
            peerClientData.mainConnection = janusConnection;
        }

        janusConnection.initialize(peerConnectionFactory, isPublisher ? executor : signalExecutor, peerConnectionEvents);

        if (peerClientData.pruneSignal) {
            janusConnection.createChannels();
        } else if (peerClientData.dataEnabled && isPublisher) {
            janusConnection.createChannels();
        }

        Logging.d(TAG, "Peer connection created, isPublisher:" + isPublisher + peerClientData.userInfo.toString());
        if (isPublisher) {
            LogReporter.report(LogEvent.CREATE_PUBLISHER_PEERCONNECTION_SUCCESS, new Object[]{"createPeerConnection ", featureConfig.parametersApplied});
        } else {
            LogReporter.report(LogEvent.CREATE_SUBSCRIBER_PEERCONNECTION_SUCCESS, new Object[]{"createPeerConnection ", featureConfig.parametersApplied});
        }

        return janusConnection;
    }

    /**
     * Adds a track built from the given resources under stream id ARDAMS, used for secondary
     * sources. Nothing is added unless the encoder is enabled, parameters are applied and audio,
     * video or screen is enabled, and even then only when videoEnabled is true.
     */
    private void addVideoTrackToConnection(PeerConnection peerConnection, PeerFactoryModel.PeerResources resources) {
        if (!featureConfig.enableEncoder
                || !(peerClientData.audioEnabled || peerClientData.videoEnabled || peerClientData.screenEnabled)
                || !featureConfig.parametersApplied) {
            return;
        }

        List<String> streamIds = Collections.singletonList("ARDAMS");

        if (peerClientData.videoEnabled) {
            Logging.d(TAG, "createMediaTrackAndAttach2  addVideoTrack");
            VideoTrack track = peerFactoryModel.createVideoTrack(peerClientData, resources);
            peerConnection.ke(track, streamIds);

        }
    }

    /**
     * With nothing enabled it adds receive-only audio and video transceivers instead of tracks.
     * Otherwise, once parameters are applied, it adds the camera track, a send-only screen
     * transceiver and audio, then records the camera sender. Example: audio off and screen on adds
     * the screen transceiver plus an audio track for the share; audio on adds the audio track in
     * the last block.
     */
    private void addTracksToConnection(PeerConnection peerConnection) {
        if (!peerClientData.audioEnabled && !peerClientData.videoEnabled && !peerClientData.screenEnabled) {
            if (!peerClientData.audioEnabled && !peerClientData.videoEnabled) {
                peerConnection.ke(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));

                peerConnection.ke(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));

            }
            return;
        }

        if (featureConfig.parametersApplied) {
            List<String> streamIds = Collections.singletonList("ARDAMS");
            if (peerClientData.videoEnabled) {
                Logging.d(TAG, "createPeerConnectionInternal  addVideoTrack, " + peerClientData.userInfo.toString() + ",root:" + eglBase.getEglBaseContext());
                VideoTrack videoTrack = peerFactoryModel.createVideoTrack(peerClientData, peerClientData.mainResources);
                peerConnection.ke(videoTrack, streamIds);
            }

            if (peerClientData.screenEnabled) {
                Logging.d(TAG, "createPeerConnectionInternal  addScreenTrack");

                peerFactoryModel.createScreenShareTrack(peerClientData, peerClientData.screenResources);
                RtpTransceiver tr = peerConnection.ke(peerClientData.screenResources.videoTrack,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, streamIds));

                peerClientData.mainConnection.screenSender = tr.sum();

                // Without microphone audio a separate audio track is added for the screen;
                // stopShareScreen, startShareScreen and updateScreenShareParams switch it through
                // audioHolder.audioTrack.
                if (!peerClientData.audioEnabled) {
                    peerConnection.ke(createAudioTrack(), streamIds);
                }

                // Marks the share as running, so startShareScreen returns early until
                // stopShareScreen has run.
                peerClientData.screenShareStopped = false;
            }

            if (peerClientData.audioEnabled) {
                Logging.d(TAG, "createPeerConnectionInternal  addAudioTrack");
                AudioTrack audioTrack = createAudioTrack();
                peerConnection.ke(audioTrack, streamIds);
            }
        }

        // Runs even when parameters are not applied, taking cameraSender from whatever senders the
        // connection already has.
        findVideoSender(peerConnection);
    }

    /**
     * Only the publisher connection is affected; mediaType is the same string that
     * enableMediaTrack received.
     */
    private void setRtpSenderActive(boolean isEnable, String mediaType) {
        if (peerClientData == null
                || peerClientData.mainConnection == null) {
            Logging.d(TAG, "setRtpSenderActive fail!");
            return;
        }
        peerClientData.mainConnection.setSenderActive(isEnable, mediaType);

    }

    /**
     * Forwarded as given; null values pass through to setCameraBitrate.
     */
    public void setVideoBitrate(Integer min, Integer max, Integer start) {
        if (peerClientData == null
                || peerClientData.mainConnection == null) {
            Logging.d(TAG, "setVideoBitrate fail!");
            return;
        }
        peerClientData.mainConnection.setCameraBitrate(min, max, start);
    }

    /**
     * Returns when an error is recorded or the screen resources have no capturer; otherwise the
     * main video source receives the new format.
     */
    private void changeCaptureFormat(final int width, final int height, final int framerate) {
        // Need to be executed on the executor thread.
        if (hasError || peerClientData.screenResources.capturer == null) {
            Logging.e(TAG, "Failed to change capture format. Video: true. Error : " + hasError);
            return;
        }
        Logging.d(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate + peerClientData.userInfo.toString());

        peerClientData.mainResources.videoSource.ke(width, height, framerate);
    }

    /**
     * Starts a stats timer with the given period for one event type on the handle's connection, or
     * removes that event; unknown handles are logged and ignored.
     */
    public void enableStatsEvents(final boolean enable, final int periodMs, final BigInteger handel, final RtcEngine.StatsEventType event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (!connections.containsKey(handel)) {
                    Logging.d(TAG, "enableStatsEvents not found connection, handler:" + handel + ",types:" + event);
                    return;
                }

                JanusConnection dataChannelConnection = connections.get(handel);

                // closePeerConnection can remove the entry on another thread between containsKey
                // and get, so the result is checked again.
                if (dataChannelConnection == null) {
                    Logging.w(TAG, "enableStatsEvents connection is null!");
                    return;
                }

                if (enable) {
                    dataChannelConnection.startStatsTimer(periodMs, event);
                } else {
                    dataChannelConnection.removeStatsEvent(event);
                }
            }
        });
    }

    /**
     * The main capturer has to be a DummyVideoCapturer or the cast throws. The frame is released
     * right after deliverFrame returns, so delivery must be done with it by then.
     */
    public void sendVideoFrame(RTCVideoFrame frame) {
        PeerFactoryModel.DummyVideoCapturer capturer = (PeerFactoryModel.DummyVideoCapturer) peerClientData.mainResources.capturer;
        capturer.deliverFrame(frame);
        frame.release();
    }

    /**
     * Unlike sendVideoFrame, the frame is not released here; the capturer's renderFrame handles
     * it.
     */
    public void pushVideoFrame(VideoFrame2 frame) {
        PeerFactoryModel.DummyVideoCapturer capturer = (PeerFactoryModel.DummyVideoCapturer) peerClientData.mainResources.capturer;
        capturer.renderFrame(frame);
        Logging.d(TAG, "pushVideoFrame masterVideoSource capture:" + capturer);
    }

    /**
     * Registers an extra resource set with the empty sink and its own dummy capturer in
     * extraResources on the calling thread, then queues adding its track to the publisher
     * connection. The entry stays in extraResources if adding the track fails, and
     * sendDummyVideoFrame and stopDummyVideo iterate it.
     */
    public void addSecondaryVideoSource() {
        final PeerFactoryModel.PeerResources resources = new PeerFactoryModel.PeerResources();
        resources.sink = PeerFactoryModel.emptySink;
        resources.capturer = new PeerFactoryModel.DummyVideoCapturer(eglBase.getEglBaseContext(), false);
        resources.processor = null;

        peerClientData.extraResources.add(resources);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addVideoTrackToConnection(peerClientData.mainConnection.peerConnection, resources);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logging.w(TAG, "createMediaTrackAndAttach fail");
                }
            }
        });
    }

    /**
     * Stores sinks, capturers and processor on the calling thread, even when the executor is shut
     * down, then queues addTracksToConnection for the publisher. mainConnection must exist when
     * the task runs; any failure is caught and only logged.
     */
    public void setVideoSources(VideoSink sink, VideoSink screenSink,
                                VideoCapturer videoCapturer,
                                ScreenCapturer screenCapturer,
                                VideoProcessor processor) {

        peerClientData.mainResources.sink = sink;
        peerClientData.screenResources.sink = screenSink;
        peerClientData.mainResources.capturer = videoCapturer;
        peerClientData.screenResources.screenCapturer = screenCapturer;
        peerClientData.mainResources.processor = processor;

        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addTracksToConnection(peerClientData.mainConnection.peerConnection);

                } catch (Exception e) {
                    e.printStackTrace();
                    Logging.w(TAG, "createMediaTrackAndAttach fail");
                }
            }
        });

    }

    /**
     * The flag and the current module reach setAudioMute unchanged.
     */
    public void setAudioEnabled(final boolean active) {
        peerClientData.setAudioMute(active, audioDeviceModule);
    }

    public void setAudioPlayEnabled(final boolean enable) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (audioDeviceModule != null) {
                    audioDeviceModule.me(enable);
                }
            }
        });
    }

    /**
     * rtpType "video" toggles camera capture, "audio" calls ke on the audio module when present,
     * and any other value touches only the sender; in every case setRtpSenderActive runs
     * afterwards with the same type.
     */
    public void enableMediaTrack(final boolean enable, final String rtpType) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtpType.equals("video")) {
                    peerFactoryModel.toggleVideoCapture(enable, peerClientData, peerClientData.mainResources);
                } else if (rtpType.equals("audio")) {
                    if (audioDeviceModule != null) {
                        audioDeviceModule.ke(enable);
                    }
                }

                setRtpSenderActive(enable, rtpType);
            }
        });
    }

    /**
     * Queues sendSubscriberOffer for the handle, which builds a new subscriber connection and
     * offer under that key.
     */
    public void removeConnectionHandle(final BigInteger handle) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendSubscriberOffer(handle);
            }
        });
    }

    /**
     * Moves the connection stored under the placeholder key VALUE_100 to handleId, builds an
     * answer from server connection info and applies it as the remote description without a
     * signalling round trip. With nothing under VALUE_100 it returns, and a repeated call finds
     * nothing because the key was moved.
     */
    public void publisherMockSetAnswer(BigInteger handleId, final SignalChannelModel.ConnectionInfo connectionInfo) {
        JanusConnection janusConnection = connections.get(JanusConnection.VALUE_100);
        if (janusConnection == null) {
            return;
        }
        janusConnection.peerId = handleId;
        connections.remove(JanusConnection.VALUE_100);
        connections.put(handleId, janusConnection);
        String allAnswer = janusConnection.mockPublisherAnswer(connectionInfo.serverIp, connectionInfo.serverPort,
                connectionInfo.iceUfrag, connectionInfo.candidateType, connectionInfo.setup, connectionInfo.fingerprint);
        Logging.d(TAG, "publisherMockSetAnswer, answer:" + allAnswer);
        janusConnection.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, allAnswer));
    }

    /**
     * Same re-keying under VALUE_200, then a remote offer is built from stream SSRCs and a local
     * answer from the first stream's ICE and DTLS values. The re-keying happens before the empty
     * check, so an empty stream list still moves the connection.
     */
    public void subscriberMockOfferAnswer(BigInteger handleId, ArrayList<SignalChannelModel.StreamInfo> streamInfos,
                                          final SignalChannelModel.ConnectionInfo connectionInfo) {

        JanusConnection janusConnection = connections.get(JanusConnection.VALUE_200);
        if (janusConnection == null) {
            return;
        }
        janusConnection.peerId = handleId;
        connections.remove(JanusConnection.VALUE_200);
        connections.put(handleId, janusConnection);

        if (streamInfos.isEmpty()) {
            Logging.e(TAG, "subscriberMockOfferAnswer failed, stream empty!");
            return;
        }
        ArrayList<Integer> audioSsrcList = new ArrayList<>();
        ArrayList<Integer> videoSsrcList = new ArrayList<>();
        ArrayList<Integer> audioRtxSsrcList = new ArrayList<>();
        for (SignalChannelModel.StreamInfo info : streamInfos) {
            // Audio streams go to the audio list and video streams to the video list. Any other
            // kind is ignored.
            if (info.mediaType == SignalChannelModel.StreamInfoType.AUDIO) {
                // SSRCs are cast to int, so values above Integer.MAX_VALUE wrap to negatives:
                // 3000000000 becomes -1294967296.
                audioSsrcList.add((int) info.ssrc);
                // FlexFEC SSRCs are collected only for audio streams with flexFecEnabled set, and
                // go in as the last list argument.
                if (peerClientData.flexFecEnabled) {
                    audioRtxSsrcList.add((int) info.flexfecSsrc);
                }
            } else if (info.mediaType == SignalChannelModel.StreamInfoType.VIDEO) {
                videoSsrcList.add((int) info.ssrc);
            }
        }
        String allOfferSdp = janusConnection.mockSubscriberOffer(connectionInfo.serverIp, connectionInfo.serverPort,
                connectionInfo.iceUfrag, connectionInfo.candidateType, "actpass", connectionInfo.fingerprint, videoSsrcList, audioSsrcList, audioRtxSsrcList);
        Logging.d(TAG, "subscriberMockOfferAnswer, offer:" + allOfferSdp);
        janusConnection.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, allOfferSdp));

        // mediaCount is the larger list size: two audio and three video SSRCs give 3.
        int mediaCount = Math.max(audioSsrcList.size(), videoSsrcList.size());
        String allAnswerSdp = janusConnection.mockSubscriberAnswer(connectionInfo.serverIp, connectionInfo.serverPort,
                streamInfos.get(0).iceUfrag, streamInfos.get(0).icePwd, "active", streamInfos.get(0).dtlsFingerprint, mediaCount);
        Logging.d(TAG, "subscriberMockOfferAnswer, answer:" + allAnswerSdp);
        janusConnection.setLocalDescription(new SessionDescription(SessionDescription.Type.ANSWER, allAnswerSdp));
    }

    /**
     * Applies the description on the calling thread, unlike the subscriber variant, which queues;
     * an unknown handle is ignored silently.
     */
    public void setPublisherRemoteJsep(final BigInteger handlerId, final SessionDescription sdp) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            LogReporter.report(LogEvent.PUBLISHER_CREATE_REMOTE_SDP_FAILED,
                    new Object[]{"onPublisherRemoteJsep", -1, "Executor is null"});
            return;
        }

        final JanusConnection janusConnection = connections.get(handlerId);
        if (janusConnection != null) {
            janusConnection.setRemoteDescription(sdp);
        }
    }

    public void changeCaptureFormatAsync(final int width, final int height, final int framerate) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                changeCaptureFormat(width, height, framerate);
            }
        });
    }

    /**
     * Stores the capturer on the calling thread, then on the executor reuses the tagged video
     * transceiver by swapping in a new screen track and making it send-only, or adds a new
     * send-only transceiver when none exists, and renegotiates. While an SDP exchange is in
     * progress it reports onShareScreenStart with -1 instead.
     */
    public void startShareScreen(final ScreenCapturer capturer, final BigInteger handle) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        peerClientData.screenResources.screenCapturer = capturer;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // screenShareStopped is false after addTracksToConnection attached a screen track,
                // so a share set up at connect time cannot be started again here until
                // stopShareScreen has run.
                if (capturer == null || !peerClientData.screenShareStopped || connections == null) {
                    return;
                }
                final JanusConnection janusConnection = connections.get(handle);
                if (janusConnection == null) {
                    Logging.e(TAG, "startShareScreen handle : " + handle + " janusConnection is null");
                    return;
                }

                if (janusConnection.isSettingSdp()) {
                    String message = "startShareScreen handle : " + handle + " offerAnswering";
                    Logging.e(TAG, message);
                    if (peerConnectionEvents != null) {
                        peerConnectionEvents.onShareScreenStart(-1, message);
                    }
                    return;
                }

                PeerConnection peerConnection = janusConnection.peerConnection;
                RtpTransceiver videoTransceiver = findVideoTransceiver(peerConnection);
                if (videoTransceiver == null) {
                    List<String> streamIds = Collections.singletonList("ARDAMS");

                    peerFactoryModel.createScreenShareTrack(
                            peerClientData, peerClientData.screenResources);

                    videoTransceiver = peerConnection.ke(peerClientData.screenResources.videoTrack,
                            new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, streamIds));

                } else {
                    peerFactoryModel.createScreenShareTrack(
                            peerClientData, peerClientData.screenResources);

                    //ScreenShare track equal to video track
                    videoTransceiver.sum().ke(peerClientData.screenResources.videoTrack, true);
                    videoTransceiver.ke(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
                }

                peerClientData.mainConnection.screenSender = videoTransceiver.sum();

                Logging.d(TAG, "start screen source. ");

                if (!peerClientData.audioEnabled && featureConfig.screenShareParams != null && featureConfig.screenShareParams.mEnableAudioCapture) {
                    if (peerClientData.audioHolder.audioTrack != null) {
                        peerClientData.audioHolder.audioTrack.ke(true);
                    }
                }

                // Source type 1 here and 2 in stopShareScreen are set before the offer is created.
                janusConnection.setSourceType(1);
                sendPublisherOffer(handle);
                peerClientData.screenShareStopped = false;
            }
        });
    }

    public void setScreenBitrate(Integer min, Integer max, Integer start) {
        if (peerClientData == null
                || peerClientData.mainConnection == null) {
            Logging.d(TAG, "setScreenBitrate fail!");
            return;
        }
        peerClientData.mainConnection.setScreenBitrate(min, max, start);
    }

    /**
     * Volume is stored and applied as a fraction of 100: 80 gives 0.8, and 150 gives 1.5 since no
     * upper bound is applied. With no audio track only the stored value changes.
     */
    public void setVolume(int vol) {
        peerClientData.volume = vol;
        if (peerClientData.audioHolder.audioTrack != null) {
            peerClientData.audioHolder.audioTrack.ke(vol * 1.0 / 100);
        }
    }

    public void addAudioRecordListener(final RtcAudioRecordListener audioRecordListener) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The contains check on the executor drops a second registration of the same
                // listener.
                if (!audioRecordListeners.contains(audioRecordListener)) {
                    audioRecordListeners.add(audioRecordListener);
                }
            }
        });
    }

    public void addAudioTrackListener(final RtcAudioTrackListener listener) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!audioTrackListeners.contains(listener)) {
                    audioTrackListeners.add(listener);
                }
            }
        });
    }

    /**
     * Negative volumes are ignored; every remote audio track of the connection gets vol/100, so 50
     * gives 0.5. A connection with no remote tracks only skips the loop.
     */
    public void setAudioPlaybackVolume(BigInteger handleId, int vol) {
        if (vol < 0) {
            return;
        }

        JanusConnection janusConnection = connections.get(handleId);
        if (janusConnection == null) {
            return;
        }

        for (Map.Entry<String, AudioTrack> entry : janusConnection.remoteAudioTracks.entrySet()) {
            Logging.d(TAG, "setAudioPlaybackVolume vol:" + vol);
            entry.getValue().ke(vol * 1.0 / 100);
        }
    }

    public enum StatsEvent {
        GET_AUDIO_LEVEL_EVENT,
        GET_QUALITY_MONITOR_EVENT,
        GET_BWE_EVENT,
        GET_SLI_EVENT,
        GET_ANTI_WEAK_EVENT,
        GET_NETWORK_DOWN_STATE,
    }

    /**
     * The sink is stored on mainResources and also passed through PeerClientData.setSink.
     */
    public void setLocalSink(VideoSink sink) {
        this.peerClientData.mainResources.sink = sink;
        setSink(sink);
    }

    /**
     * Without a running capturer or earlier params the new params are only stored. Otherwise each
     * track is switched only when its capture flag changed, the capturer gets the params, and
     * screen bitrate is set when video capture turns on or its kbps limits change; params are
     * stored last so the next call compares against them.
     */
    public void updateScreenShareParams(final BRTCScreenShareParams params) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (peerClientData.screenResources.screenCapturer == null || featureConfig.screenShareParams == null) {
                    featureConfig.screenShareParams = params;
                    return;
                }

                BRTCScreenShareParams oldOptions = featureConfig.screenShareParams;

                AudioTrack audioTrack = peerClientData.audioHolder.audioTrack;
                if (audioTrack != null) {
                    if (oldOptions.mEnableAudioCapture != params.mEnableAudioCapture) {
                        audioTrack.ke(params.mEnableAudioCapture);
                    }
                }

                VideoTrack videoTrack = peerClientData.screenResources.videoTrack;
                if (videoTrack != null) {
                    if (oldOptions.mEnableVideoCapture != params.mEnableVideoCapture) {
                        videoTrack.ke(params.mEnableVideoCapture);
                    }
                }

                peerClientData.screenResources.screenCapturer.updateParams(params);

                if (params.mEnableVideoCapture) {
                    if (oldOptions.mEnableVideoCapture) {
                        if (oldOptions.mVideoCaptureParams.videoMaxkbps != params.mVideoCaptureParams.videoMaxkbps
                                || oldOptions.mVideoCaptureParams.videoMinkbps != params.mVideoCaptureParams.videoMinkbps) {
                            // Example: video capture stays on and max changes from 1500 to 2000,
                            // giving setScreenBitrate(min, 2000, null); start is left null.
                            setScreenBitrate(params.mVideoCaptureParams.videoMinkbps, params.mVideoCaptureParams.videoMaxkbps, null);
                            Logging.d(TAG, "updateScreenShareParams Bitrate ");
                        }
                    } else {
                        setScreenBitrate(params.mVideoCaptureParams.videoMinkbps, params.mVideoCaptureParams.videoMaxkbps, null);
                        Logging.d(TAG, "updateScreenShareParams Bitrate ");
                    }
                }
                featureConfig.screenShareParams = params;
            }
        });

    }

    public void setReportInterface(final SLIReportInterface sliReportInterface) {
        if (executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (audioDeviceModule != null) {
                    audioDeviceModule.ke(sliReportInterface);
                }
            }
        });
    }

    /**
     * Reverse lookup on remoteSsrcs: returns the first key whose value equals msid in map
     * iteration order, or an empty string when nothing matches or the handle is unknown.
     */
    public String getMidByMsid(BigInteger handleId, String msid) {
        JanusConnection janusConnection = connections.get(handleId);
        if (janusConnection == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : janusConnection.remoteSsrcs.entrySet()) {
            if (entry.getValue().equals(msid)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Forward lookup keyed by msidValue. Both lookups use the empty string for not found, so
     * callers cannot tell a missing handle from a missing key.
     */
    public String getMidByMsidValue(BigInteger handleId, String msidValue) {
        JanusConnection janusConnection = connections.get(handleId);
        if (janusConnection == null) {
            return "";
        }
        if (janusConnection.remoteSsrcs.containsKey(msidValue)) {
            return janusConnection.remoteSsrcs.get(msidValue);
        }
        return "";
    }

    /**
     * Matches remote audio tracks by exact key and applies volume/100; negative values are passed
     * on rather than skipped as in setAudioPlaybackVolume.
     */
    public void setAudioTrackVolume(BigInteger handleId, String msidValue, int volume) {
        JanusConnection janusConnection = connections.get(handleId);
        if (janusConnection == null) {
            return;
        }
        for (Map.Entry<String, AudioTrack> entry : janusConnection.remoteAudioTracks.entrySet()) {
            if (entry.getKey().equals(msidValue)) {
                Logging.d(TAG, "setAudioTrackVolume, mid:" + msidValue + ",vol:" + volume);
                entry.getValue().ke(volume * 1.0 / 100);
            }
        }
    }

    public void startAudio() {
        peerClientData.resumeAudio();
    }

    public void stopAudio() {
        peerClientData.pauseAudio();
    }

    public void startVideo() {
        peerClientData.resumeVideo();
    }

    public void stopVideo() {
        peerClientData.pauseVideo();
    }

    public void resetClient() {
        peerClientData.resetState();
    }

    /**
     * Stops PeerClientData capture and the main capturer, then each extra capturer, nulling each
     * so later frame calls find no capturer. Exceptions are printed and swallowed.
     */
    public void stopDummyVideo() {
        try {
            Logging.d(TAG, "stopDummyVideo , userInfo:" + peerClientData.userInfo);
            if (peerClientData != null) {
                if (peerClientData.mainResources != null && peerClientData.mainResources.capturer != null) {
                    peerClientData.stopCapture();
                    peerClientData.mainResources.capturer.stopCapture();
                    peerClientData.mainResources.capturer = null;
                }

                if (peerClientData.extraResources != null) {
                    for (PeerFactoryModel.PeerResources ent : peerClientData.extraResources) {
                        VideoCapturer capturer = ent.capturer;
                        if (capturer != null) {
                            capturer.stopCapture();
                            ent.capturer = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the buffer through the publisher's sendData with the flag true; returns false when no
     * publisher exists, otherwise sendData's result.
     */
    public boolean setAudioBuffer(ByteBuffer noAudioBuffer) {
        if (this.peerClientData.mainConnection == null) {
            return false;
        }

        return this.peerClientData.mainConnection.sendData(noAudioBuffer, true);
    }

    /**
     * Hands the encoded image to mediaExtension, the same object given to the hardware encoder
     * factory.
     */
    public void onEncodedImage(Constants.RtcEncodedImage frame) {
        if (mediaExtension != null) {
            mediaExtension.sendEncodedImage(frame);
        }
    }

    /**
     * Passes SEI bytes and ret to mediaExtension.addSei; nothing else happens here.
     */
    public void onEncodedData(byte[] data, int ret) {
        if (mediaExtension != null) {
            mediaExtension.addSei(data, ret);
        }
    }

    /**
     * Field initialisers run before the constructor body, so this exists before any method is
     * called despite its position in the class.
     */
    private SeiEncoderCallback mediaExtension = new SeiEncoderCallback();

    /**
     * Stores as cameraSender the last sender whose mer().end() is "video"; the loop does not stop
     * at the first match, so with several such senders the last one wins.
     */
    private void findVideoSender(PeerConnection pc) {
        for (RtpSender sender : pc.has()) {
            if (sender.mer() != null) {
                String trackType = sender.mer().end();
                if (trackType.equals("video")) {
                    Logging.d(TAG, "Found video sender, size:" + sender.sep().sep.size());
                    peerClientData.mainConnection.cameraSender = sender;
                }
            }
        }
    }

    public void attachAudio() {
        peerClientData.attachAudioModule(audioDeviceModule);
    }

    /**
     * Posts a dummy frame on handler through the main capturer and then each extra capturer; all
     * of them must be non-null DummyVideoCapturer instances for the casts and calls to succeed.
     */
    public void sendDummyVideoFrame(Handler handler) {
        PeerFactoryModel.DummyVideoCapturer capturer = (PeerFactoryModel.DummyVideoCapturer) peerClientData.mainResources.capturer;
        capturer.postDummyFrame(handler);
        Logging.d(TAG, "sendDummyVideoFrame masterVideoSource capture:" + capturer);
        if (peerClientData.extraResources.size() > 0) {
            for (PeerFactoryModel.PeerResources ent : peerClientData.extraResources) {
                capturer = (PeerFactoryModel.DummyVideoCapturer) ent.capturer;
                capturer.postDummyFrame(handler);
                Logging.d(TAG, "sendDummyVideoFrame secondVideoSource capture:" + ent.capturer);
            }
        }
    }

    /**
     * Registered only on the hardware decoder factory. It forwards extracted SEI payloads to
     * onRecvSEI with the frame's presentation timestamp and ignores the decoder-open and
     * first-frame events.
     */
    VideoDecoder.VideoDecoderCallback decoderCallback = new VideoDecoder.VideoDecoderCallback() {
        @Override
        public void onDecoderOpened(int width, int height) {

        }

        @Override
        public void onSEIRecv(ByteBuffer data, String frameType, long presentationtimestamp) {
            // The size filter applies only when ignoreUnknownSEI is set; otherwise every payload
            // goes to extraction.
            if (featureConfig.ignoreUnknownSEI) {
                // With ignoreUnknownSEI set, payloads whose buffer capacity is under 17 bytes are
                // dropped before extraction. The check uses capacity(), not remaining().
                if (data.capacity() < 17) {
                    return;
                }
            }
            // A null result from extractSei means there is nothing to deliver, so the listener is
            // not called.
            byte[] output = SeiEncoderCallback.extractSei(frameType, data);
            if (output != null) {
                peerConnectionEvents.onRecvSEI(output, presentationtimestamp);
            }
        }

        @Override
        public void onFirstFrameDecoded(int decoderType, long timestamp) {

        }
    };

}
