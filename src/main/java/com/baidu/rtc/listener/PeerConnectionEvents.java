package com.baidu.rtc.listener;

import com.baidu.rtc.JanusConnection;
import com.baidu.rtc.RtcEngine;
import com.quavito.SessionDescription;
import com.quavito.StatsReport;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * What the peer connections of a room tell the room: descriptions to signal, ICE state, remote
 * media and data, statistics and errors. Each call names the connection by its handle id.
 */
public interface PeerConnectionEvents {
    /** The publisher's offer is set locally; it goes to the server. */
    void onLocalDescription(SessionDescription sdp, BigInteger handleId, boolean isHttpsCheckH264,
                            JanusConnection connection);

    /** A subscriber's answer, just before it is set locally. */
    void onSubscribeCreateAnswer(SessionDescription sdp, BigInteger handleId);

    void onIceConnected(BigInteger handleId);

    void onIceDisconnected(BigInteger handleId);

    void onIceFailed(BigInteger handleId);

    void onPeerConnectionClosed();

    void onPeerConnectionError(BigInteger handleId, String error);

    void onPeerConnectionStatsReady(StatsReport[] reports, BigInteger handleId,
                                    ArrayList<RtcEngine.StatsEventType> types);

    /** A remote video track (by mid) can be rendered. */
    void onRemoteRender(JanusConnection connection, String mid);

    void onRemoteStreamStats(String type, String mid);

    /** Data-channel bytes when signalling does not run over data channels. */
    void onRemoteData(ByteBuffer data);

    /** The payload of a remote video frame's SEI message. */
    void onRecvSEI(byte[] data, long timestampMs);

    void onAudioRecordError(int code, String message);

    void onShareScreenStart(int code, String message);

    void onShareScreenStop(int code, String message);
}
