/*
 * Offer observer for the publisher side: the base class records status and the description, and
 * this subclass moves the follow-up work onto the connection's task executor. A created offer
 * becomes a SetLocalSdpTask, and a successful set becomes a SetLocalSuccessTask. Create and set
 * failures go to the connection's shared failure handlers. Neither success path queues anything
 * once the executor is shut down.
 */
package com.baidu.rtc;

import com.baidu.rtc.logreport.LogEvent;
import com.baidu.rtc.logreport.LogReporter;
import com.quavito.Logging;
import com.quavito.SessionDescription;

class JanusConnection$PublisherObserver extends JanusConnection.SdpObserverImpl {

    final JanusConnection connection;

    public JanusConnection$PublisherObserver(JanusConnection connection, int action) {
        super(action);
        this.connection = connection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        super.onCreateSuccess(sessionDescription);
        Logging.d("brtc_peerConnection", new StringBuilder().append(JanusConnection.describe(connection)).append(",status:").append(status)
                .append(", onCreateSuccess, sdp:").append(description.end).toString());

        LogReporter.report(LogEvent.PUBLISHER_CREATER_OFFER_SUCCESS, new Object[]{"SDPObserver-onCreateSuccess"});

        // A fresh SessionDescription with the same two fields is what gets queued, while the base
        // class keeps the received object in description.
        SessionDescription offerDesc = new SessionDescription(sessionDescription.sep, sessionDescription.end);
        if (connection.taskExecutor.isShutdown() || JanusConnection.isDestroyed(connection)) {
            Logging.w("brtc_peerConnection", "createOfferSdp onCreateSuccess:" + JanusConnection.describe(connection)
                    + " executor is already shutdown, " + JanusConnection.isDestroyed(connection));
        } else {
            // The result is discarded; the call only restarts the timer, so the task's log
            // measures queue wait time.
            timer.elapsedMs();
            connection.taskExecutor.execute(new JanusConnection$PublisherObserver$SetLocalSdpTask(this, offerDesc));
        }

    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();
        if (connection.taskExecutor.isShutdown()) {
            Logging.w("brtc_peerConnection", "onSetSuccess onSetSuccess:" + JanusConnection.describe(connection)
                    + ",executor is already shutdown");
        } else {
            Logging.d("brtc_peerConnection", JanusConnection.describe(connection) + ",status:" + status + ", onSetSuccess");

            connection.taskExecutor.execute(new JanusConnection$PublisherObserver$SetLocalSuccessTask(this));
        }
    }

    @Override
    public void onCreateFailure(String error) {
        super.onCreateFailure(error);

        // Exceptions from the failure handler are printed rather than thrown back into the
        // SdpObserver callback.
        try {
            JanusConnection.failCreateSdp(connection, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetFailure(String s) {
        super.onSetFailure(s);

        try {
            JanusConnection.failSetSdp(connection, s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
