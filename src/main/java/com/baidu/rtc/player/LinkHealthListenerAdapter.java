/*
 * Relays link-health alerts from the stats monitor to the client's PeerConnectionEvents on the
 * client's single-thread executor, never on the monitor's own thread. The break and health-down
 * callbacks take the client's lock, check that the executor exists and is still running, and queue
 * a task that raises the matching event when events is non-null. The health-up callback is
 * ignored.
 */
package com.baidu.rtc.player;

import com.baidu.rtc.player.stats.BRTCStatsReport;
import com.baidu.rtc.player.stats.LinkHealthMonitor;
import com.quavito.Logging;

class LinkHealthListenerAdapter implements LinkHealthMonitor.LinkHealthListener {
    final PeerConnectionClient client;
    final PeerConnectionClient.PeerConnectionEvents events;

    public LinkHealthListenerAdapter(PeerConnectionClient client,
                                     PeerConnectionClient.PeerConnectionEvents events) {
        this.client = client;
        this.events = events;
    }

    private static void notifyLinkBreak(PeerConnectionClient.PeerConnectionEvents events, BRTCStatsReport report) {
        if (events != null) {
            events.onLinkBreak(report);
        }
    }

    private static void notifyLinkHealthDown(PeerConnectionClient.PeerConnectionEvents events, BRTCStatsReport report) {
        if (events != null) {
            events.onLinkHealthDown(report);
        }
    }

    /**
     * The client's lock is held across the check and the execute() call. release() shuts the
     * executor down under the same lock, so it cannot slip in between them.
     */
    @Override
    public void onLinkBreak(BRTCStatsReport report) {
        synchronized (PeerConnectionClient.getLock(client)) {
            if (PeerConnectionClient.getExecutor(client) == null || PeerConnectionClient.getExecutor(client).isShutdown()) {
                Logging.w("BRTCPlayerClient", "onLinkBreak: executor is already shutdown");
            } else {
                PeerConnectionClient.getExecutor(client).execute(() -> notifyLinkBreak(events, report));
            }
        }
    }

    @Override
    public void onLinkHealthDown(BRTCStatsReport report) {
        synchronized (PeerConnectionClient.getLock(client)) {
            if (PeerConnectionClient.getExecutor(client) == null || PeerConnectionClient.getExecutor(client).isShutdown()) {
                Logging.w("BRTCPlayerClient", "onLinkHealthDown: executor is already shutdown");
            } else {
                PeerConnectionClient.getExecutor(client).execute(() -> notifyLinkHealthDown(events, report));
            }
        }
    }

    /**
     * Recovery reports are dropped, so onLinkHealthUp on the events interface is never reached
     * through this adapter.
     */
    @Override
    public void onLinkHealthUp(BRTCStatsReport report) {
    }
}
