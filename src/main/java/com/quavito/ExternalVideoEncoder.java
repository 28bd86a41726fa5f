/*
 * Acts as a video encoder that does no encoding itself: images pushed by an outside producer
 * through the sink registered in initEncode are passed on to the encoder callback. The sink
 * appends each image to encodedImages and raises busyCounter. A dedicated output thread, started
 * from the main looper, blocks on that counter and then delivers one image and discards one
 * pending builder per pass. encode only queues a builder per incoming frame, which caps the
 * backlog and tracks key-frame and stale timestamps. initEncode must come before encode, and
 * release stops the thread by clearing running and bumping the counter, then frees undelivered
 * images.
 */
package com.quavito;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/** Video encoder that hands externally encoded images to the encoder callback. */
@TargetApi(19)
public class ExternalVideoEncoder implements VideoEncoder {
  private static final String TAG = "ExternalVideoEncoder";

  private static final int BITRATE_MODE_CQ = 0;
  // Log delivery stats to the logcat once per this many frames.
  private static final int STATS_LOG_INTERVAL = 30;

  // Maximum number of frames waiting in the pending queue.
  private static final int MAX_PENDING_FRAMES = 2;
  private static final int BITRATE_MODE_VBR = 1;
  private static final int BITRATE_MODE_CBR = 2;
  // Bitrate mode, may be overridden by the "BRTC-Encoder-BitrateMode" field trial.
  private static int bitrateMode = BITRATE_MODE_CBR;
  private static final int OUTPUT_TIMEOUT_US = 30000;
  // Log incoming images once per this many frames.
  private static final int IMAGE_LOG_INTERVAL = 30;
  private static final int RELEASE_TIMEOUT_MS = 5000;

  // --- Initialized on construction.
  private final  VideoEncodedCallback encodedCallback;
  private final VideoCodecMimeType codecType;
  private final Map<String, String> params;
  private final int keyFrameInterval;
  private @Nullable Thread outputThread;

  /**
   * Read once per instance at construction and parsed by initEncode. Because bitrateMode is
   * static, an accepted value changes the mode for every instance.
   */
  private String bitrateModeProperty = PeerConnectionFactory.me("BRTC-Encoder-BitrateMode");

  private final ThreadUtils.sum encoderThreadChecker = new ThreadUtils.sum();
  private final ThreadUtils.sum outputThreadChecker = new ThreadUtils.sum();

  // --- Valid and immutable while an encoding session is running.
  private Callback callback;

  private boolean scalingEnabled;

  // Timestamp of the last key frame request or stale frame.
  private long lastTimestamp;
  // Set on the encoder thread and read on the output thread.
  private volatile boolean running;
  // Builders for frames handed to the encoder.
  private final BlockingDeque<EncodedImage.me> pendingQueue =
      new LinkedBlockingDeque<>();
  // Counts encoded images that the output thread has to deliver.
  private final BusyCounter busyCounter = new BusyCounter();
  // Set on construction and cleared by the first encoded frame.
  private boolean idle;
 

  // --- Thread-safe methods called from the encoder thread but not necessarily the init->release
  // session going on.
  // Name passed to the encoded callback when a session starts.
  private String sessionName;
  // Width of the most recently configured encoder session.
  private int width;
  // Height of the most recently configured encoder session.
  private int height;

  /**
   * Converted once from milliseconds; a value of zero or below turns off the stale-frame check in
   * isFrameStale.
   */
  private final long frameTimeoutNs;
  private boolean useSurfaceMode;
  // Egl context owned by client.
  private final EglBase14.Context sharedContext;
  private long frameCount;

  private ConcurrentLinkedQueue<EncodedImage> encodedImages;

  private VideoEncodedSink encodedSink = new VideoEncodedSink() {
    @Override
    public void onEncodedImage(EncodedImage image) {
      // Null images are ignored and leave the counter unchanged. Logging fires when the count
      // before incrementing is a multiple of 30, so on the 1st, 31st and 61st image.
      if (image != null) {
        if (frameCount % IMAGE_LOG_INTERVAL == 0) {
          Logging.d(TAG, "external encode add image!");
        }
        frameCount ++;
        // The image is queued before the counter rises, so the output thread woken by increment
        // finds it waiting.
        encodedImages.add(image);
        busyCounter.increment();
      }
    }
  };

