// Stand-in for the WebRTC engine's VideoCodecStatus.
package com.quavito;

public enum VideoCodecStatus { OK, NO_OUTPUT, ERROR, UNINITIALIZED, TIMEOUT, FALLBACK_SOFTWARE }
