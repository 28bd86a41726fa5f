// Stand-in protocol: the media link between the engine stand-in (com.quavito.PeerConnection, whose top comment gives
// the wire format) and its server ends (RtcServer here, and the tests' peers). Frames are u8 type | u32 body length |
// body; this class writes them and builds the DATA and VIDEO bodies.
package standin.rtc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class MediaLink {
    public static final int HELLO = 1;
    public static final int DATA = 2;
    public static final int VIDEO = 3;
    public static final int BYE = 4;

    private MediaLink() {
    }

    /** Writes one frame; writers that share out across threads hold a lock around the call. */
    public static void writeFrame(DataOutputStream out, int type, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** u16 label length | label UTF-8 | u8 binary (0/1) | the message's remaining bytes. */
    public static byte[] dataBody(String label, boolean binary, ByteBuffer message) {
        byte[] name = label.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(3 + name.length + message.remaining()).putShort((short) name.length).put(name)
                .put((byte) (binary ? 1 : 0)).put(message).array();
    }

    /** u16 mid length | mid UTF-8 | u64 capture time ns | u32 width | u32 height | u32 SEI length | SEI. */
    public static byte[] videoBody(String mid, long captureNs, int width, int height, byte[] sei) {
        byte[] name = mid.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + name.length + 20 + sei.length).putShort((short) name.length).put(name)
                .putLong(captureNs).putInt(width).putInt(height).putInt(sei.length).put(sei).array();
    }
}