  public ExternalVideoEncoder(VideoCodecMimeType codecType, Map<String, String> params,
      int keyFrameInterval, int frameTimeoutMs, EglBase14.Context sharedContext,
      VideoEncodedCallback encodedCallback) {
    this.codecType = codecType;
    this.params = params;
    this.keyFrameInterval = keyFrameInterval;
    this.frameTimeoutNs = TimeUnit.MILLISECONDS.toNanos(frameTimeoutMs);
    this.sharedContext = sharedContext;
    this.idle = true;
    this.encodedCallback = encodedCallback;
    encoderThreadChecker.me();
  }

  /**
   * Counts images waiting for delivery. The output thread sleeps on it while the count is zero,
   * and release bumps it to wake that thread.
   */
  public static class BusyCounter {

    private final Object lock = new Object();
    private int busyCount = 0;

    private BusyCounter() {}

    private void reset() {
      synchronized (lock) {
        busyCount = 0;
      }
    }

    public void decrement() {
      synchronized (lock) {
        busyCount--;
      }
    }

    public void increment() {
      synchronized (lock) {
        busyCount++;
        // Only the change from 0 to 1 needs to notify, because waiters stay in awaitIdle only
        // while the count is zero.
        if (busyCount == 1) {
          // Wake up the thread that waits in awaitIdle().
          lock.notifyAll();
        }
      }
    }

    /**
     * Blocks while the busy counter is zero.
     */
    public void awaitIdle() {
      synchronized (lock) {
        while (busyCount == 0) {
          try {
            // An interrupt is logged and the loop keeps waiting, so interrupting the output thread
            // does not end the wait.
            lock.wait();
          } catch (InterruptedException e) {
            Logging.e(TAG, "Interrupted while waiting on busy count", e);
          }
        }
      }
    }
  }

  private void checkOnEncoderThread() {
    encoderThreadChecker.ke();
  }

  private void checkOnOutputThread() {
    outputThreadChecker.ke();
  }

  /** Initializes the encoder instance and starts the output thread. */
  @Override
  public VideoCodecStatus initEncode(Settings settings, Callback callback){
    checkOnEncoderThread();

    this.callback = callback;
    scalingEnabled = settings.sum;
    width = settings.me;
    height = settings.up;
    sessionName = settings.mer;
    useSurfaceMode = hasSharedContext();

    // A non-numeric value makes Integer.parseInt throw NumberFormatException out of initEncode.
    // Numeric values other than 0, 1 or 2 are ignored and the current mode stays.
    if (!TextUtils.isEmpty(bitrateModeProperty)) {
      int bit = Integer.parseInt(bitrateModeProperty);
      if (bit == BITRATE_MODE_CQ || bit == BITRATE_MODE_VBR || bit == BITRATE_MODE_CBR) {
        bitrateMode = bit;
      }
    }

    Logging.d(TAG,
        "dummy initEncode: " + width + " x " + height + ". @ " + settings.when
            + "kbps. Fps: " + settings.sep
            + " Use surface mode: " + useSurfaceMode + ". BitrateMode: " + bitrateMode);

    return initEncodeInternal();
  }

  private VideoCodecStatus outputThreadStatus() {
    checkOnOutputThread();
    return VideoCodecStatus.OK;
  }

  private VideoCodecStatus encodeTexture(VideoFrame frame) {
    checkOnEncoderThread();
    return VideoCodecStatus.OK;
  }

  private boolean isFrameStale(long timestampNs) {
    checkOnEncoderThread();
    // Example: with a 500 ms timeout (500,000,000 ns) and lastTimestamp at -1 after init, a frame
    // stamped 600,000,000 ns is stale because that exceeds 499,999,999.
    return frameTimeoutNs > 0 && timestampNs > lastTimestamp + frameTimeoutNs;
  }

