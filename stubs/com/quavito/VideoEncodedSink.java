// Stand-in for the fork's sink of externally encoded images.
package com.quavito;

public interface VideoEncodedSink {
    void onEncodedImage(EncodedImage image);
}
