/*
 * Runnable that the publisher observer queues on the connection's task executor once an offer has
 * been created. It checks again that the connection is still usable, reports and logs the step,
 * then passes the copied offer and the connection's publisher observer to peerConnection.ke.
 */
package com.baidu.rtc;

import com.baidu.rtc.logreport.LogEvent;
import com.baidu.rtc.logreport.LogReporter;
import com.quavito.Logging;
import com.quavito.SessionDescription;

class JanusConnection$PublisherObserver$SetLocalSdpTask implements Runnable {

    private JanusConnection$PublisherObserver observer;
    private SessionDescription sessionDescription;

    public JanusConnection$PublisherObserver$SetLocalSdpTask(JanusConnection$PublisherObserver observer, SessionDescription desc) {
        this.observer = observer;
        sessionDescription = desc;
    }

    @Override
    public void run() {
        JanusConnection host = observer.connection;
        // The destroyed check comes first and logs its result, because dispose() can run between
        // queueing this task and running it.
        if (JanusConnection.isDestroyed(host)) {
            Logging.w("brtc_peerConnection", "createOfferSdp onCreateSuccess:" + JanusConnection.describe(host)
                    + " isDestroy, " + JanusConnection.isDestroyed(host));
            return;
        }
        if (host.peerConnection == null || JanusConnection.hasError(host)) {
            return;
        }

        LogReporter.report(LogEvent.PUBLISHER_SET_LOCAL_SDP_START, new Object[]{"SDPObserver-onCreateSuccess-Executor-run"});
        // The elapsed time runs from the timer reset in onCreateSuccess, so the log shows how long
        // this task waited in the executor queue.
        Logging.d("brtc_peerConnection", "isPublisher:" + JanusConnection.describe(host) + ", createOffer Set local SDP from "
                + sessionDescription.sep + " id:" + host.peerId + "@" + observer.timer.elapsedMs() + "ms");

        host.peerConnection.ke(JanusConnection.getPublisherObserver(host), sessionDescription);
    }

}
