/*
 * Tests SignalChannelModel's builders and parser, and PacketBuffer. A ChannelConfig gives the
 * signal URL. Once publisherInfo and subscriberInfo hold the offer JSON, the model is ready and
 * builds a brtc_join JanusTransaction with a publisher and a subscriber participant.
 * parseParticipants reads a join reply back into ParticipantInfo entries. The last test writes
 * values into a PacketBuffer and reads them back in the same order.
 */
package com.baidu.rtc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.rtc.JanusTransaction;
import com.baidu.rtc.model.data.SChannelData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signal URL, the brtc_join request and the join reply, from a room config and a parsed local offer. */
@RunWith(RobolectricTestRunner.class)
public class SignalChannelModelTest {
    // The local offer as the SDP helper describes it.
    private static final String OFFER = "{\"audio_mid\":\"0\",\"audio_ssrc\":111,\"audio_pt\":111,"
            + "\"audio_hash\":\"AB:CD\",\"audio_algo\":\"sha-256\",\"audio_dtlsRole\":\"actpass\","
            + "\"audio_iceUfrag\":\"uf\",\"audio_icePwd\":\"pw\",\"video_mid\":\"1\",\"video_ssrc\":222,"
            + "\"video_pt\":96,\"data_mid\":\"2\",\"video_ext\":[{\"id\":4,\"url\":\"" + SignalChannelModel.TRANSPORT_WIDE_CC_EXT_URI + "\"}]}";

    /**
     * roomName contains a space so that the URL test can check escaping.
     */
    private static SChannelData.ChannelConfig config() {
        SChannelData.ChannelConfig config = new SChannelData.ChannelConfig();
        config.appId = "app1";
        config.roomName = "room 1";
        config.userId = 42;
        config.token = "tk";
        config.displayName = "me";
        config.state = 1;
        return config;
    }

    @Test
    public void buildsTheSignalUrlAndTheJoinRequest() throws Exception {
        SChannelData.ChannelConfig config = config();
        config.enableMultiStream = true;
        SignalChannelModel model = new SignalChannelModel(config);
        // The query keeps a fixed order: appid, roomname with the space as %20, uid, token,
        // enable_multistream from the config flag, and compulsive=true from the second argument.
        assertEquals("ws://h/janus?appid=app1&roomname=room%201&uid=42&token=tk&enable_multistream=true&compulsive=true",
                model.buildSignalUrl("ws://h/janus", true));

        model.channelState.publisherInfo = OFFER;
        model.channelState.subscriberInfo = OFFER;
        // Both infos are set first; the test shows isReadyToJoin returning true once they are.
        assertTrue(model.isReadyToJoin());
        JanusTransaction transaction = model.buildJoinTransaction();
        JSONObject content = transaction.content;
        assertEquals("brtc_join", content.getString("brtc"));
        // The transaction id is also written into the content's "transaction" field.
        assertEquals(transaction.transactionId, content.getString("transaction"));
        JSONObject body = content.getJSONObject("body");
        assertEquals("room 1", body.getString("roomName"));
        assertEquals("auto", body.getJSONObject("roomConfig").getString("subscribeMode"));

        JSONArray participants = body.getJSONArray("participants");
        JSONObject publisher = participants.getJSONObject(0);
        assertEquals("publisher", publisher.getString("ptype"));
        assertEquals("dtls", publisher.getString("encryptMode"));
        JSONObject sdpInfo = publisher.getJSONObject("sdpInfo");
        assertEquals("uf", sdpInfo.getString("clientIceUfrag"));
        // The ufrag and fingerprint are copied from the offer's audio_iceUfrag and audio_hash.
        assertEquals("AB:CD", sdpInfo.getString("clientDtlsFingerprint"));
        JSONObject audio = sdpInfo.getJSONArray("streams").getJSONObject(0);
        // The audio stream takes pt 111 and ssrc 111 from the offer, with codec opus.
        assertEquals("audio opus 111 111", audio.getString("type") + " " + audio.getString("codec") + " "
                + audio.getInt("pt") + " " + audio.getLong("ssrc"));
        // The third stream is the data stream, from data_mid "2".
        assertEquals("data", sdpInfo.getJSONArray("streams").getJSONObject(2).getString("type"));
        // The offer's single video_ext entry, with the transport-wide CC URI, is kept in
        // videoExtensions.
        assertEquals(1, model.channelState.videoExtensions.size());

        // The subscriber offers fresh SSRCs for the same streams, renumbered in mid order.
        JSONObject subscriber = participants.getJSONObject(1);
        assertEquals("subscriber", subscriber.getString("ptype"));
        JSONArray streams = subscriber.getJSONObject("sdpInfo").getJSONArray("streams");
        assertEquals(3, streams.length());
        assertEquals("1", streams.getJSONObject(1).getString("mid"));
        // The subscriber's video SSRC is at least 1000000000, unlike the offer's 222.
        assertTrue(streams.getJSONObject(1).getLong("ssrc") >= 1000000000L);
        assertEquals(100, transaction.message.what);
        // The message built with the transaction has what 100 and carries a three-entry list.
        assertEquals(3, ((ArrayList<?>) transaction.message.obj).size());
    }

