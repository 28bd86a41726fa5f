/*
 * Creates H.264 and H.263 decoders by name, offering each one only when its nativeIsSupported
 * check passes. createDecoder matches names without regard to case and returns null for other or
 * unsupported codecs. The deprecated String overload wraps the name with empty parameters.
 * buildSupportedCodecs lists H264 and then H263.
 */
package com.quavito;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class H26xDecoderFactory implements VideoDecoderFactory {
  @Nullable
  @Override
  @Deprecated
  public VideoDecoder createDecoder(String codecType) {
    return createDecoder(new VideoCodecInfo(codecType, new HashMap<>()));
  }

  @Nullable
  @Override
  public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
    if (codecInfo.getName().equalsIgnoreCase("H264") && H264Decoder.nativeIsSupported()) {
      return new H264Decoder();
    }

    if (codecInfo.getName().equalsIgnoreCase("H263") && H263Decoder.nativeIsSupported()) {
      return new H263Decoder();
    }

    return  null;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return buildSupportedCodecs();
  }

  public static VideoCodecInfo[] buildSupportedCodecs() {
    List<VideoCodecInfo> supportedCodecInfos = new ArrayList<VideoCodecInfo>();

    // Check for H.264 support.
    if (H264Decoder.nativeIsSupported()) {
      VideoCodecInfo codecInfo = new VideoCodecInfo("H264", new HashMap<>());
      supportedCodecInfos.add(codecInfo);
    }

    // Check for H.263 support.
    if (H263Decoder.nativeIsSupported()) {
      VideoCodecInfo codecInfo = new VideoCodecInfo("H263", new HashMap<>());
      supportedCodecInfos.add(codecInfo);
    }


    return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
  }
}