  private void releaseOnOutputThread() {
    checkOnOutputThread();

    Logging.d(TAG, "Releasing MediaCodec on output thread");
    Logging.d(TAG, "Release on output thread done");
  }

  private void deliverEncodedImage() {
    checkOnOutputThread();
    // Returns only once at least one image is counted or release has bumped the counter.
    busyCounter.awaitIdle();
    // Checked after waking because release wakes this thread with a bump and no image. Returning
    // lets the run loop see that running is false and exit.
    if (!running) {
      Logging.d(TAG, "deliverExternalEncodedImage running is false!");
      return;
    }
    if (frameCount % STATS_LOG_INTERVAL == 0) {
      Logging.d(TAG, "deliverExternalEncodedImage ========");
    }
    if (!encodedImages.isEmpty()) {
      // One pending builder is dropped per delivered image, so pendingQueue shrinks and encode
      // stops rejecting frames.
      busyCounter.decrement();
      EncodedImage image = encodedImages.poll();
      pendingQueue.poll();
      callback.onEncodedFrame(image, new VideoEncoder.ke());
      // The image is released as soon as the callback returns.
      image.release();
      if (frameCount % STATS_LOG_INTERVAL == 0) {
        Logging.d(TAG, "external encode pop image!");
      }
    }
  }

  private VideoCodecStatus initEncodeInternal() {
    checkOnEncoderThread();
    // With -1 as the starting point, the first frame whose timestamp passes the timeout counts as
    // stale and sets the timestamp.
    lastTimestamp = -1;
    encodedImages = new ConcurrentLinkedQueue<>();
    // Hands encodedSink and the session name to the callback given at construction; images then
    // arrive through the sink.
    encodedCallback.onEncodedCallback(encodedSink, sessionName);
    // Set before the thread is created so that its loop runs from the first pass.
    running = true;
    outputThreadChecker.me();
    outputThread = createOutputThread();
    // The output thread is started from the main looper after a short delay.
    runOnMainDelayed(new Runnable() {
      @Override
      public void run() {
        outputThread.start();
        Logging.d(TAG, "dummy init external send thread start!");
      }
    }, 100);
    Logging.d(TAG, "dummy init external encode success");
    return VideoCodecStatus.OK;
  }

  private VideoCodecStatus encodeBuffer(VideoFrame frame, VideoFrame.Buffer buffer, int bufferSize) {
    checkOnEncoderThread();
    return VideoCodecStatus.OK;
  }

  private Thread createOutputThread() {
    return new Thread() {
      @Override
      public void run() {
        setName(TAG);
        // Each pass delivers at most one image. Once running is cleared, the loop exits and the
        // release logging runs on this thread.
        while (running) {
          deliverEncodedImage();
        }
        releaseOnOutputThread();
      }
    };
  }

  private VideoCodecStatus resetCodec(int width, int height, boolean useSurfaceMode) {
    checkOnEncoderThread();
    // A release status other than OK, such as TIMEOUT, is returned as it is, and the old size and
    // mode stay.
    VideoCodecStatus status = release();
    if (status != VideoCodecStatus.OK) {
      return status;
    }
    this.width = width;
    this.height = height;
    this.useSurfaceMode = useSurfaceMode;
    return initEncodeInternal();
  }

  private void setLastTimestamp(long lastTimestamp) {
    checkOnEncoderThread();
    this.lastTimestamp = lastTimestamp;
  }

  private boolean hasSharedContext() {
    return sharedContext != null;
  }

  private static void runOnMainDelayed(Runnable task, int delayMs) {
    if (task == null) {
      return;
    }
    // Exceptions from the task are printed and swallowed, so they never reach the main looper.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          task.run();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, delayMs);
  }

