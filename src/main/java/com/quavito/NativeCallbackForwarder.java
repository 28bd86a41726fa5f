/*
 * Forwards decoded and encoded frame callbacks to the static VideoDecoderWrapper.a and
 * VideoEncoderWrapper.a, passing along the native handle stored at construction with each frame.
 */
package com.quavito;

public final class NativeCallbackForwarder implements VideoDecoder.Callback, VideoEncoder.Callback {
  public final long nativeHandle;


  public NativeCallbackForwarder(long nativeHandle) {
    this.nativeHandle = nativeHandle;
  }

  @Override
  public void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp) {
    VideoDecoderWrapper.a(this.nativeHandle, frame, decodeTimeMs, qp);
  }

  @Override
  public void onEncodedFrame(EncodedImage frame, VideoEncoder.ke info) {
    VideoEncoderWrapper.a(this.nativeHandle, frame, info);
  }
}
