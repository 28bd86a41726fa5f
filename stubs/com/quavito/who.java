// Stand-in for the WebRTC engine's software video encoder factory (scrambled name who). The engine
// stand-in sends no video, so it is never asked for an encoder.
package com.quavito;

public class who implements VideoEncoderFactory {
}