  @Override
  public VideoCodecStatus release(){
    checkOnEncoderThread();
    VideoCodecStatus returnValue;
    // There is nothing to stop when no session was started or release has already run.
    if (outputThread == null) {
      returnValue = VideoCodecStatus.OK;
    } else {
      // Stop the output thread and wake it up so it can exit.
      running = false;
      // The bump wakes a thread blocked in awaitIdle, so it sees that running is false and leaves
      // its loop.
      busyCounter.increment();
      // A false result from ThreadUtils.ke within 5000 ms is reported as TIMEOUT, but the cleanup
      // below still runs.
      if (!ThreadUtils.ke(outputThread, RELEASE_TIMEOUT_MS)) {
        Logging.e(TAG, "Media encoder release timeout");
        returnValue = VideoCodecStatus.TIMEOUT;
      } else {
        returnValue = VideoCodecStatus.OK;
      }
    }
    pendingQueue.clear();
    if (encodedImages != null) {
      EncodedImage queued;
      // Images that came from the producer but were never handed to the callback are released
      // here.
      while ((queued = encodedImages.poll()) != null) {
        queued.release();
      }
    }
    // Resets the counter to zero, dropping the wake-up bump and any undelivered counts, so the
    // next session starts empty.
    busyCounter.reset();
    // Clearing the thread makes a repeated release return OK at once.
    outputThread = null;
    encoderThreadChecker.me();
    Logging.d(TAG, "dummy release external encode success");
    return returnValue;
  }

  @Override
  public VideoCodecStatus encode(
      VideoFrame frame, EncodeInfo info) {
    checkOnEncoderThread();

    final VideoFrame.Buffer buffer = frame.getBuffer();
    final boolean isTextureBuffer = buffer instanceof VideoFrame.TextureBuffer;

    // Drops a frame only when more than 2 builders are waiting, so up to 3 can be queued. Example:
    // at size 3 the frame is rejected with NO_OUTPUT, while at size 2 it is accepted and the size
    // becomes 3.
    if (pendingQueue.size() > MAX_PENDING_FRAMES) {
      Logging.e(TAG, "Dropped frame, encoder queue full");
      return VideoCodecStatus.NO_OUTPUT;
    }

    boolean requestedKeyFrame = false;
    for (EncodedImage.FrameType frameType : info.ke) {
      if (frameType == EncodedImage.FrameType.VideoFrameKey) {
        requestedKeyFrame = true;
      }
    }

    // Key-frame requests and stale frames both move lastTimestamp to this frame, which restarts
    // the timeout window.
    if (requestedKeyFrame || isFrameStale(frame.getTimestampNs())) {
      setLastTimestamp(frame.getTimestampNs());
    }

    idle = false;

    // Example: a 640×480 buffer gives 640·480·3/2 = 460,800 bytes.
    final int bufferSize = (buffer.getHeight() * buffer.getWidth() * 3) / 2;
    EncodedImage.me encodedImageBuilder = EncodedImage.ke()
            .up(frame.getTimestampNs())
            .me(frame.getBuffer().getWidth())
            .ke(frame.getBuffer().getHeight())
            .up(frame.getRotation());
    // The builder only marks a frame in flight; deliverEncodedImage removes one per delivered
    // image, so the queue size tracks the backlog.
    pendingQueue.offer(encodedImageBuilder);


    VideoCodecStatus returnValue;
    if (useSurfaceMode) {
      returnValue = encodeTexture(frame);
    } else {
      returnValue = encodeBuffer(frame, buffer, bufferSize);
    }

    // pollLast removes the builder added just above, not an older one.
    if (returnValue != VideoCodecStatus.OK) {
      // Keep the pending queues in sync.
      pendingQueue.pollLast();
    }

    return returnValue;
  }

  @Override
  public String getImplementationName() {
    return "HWEncoder";
  }

  @Override
  public VideoEncoder.ScalingSettings getScalingSettings() {
    checkOnEncoderThread();
    // When scaling is off, or for codecs other than VP8 and H264, the fixed ScalingSettings.when
    // is returned.
    if(scalingEnabled){
      if (codecType == VideoCodecMimeType.VP8)
        return new VideoEncoder.ScalingSettings(29, 95);
      else if(codecType == VideoCodecMimeType.H264)
        return new VideoEncoder.ScalingSettings(24, 37);
    }
    return VideoEncoder.ScalingSettings.when;
  }

  @Override
  public boolean isExternalEncoder(){
    return true;
  }

  @Override
  public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate){
    checkOnEncoderThread();
    return VideoCodecStatus.OK;
  }
}
