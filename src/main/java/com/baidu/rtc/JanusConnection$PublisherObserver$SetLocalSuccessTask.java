/*
 * Runnable that the publisher observer queues after onSetSuccess. Unless the connection is closed
 * or in error, it hands the stored offer to the event listener and reports success. It then
 * answers any pending screen-share start or stop with code 0, and clears sourceFrom and
 * settingSdp.
 */
package com.baidu.rtc;

import com.baidu.rtc.logreport.LogEvent;
import com.baidu.rtc.logreport.LogReporter;
import com.quavito.Logging;

class JanusConnection$PublisherObserver$SetLocalSuccessTask implements Runnable {

    private JanusConnection$PublisherObserver observer;

    public JanusConnection$PublisherObserver$SetLocalSuccessTask(JanusConnection$PublisherObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        JanusConnection host = observer.connection;
        // On this early return, sourceFrom and settingSdp keep their current values.
        if (JanusConnection.isClosedOrError(host)) {
            return;
        }

        Logging.d("brtc_peerConnection", JanusConnection.describe(host) + ",publish Local SDP set successfully" + "@"
                + observer.timer.elapsedMs() + "ms");

        boolean isHttpsCheckH264 = false;
        // The text comes from the description the base class stored in onCreateSuccess. A
        // profile-level-id=640c1f marker in it sets the isHttpsCheckH264 flag passed to the
        // listener.
        String publisherSdp = observer.description.end;

        if (publisherSdp.contains("profile-level-id=640c1f")) {
            isHttpsCheckH264 = true;
        }

        if (host.eventListener != null) {
            host.eventListener.onLocalDescription(observer.description, host.peerId, isHttpsCheckH264, host);
        }
        LogReporter.report(LogEvent.PUBLISHER_SET_LOCAL_SDP_SUCCESS, new Object[]{"SDPObserver-onSetSuccess-Executor-run"});
        if (host.eventListener != null) {
            if (JanusConnection.getSourceFrom(host) == 1) {
                host.eventListener.onShareScreenStart(0, "");
            } else if (JanusConnection.getSourceFrom(host) == 2) {
                host.eventListener.onShareScreenStop(0, "");
            }
        }

        JanusConnection.setSourceFrom(host, 0);
        JanusConnection.setSettingSdp(host, false);
    }

}
