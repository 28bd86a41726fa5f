// Stand-in for the WebRTC engine's IceCandidate. The engine stand-in gathers no candidates (the
// remote address comes in the remote description), so no instance is ever made.
package com.quavito;

public class IceCandidate {
}
