/*
 * Output end that fans frames out to its linked peers. connect records an IN port, fires this
 * port's own linked hook, then has the input record this port back. That takes the input's lock
 * while this port's lock is held. disconnect clears every peer and fires the unlinked hook without
 * calling the former inputs.
 */
package com.baidu.cloud.framework;

import media.frame.MediaFrame;

public final class OutPort extends Port {
    public OutPort(PortDirection direction) {
        super(direction);
    }

    public final synchronized void connect(InPort inPort) {
        if (inPort != null) {
            if (inPort.getDirection() == PortDirection.IN) {
                if (!this.mPeers.contains(inPort)) {
                    this.mPeers.add(inPort);
                    onPortLinked();
                    // Called after this side has recorded the link, so both ends list each other
                    // once connect returns.
                    inPort.onInPortLinked(this);
                }
            }
        }
    }

    public final synchronized void disconnect() {
        this.mPeers.clear();
        onPortUnlinked();
    }

    public final synchronized void dispatchFrame(MediaFrame frame) {
        // Delivery runs under this port's lock, so connect and disconnect wait until every peer
        // has received the frame.
        for (Port peer : this.mPeers) {
            if (peer != null) {
                peer.onFrame(frame);
            }
        }
    }

    @Override
    public final void onConfigure(Object obj) {
        throw null;
    }

    @Override
    public final void onFrame(Object obj) {
        // Any argument that is not a MediaFrame fails here with ClassCastException.
        dispatchFrame((MediaFrame) obj);
    }
}
