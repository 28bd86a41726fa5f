// Stand-in for the WebRTC engine's NativeLibrary (scrambled names: ke() = isLoaded, class me =
// the default library loader). Nothing native is loaded here: the engine is the Java stand-in,
// "loaded" once PeerConnectionFactory.ke(options) has initialised it.
package com.quavito;

public class rain {
    static volatile boolean loaded;

    public static boolean ke() {
        return loaded;
    }

    public static class me {
    }
}
