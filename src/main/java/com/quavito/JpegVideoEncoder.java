/*
 * Encodes video frames to JPEG by drawing each frame with OpenGL into the Surface of an RGBA
 * ImageReader, then compressing the resulting pixels with Bitmap.compress. initEncode must run
 * first: it starts a handler thread, creates the reader and an EGL surface over it, and makes that
 * context current on the calling thread. encode queues an EncodedImage.Builder holding the frame's
 * timestamp, size and rotation, then draws and swaps. The reader's listener, on the handler
 * thread, takes the image, converts and compresses it, and pairs it with the oldest queued builder
 * before calling the callback. QualityController tracks the bytes actually produced and moves the
 * JPEG quality toward the bitrate the BitrateAdjuster asks for.
 */
package com.quavito;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class JpegVideoEncoder implements VideoEncoder {
  private static final String TAG = "JPEGEncoder";
  private static final int DEFAULT_FRAMERATE = 30;
  private VideoEncoder.Settings settings;
  private int height;
  /**
   * Scratch pixel array reused across frames; it only grows, and it is sized to the whole buffer
   * including row padding.
   */
  private int[] pixels;
  private boolean useSurfaceMode = true; // Use the surface mode by default
  private final Map<String, String> params;
  // --- Valid and immutable while an encoding session is running
  @Nullable
  private EglBase14 eglBase;
  @Nullable
  private Surface surface;
  private final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
  private final BitrateAdjuster bitrateAdjuster;
  /**
   * Builders waiting for their image, in encode order; encode adds at the tail and the output
   * thread takes from the head, so the Nth image is paired with the Nth queued builder.
   */
  private final BlockingDeque<EncodedImage.Builder> outputBuilders =
          new LinkedBlockingDeque<EncodedImage.Builder>();
  private final EglBase14.Context sharedContext;
  private final QualityController qualityController = new QualityController();
  private final ThreadUtils.ThreadChecker outputThreadChecker = new ThreadUtils.ThreadChecker();
  private final ThreadUtils.ThreadChecker encodeThreadChecker = new ThreadUtils.ThreadChecker();
  private volatile boolean initialized;
  private VideoEncoder.Callback callback;//这个是回调如果编码成功就会返回给你
  /**
   * A new frame is dropped while four or more builders are still pending.
   */
  private static final int MAX_QUEUED_FRAMES = 3;
  public JpegVideoEncoder(Map<String, String> params, BitrateAdjuster bitrateAdjuster,
                 EglBase14.Context sharedContext) {
    this.params = params;
    this.sharedContext = sharedContext;
    this.bitrateAdjuster = bitrateAdjuster;
    encodeThreadChecker.detachThread();
  }
  /**
   * Direct buffer reused for every encoded frame; each emitted EncodedImage is a slice of it, so
   * its contents are overwritten by the next frame.
   */
  private ByteBuffer outputBuffer;
  private ImageReader imageReader;
  private int width;
  private HandlerThread handlerThread;
  private Handler handler;
  /**
   * The reader holds at most one image (maxImages 1) and delivers on its own handler thread, so
   * conversion and compression run off the encode thread.
   */
  private void initImageReader(int width, int height) {

    handlerThread = new HandlerThread("image_encoder");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
    this.width = width;
    this.height = height;
    imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
    imageReader.setOnImageAvailableListener(
            new ImageReader.OnImageAvailableListener() {
              @Override
              public void onImageAvailable(ImageReader reader) {
                // The listener can still fire after releaseImageReader cleared the field; such
                // late images are ignored.
                if (imageReader == null) {
                  return;
                }
                Image image = null;
                try {
                  // If acquiring fails, only the stack trace is printed and no builder is removed.
                  image = imageReader.acquireNextImage();
                } catch (Throwable e) {
                  e.printStackTrace();
                }
                if (image != null) {
                  try {
                    ByteBuffer originalByteBuffer = image.getPlanes()[0].getBuffer();
                    // Example: a rowStride of 2816 and pixelStride of 4 give a stride of 2816,
                    // i.e. 704 ints per row even when width is 700, so padding columns land in
                    // pixels and setPixels skips them.
                    int pixelStride = image.getPlanes()[0].getPixelStride();
                    // Row length in bytes at four bytes per pixel.
                    final int stride = image.getPlanes()[0].getRowStride() / pixelStride * 4;
                    originalByteBuffer.rewind(); // Reset position to 0
                    convertFrame(originalByteBuffer, stride);
                    image.close();
                  }catch (Exception e){
                    image.close();
                    // On failure the oldest builder is discarded so later images still pair with
                    // their own builders.
                    outputBuilders.poll();
                    e.printStackTrace();
                  }
                }
              }
            }, handler);
  }
  /**
   * Also reached when setup stopped before the reader existed; then it only stops the handler
   * thread.
   */
  private void releaseImageReader() {
    if (imageReader == null) {
      if (handlerThread != null) {
        handlerThread.quitSafely();
        handlerThread = null;
        handler = null;
      }
      return;
    }
    try {
      // The listener is detached before close so no further images are delivered to a closed
      // reader.
      imageReader.setOnImageAvailableListener(null, null);
      imageReader.close();
      imageReader = null;
      if (handlerThread != null && handlerThread.getLooper() != null) {
        handlerThread.getLooper().quitSafely();
        Logging.d(TAG, "onDestroy, handlerThread quitSafely");
      }
      handlerThread = null;
      handler = null;
    } catch (Exception e) {
      e.printStackTrace();
    }

    Logging.d(TAG, "onDestroy~");
  }
  /**
   * Exchanges bits 0-7 with bits 16-23 and keeps bits 8-15 and 24-31, so 0x11223344 becomes
   * 0x11443322; masking before the right shift keeps sign bits out of the result.
   */
  public static int swapRedBlue(int color) {
    return color & 0xFF00FF00 |
            (color & 0x00FF0000) >> 16 |
            (color & 0x000000FF) << 16;
  }
  /**
   * Returns a copy of the JPEG with an APP2 segment removed when it directly follows APP0. Returns
   * null if the data does not start with SOI (FF D8) then APP0 (FF E0), if a length is below 2, or
   * if an index runs past the array. Lengths are big-endian and count their own two bytes: an APP0
   * length of 16 copies bytes 4 to 19 and leaves idx at 20, and an APP2 length of 500 there moves
   * idx to 522.
   */
  private static byte[] stripJpegAppSegments(ByteArrayOutputStream outputStream) {
    try{
      ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream();
      byte[] arr = outputStream.toByteArray();
      if (arr[0] != (byte) 0xFF ||
              arr[1] != (byte) 0xD8) return null;
      outputStream2.write(arr, 0, 2);
      int idx = 2;

      // Keep the APP0 segment that must follow the start marker.
      if (arr[2] != (byte) 0xFF ||
              arr[3] != (byte) 0xE0) return null;
      outputStream2.write(arr, 2, 2);
      idx += 2;
      int headerSize = ((arr[4] & 0xFF) << 8) | (arr[5] & 0xFF);
      if (headerSize < 2) return null;
      outputStream2.write(arr, 4, headerSize);
      idx += headerSize;

      // Skip an APP2 segment directly after APP0, marker included.
      if (arr[idx] == (byte) 0xFF &&
              arr[idx + 1] == (byte) 0xE2) {
        headerSize = ((arr[idx + 2] & 0xFF) << 8) | (arr[idx + 3] & 0xFF);
        if (headerSize < 2) return null;
        idx += 2 + headerSize;
      }

      // Everything after the last kept or skipped segment is copied unchanged.
      outputStream2.write(arr, idx, arr.length - idx);
      return outputStream2.toByteArray();
    }catch(Exception e){
      e.printStackTrace();
      return null;
    }
  }
  /**
   * Any exception is caught and only printed, in which case no frame reaches the callback.
   */
  private void encodeBitmap(Bitmap bitmap) {
    try{
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, qualityController.getQuality(),outputStream);
      outputStream.close();

      EncodedImage.Builder builder = outputBuilders.poll();
      // Reallocated only when too small, with 1024 bytes of headroom; the capacity never shrinks.
      if (outputBuffer == null || outputBuffer.capacity() < outputStream.size()) {
        outputBuffer = ByteBuffer.allocateDirect((int) (outputStream.size() + 1024));
      }
      outputBuffer.clear();
      byte[] jpegBytes = stripJpegAppSegments(outputStream);
      // When stripping is not possible the unmodified JPEG is sent; the adjuster and the quality
      // controller both count the bytes actually sent.
      if (jpegBytes == null) {
        outputBuffer.put(outputStream.toByteArray());
        bitrateAdjuster.reportEncodedFrame(outputStream.size());
        qualityController.recordBytes(outputStream.size());
      } else {
        outputBuffer.put(jpegBytes);
        bitrateAdjuster.reportEncodedFrame(jpegBytes.length);
        qualityController.recordBytes(jpegBytes.length);
      }
      outputBuffer.flip();
      // Quality is reconsidered only when the adjuster's bitrate differs from the last measured
      // bitrate by more than 1000 bps; updateQuality adds its own one-second limit.
      if (Math.abs(bitrateAdjuster.getAdjustedBitrateBps()-qualityController.getTargetBitrateBps())>1000){
        qualityController.updateQuality(bitrateAdjuster.getAdjustedBitrateBps());
      }

      final EncodedImage image = builder
              .setBuffer(outputBuffer.slice(), new SchedulerRunnable(0))
              .setFrameType(EncodedImage.FrameType.VideoFrameKey)
              .createEncodedImage();
      callback.onEncodedFrame(image, new VideoEncoder.CodecSpecificInfo());
      image.release();
    }catch (Exception e){
      e.printStackTrace();
    }
  }
  /**
   * Reads the buffer as consecutive ints, swaps bytes per swapRedBlue and builds a width x height
   * ARGB_8888 bitmap; stride is in bytes, so stride/4 is the row pitch in pixels given to
   * setPixels.
   */
  private void convertFrame(ByteBuffer buffer, int stride){
      outputThreadChecker.checkIsOnValidThread();
      // 创建对应尺寸的整型数组
      if(pixels==null || pixels.length < buffer.remaining()/4){
        pixels=new int[buffer.remaining()/4];
      }
      int i=0;
      while (buffer.remaining() >= 4) {
        int rgba = buffer.getInt();
        pixels[i++] = swapRedBlue(rgba);
      }
      Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, stride/4, 0, 0, width, height);
      encodeBitmap(bitmap);
      bitmap.recycle();

  }
  /**
   * Keeps JPEG quality between 10 and 60, starting at 15. recordBytes measures the output bitrate
   * over windows of just over a second and stores it in targetBitrateBps, and updateQuality
   * compares the requested bitrate against that measurement.
   */
  public static class QualityController {
    private static final int MIN_QUALITY = 10;
    private static final int MAX_QUALITY = 60;
    private long windowStartMs = 0;
    private long bytesInWindow = 0;
    private int targetBitrateBps = 0;
    private int quality = 15;
    public void recordBytes(int bytes) {
      long now= System.currentTimeMillis();
      // A start time of 0 means no window is open, so the first call after a reset starts a new
      // one.
      if (windowStartMs == 0) {
        windowStartMs = now;
      }
      bytesInWindow += bytes;
      // Example: 150000 bytes collected over the window give 1200000 bps, after which both
      // counters reset.
      if (windowStartMs + 1000 < now) {
        // Calculate bitrate in bps
        targetBitrateBps = (int) (bytesInWindow) * 8;
        bytesInWindow = 0;
        windowStartMs = 0;
      }
    }
    private long lastUpdateMs= 0;
    public void updateQuality(int targetBitrate) {
      // No change happens until a first window has completed.
      if(targetBitrateBps<=0){
        return;
      }
      long now = System.currentTimeMillis();
      if(now<lastUpdateMs+1000){
        return;
      }
      lastUpdateMs= now;
      // Quality drops unless the request exceeds the measured rate by at least 20%. From 15, a
      // drop gives (int)11.25 - 1 = 10 and a rise gives (int)16.5 + 1 = 17; results are then
      // clamped, so 12 falling to 8 becomes 10.
      if(targetBitrate<targetBitrateBps*1.2f){
        quality = (int)(quality*0.75f)-1;
        Logging.d(TAG,"updateBitrate dec target:"+targetBitrate+",bps:"+targetBitrateBps+",q:"+quality);
      }
      else{
        quality = (int)(quality*1.1f)+1;
        Logging.d(TAG,"updateBitrate inc target:"+targetBitrate+",bps:"+targetBitrateBps+",q:"+quality);
      }
      if(quality<MIN_QUALITY) quality=MIN_QUALITY;
      if(quality>MAX_QUALITY) quality=MAX_QUALITY;
    }

    public int getTargetBitrateBps() {
      return targetBitrateBps;
    }

    public int getQuality() {
      return quality;
    }
  }

  public static void noOpStatic() {
    // Do nothing.
  }
  private Surface getSurface(){
    return  imageReader!=null?imageReader.getSurface():null;
  }
  /**
   * Reads the field trial BRTC.VideoFps; an empty value or one that fails to parse yields 30.
   */
  private int getVideoFps() {
    if(!TextUtils.isEmpty(PeerConnectionFactory.fieldTrialsFindFullName("BRTC.VideoFps"))){
      String fps = PeerConnectionFactory.fieldTrialsFindFullName("BRTC.VideoFps");
      try{
        return Integer.parseInt(fps);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
    return DEFAULT_FRAMERATE;
  }

  @Override
  public VideoCodecStatus encode(VideoFrame frame,
                                 VideoEncoder.EncodeInfo encodeInfo) {
    encodeThreadChecker.checkIsOnValidThread();

    // imageReader is null until initEncode succeeds and again after release.
    if (imageReader == null) {
      return VideoCodecStatus.UNINITIALIZED;
    }
    if (outputBuilders.size() > MAX_QUEUED_FRAMES) {
      // Too many frames in the encoder.  Drop this frame.
      Logging.e(TAG, "Dropped frame, encoder queue full");
      return VideoCodecStatus.NO_OUTPUT;
    }

    encodeThreadChecker.checkIsOnValidThread();
    // The builder is queued before drawing because the image can become available on the handler
    // thread as soon as swapBuffers returns.
    EncodedImage.Builder builder = EncodedImage.builder()
            .setCaptureTimeNs(frame.getTimestampNs())
            .setEncodedWidth(frame.getBuffer().getWidth())
            .setEncodedHeight(frame.getBuffer().getHeight())
            .setRotation(frame.getRotation());
    outputBuilders.offer(builder);
    try {
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      // The frame is drawn unrotated; its rotation travels in the builder instead.
      VideoFrame derotatedFrame = new VideoFrame(frame.getBuffer(), 0 /* rotation */, frame.getTimestampNs());
      frameDrawer.drawFrame(derotatedFrame, textureDrawer, null);
      eglBase.swapBuffers(frame.getTimestampNs());

    } catch (RuntimeException e) {
      Logging.e(TAG, "encodeTexture failed", e);
      // Removes the builder just added so the queue keeps one entry per image still expected.
      outputBuilders.pollLast();
      return VideoCodecStatus.ERROR;
    }
    return VideoCodecStatus.OK;
  }
  @Override
  public String getImplementationName() {
    return "HW-JPEG";
  }
  @Override
  public VideoEncoder.ScalingSettings getScalingSettings() {
    return VideoEncoder.ScalingSettings.OFF;
  }
  private final GlRectDrawer textureDrawer = new GlRectDrawer();
  @Override
  public VideoCodecStatus initEncode(VideoEncoder.Settings settings,
                                     VideoEncoder.Callback callback) {
    this.callback = callback;
    this.settings = settings;

    encodeThreadChecker.checkIsOnValidThread();

    // The field-trial fps value is what setTargets receives as its frame rate argument.
    int key_frame_interval = getVideoFps();

    // startBitrate is multiplied by 1000 to get bps; with a zero start bitrate or frame rate,
    // setTargets is not called.
    if (settings.startBitrate != 0 && settings.maxFramerate != 0) {
      bitrateAdjuster.setTargets(settings.startBitrate * 1000, key_frame_interval);
    }
    try {

      initImageReader(this.settings.width, this.settings.height);

      eglBase = EglBase.createEgl14(sharedContext,
              EglBase.CONFIG_RECORDABLE);
      surface = getSurface();

      // The EGL surface wraps the reader's Surface, so each swapBuffers sends one rendered frame
      // to the reader; the GL calls in encode rely on this context being current on their thread.
      eglBase.createSurface(surface);
      eglBase.makeCurrent();
    } catch (Exception e) {
      e.printStackTrace();
      // Partial setup is torn down and the caller is told to fall back to a software encoder.
      release();
      return VideoCodecStatus.FALLBACK_SOFTWARE;
    }
    initialized=true;
    outputThreadChecker.detachThread();
    int adjustedBitrate = bitrateAdjuster.getAdjustedBitrateBps();
    Logging.d(TAG,
            "initEncode: " + settings.width + " x " + settings.height + ". @ " + settings.startBitrate
            + "kbps. Fps: " + settings.maxFramerate
            + " Use surface mode: " +useSurfaceMode + ", adjustedBitrate:" + adjustedBitrate );
    return VideoCodecStatus.OK;
  }
  @Override
  public VideoCodecStatus release() {
    // The reader and its thread are stopped first so no further images are delivered while GL
    // objects and EGL are released; pending builders are then dropped.
    encodeThreadChecker.checkIsOnValidThread();

    releaseImageReader();

    initialized = false;

    textureDrawer.release();
    frameDrawer.release();

    if (eglBase != null) {
      eglBase.release();
      eglBase=null;
    }
    if(surface!=null){
      surface.release();
      surface=null;
    }
    outputBuilders.clear();

    encodeThreadChecker.detachThread();

    return VideoCodecStatus.OK;
  }
  @Override
  public VideoCodecStatus setRateAllocation(VideoEncoder.BitrateAllocation allocation, int framerate) {
    // The frame rate is capped at 30 and the target is 95% of the allocated sum, so 1000000 bps
    // becomes 950000.
    if (framerate > DEFAULT_FRAMERATE) {
      framerate = DEFAULT_FRAMERATE;
    }
    float bpsPercentage = allocation.getSum() * 0.95f;
    bitrateAdjuster.setTargets((int) (bpsPercentage), framerate);
    return VideoCodecStatus.OK;
  }

}
