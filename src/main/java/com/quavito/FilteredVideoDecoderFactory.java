package com.quavito;

import android.media.MediaCodecInfo;

import androidx.annotation.Nullable;

public class FilteredVideoDecoderFactory extends MediaCodecDecoderFactory {

  /**
   * The hardware check is always applied, whatever filter the caller passes.
   */
  private static final Predicate<MediaCodecInfo> codecFilter = info -> CodecSupport.isHardwareSupportedInCurrentSdk(info);

  /** Create decoder factory using default hardware decoder. */
  @Deprecated
  public FilteredVideoDecoderFactory() {
    // A null context is forwarded unchanged.
    this(null);
  }

  /**
   * Create decoder factory using hardware decoding if available and {@code codecFilter} returns
   * true.
   */
  public FilteredVideoDecoderFactory(@Nullable EglBase.Context sharedContext) {
    this(sharedContext, null);
  }

  /**
   * Create decoder factory using hardware decoding if available and {@code codecFilter} returns
   * true.
   */
  public FilteredVideoDecoderFactory(@Nullable EglBase.Context sharedContext,
      @Nullable Predicate<MediaCodecInfo> codecFilter) {
    // A caller filter is combined with and, so it can only narrow the hardware-supported set,
    // never widen it.
    super(sharedContext, codecFilter == null ? FilteredVideoDecoderFactory.codecFilter : codecFilter.and(FilteredVideoDecoderFactory.codecFilter));
  }
}
