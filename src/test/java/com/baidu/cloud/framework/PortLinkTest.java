/*
 * Checks OutPort and InPort linking using anonymous InPorts that all record into one shared seen
 * list, so entries show order but not which port produced them. OutPort.connect ignores a repeat
 * of a port it already links, and dispatchFrame delivers a frame once per distinct port.
 * InPort.onInPortLinked ignores peers that are not OutPorts and reports unlinked only when its
 * last peer goes.
 */
package com.baidu.cloud.framework;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import media.frame.AudioFrame;

import org.junit.Test;

public class PortLinkTest {
    private final List<Object> seen = new ArrayList<>();

    private InPort inPort() {
        return new InPort() {
            @Override public void onPortLinked() { seen.add("linked"); }
            @Override public void onPortUnlinked() { seen.add("unlinked"); }
            @Override public void onConfigure(Object o) { }
            @Override public void onFrame(Object o) { seen.add(o); }
        };
    }

    @Test
    public void outPortDeliversFramesToEachDistinctInPort() {
        OutPort out = new OutPort(PortDirection.OUT);
        InPort first = inPort();
        InPort second = inPort();
        out.connect(first);
        // The repeated connect of first gives no second linked callback.
        out.connect(first);
        out.connect(second);
        assertEquals(List.of("linked", "linked"), seen);
        seen.clear();

        AudioFrame frame = new AudioFrame(ByteBuffer.allocate(4), 10L, 4);
        out.dispatchFrame(frame);
        // There are two distinct ports, so the frame is seen twice.
        assertEquals(List.of(frame, frame), seen);
    }

    @Test
    public void inPortTakesOnlyOutPeersAndUnlinksWhenEmpty() {
        InPort in = inPort();
        in.onInPortLinked(inPort());
        assertEquals(List.of(), seen);

        OutPort a = new OutPort(PortDirection.OUT);
        OutPort b = new OutPort(PortDirection.OUT);
        in.onInPortLinked(a);
        in.onInPortLinked(b);
        // Removing a leaves b linked, so no unlinked callback fires yet.
        in.onInPortUnlinked(a);
        in.onInPortUnlinked(b);
        assertEquals(List.of("linked", "linked", "unlinked"), seen);
    }
}
