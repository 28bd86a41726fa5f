// Stand-in for the WebRTC engine's NetworkMonitor (scrambled names: me = addObserver,
// when = removeObserver). No device network is watched in this runtime; observers are kept.
package com.quavito;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();
    private final CopyOnWriteArrayList<NetworkObserver> observers = new CopyOnWriteArrayList<>();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public void me(NetworkObserver observer) {
        observers.addIfAbsent(observer);
    }

    public void when(NetworkObserver observer) {
        observers.remove(observer);
    }
}
