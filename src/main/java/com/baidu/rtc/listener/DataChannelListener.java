package com.baidu.rtc.listener;

import com.baidu.rtc.JanusConnection;
import com.quavito.DataChannel;
import com.quavito.PeerConnection;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Listens to the data channels of a connection: each named channel as it is known (type 1..9),
 * every message with the handle it came on, the connection itself and its ICE state.
 */
public interface DataChannelListener {
    void onOpen(DataChannel dataChannel, int type);

    void onMessage(ByteBuffer buffer, BigInteger handleId);

    void onConnection(JanusConnection connection);

    void onIceConnectState(PeerConnection.IceConnectionState state, BigInteger handleId);
}
