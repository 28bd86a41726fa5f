package com.baidu.cloud.framework;

import java.util.List;
import java.util.ArrayList;

/** One end of a frame link: its direction, the ports linked to it, and what it does with frames. */
public abstract class Port {
    protected final List<Port> mPeers = new ArrayList<>();
    private final PortDirection direction;

    public Port(PortDirection direction) {
        this.direction = direction;
    }

    public PortDirection getDirection() {
        return direction;
    }

    /** Called when a peer is linked; subclasses that care override it. */
    public void onPortLinked() {
    }

    /** Called when the last peer is unlinked; subclasses that care override it. */
    public void onPortUnlinked() {
    }

    public abstract void onConfigure(Object config);

    public abstract void onFrame(Object frame);
}