    @Test
    public void parsesTheParticipantsOfTheJoinReply() throws Exception {
        SignalChannelModel model = new SignalChannelModel(config());
        JSONObject reply = new JSONObject("{\"mediaserver\":{\"ip\":\"127.0.0.1\",\"port\":9000},\"participants\":["
                + "{\"handleId\":11,\"ptype\":\"publisher\",\"sdpInfo\":{\"serverIceUfrag\":\"su\",\"serverIcePwd\":\"sp\","
                + "\"serverDtlsFingerprint\":\"EF\",\"serverDtlsHashing\":\"sha-256\",\"serverDtlsRole\":\"passive\"}},"
                + "{\"handleId\":12,\"ptype\":\"subscriber\",\"sdpInfo\":{\"serverIceUfrag\":\"su2\"}}]}");
        // Each participant takes the ICE and DTLS fields from its sdpInfo, and the server address
        // from the shared mediaserver object.
        ArrayList<SignalChannelModel.ParticipantInfo> list = model.parseParticipants(reply);
        assertEquals(2, list.size());
        SignalChannelModel.ParticipantInfo publisher = list.get(0);
        assertTrue(publisher.isPublisher());
        assertEquals(11, publisher.handleId);
        assertEquals("su sp EF sha-256 passive 127.0.0.1:9000", publisher.iceUfrag + " " + publisher.icePwd + " "
                + publisher.fingerprint + " " + publisher.algorithm + " " + publisher.dtlsRole + " "
                + publisher.serverIp + ":" + publisher.port);
        assertTrue(list.get(1).isSubscriber());

        // A reply without a media server gives no participants.
        reply.remove("mediaserver");
        assertEquals(0, model.parseParticipants(reply).size());
    }

    @Test
    public void packetBufferRoundTrip() {
        PacketBuffer out = new PacketBuffer();
        out.writeInt(7);
        out.writeString("room");
        out.writeStringList(null);
        out.writeBlob(new byte[]{1, 2, 3});
        out.writeIntArray(new int[]{4, 5});
        out.writeBoolean(true);
        byte[] bytes = out.toPacketBytes();
        // The first two bytes hold the total packet length, header included, low byte first.
        assertEquals(bytes.length, (bytes[0] & 0xFF) | (bytes[1] << 8));

        PacketBuffer in = new PacketBuffer();
        in.wrap(bytes);
        assertEquals(7, in.readInt());
        assertEquals("room", in.readString());
        // The null list was written as a zero short, which is read back here between the string
        // and the blob.
        assertEquals(0, in.readShort());
        assertEquals(3, in.readBlob()[2]);
        assertEquals(5, in.readIntArray()[1]);
        assertTrue(in.readBoolean());
        // Nothing is left over, so every read consumed exactly the bytes its write produced.
        assertEquals(0, in.readRemaining().length);
    }
}
