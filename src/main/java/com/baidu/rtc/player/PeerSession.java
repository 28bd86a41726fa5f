package com.baidu.rtc.player;

import com.quavito.AudioTrack;
import com.quavito.PeerConnection;
import com.quavito.VideoTrack;

import java.math.BigInteger;

/** One pull-stream connection of the player and what it has received. */
public class PeerSession {
    public BigInteger peerId;
    public PeerConnection peerConnection;
    public PeerConnectionClient.LocalSdpObserver sdpObserver;
    public PeerConnectionClient.PeerConnectionObserver pcObserver;
    public volatile boolean closed;
    public boolean sendRecv;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
}
