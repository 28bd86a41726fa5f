// Stand-in for the WebRTC engine's VideoCodecMimeType.
package com.quavito;

public enum VideoCodecMimeType { VP8, VP9, H264, H265 }
