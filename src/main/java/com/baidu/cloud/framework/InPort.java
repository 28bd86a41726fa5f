/*
 * Input end of a link, created with direction IN. Under its own lock it records OUT peers that
 * link to it, ignoring null, non-OUT and already-recorded peers. onPortLinked fires once per new
 * peer, and onPortUnlinked fires when the peer set becomes empty.
 */
package com.baidu.cloud.framework;

public abstract class InPort extends Port {
    public InPort() {
        super(PortDirection.IN);
    }

    public synchronized void onInPortLinked(Port peer) {
        if (peer != null) {
            if (peer.getDirection() == PortDirection.OUT) {
                if (!this.mPeers.contains(peer)) {
                    this.mPeers.add(peer);
                    onPortLinked();
                }
            }
        }
    }

    public synchronized void onInPortUnlinked(Port peer) {
        if (peer != null) {
            if (peer.getDirection() == PortDirection.OUT) {
                this.mPeers.remove(peer);
                if (this.mPeers.isEmpty()) {
                    onPortUnlinked();
                }
            }
        }
    }
}
