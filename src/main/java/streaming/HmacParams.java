package streaming;

import java.nio.ByteBuffer;

/**
 * Parameters of an AES-CTR + HMAC streaming decryption: the HKDF algorithm (salt) and input key material (info)
 * from which each stream's keys are derived, the AES key size, the MAC algorithm and the tag size.
 */
public final class HmacParams {
    private static final int NONCE_PREFIX_SIZE = 7;

    public final String salt;
    public final byte[] info;
    public final int keySize;
    public final String macAlgorithm;
    public final int tagSize;

    public HmacParams(String salt, byte[] info, int keySize, String macAlgorithm, int tagSize) {
        this.salt = salt;
        this.info = info;
        this.keySize = keySize;
        this.macAlgorithm = macAlgorithm;
        this.tagSize = tagSize;
    }

    /** Header: its length byte, the per-stream salt (keySize bytes) and the nonce prefix. */
    public int getHeaderLength() {
        return 1 + keySize + NONCE_PREFIX_SIZE;
    }

    /** The 16-byte nonce of a segment: the prefix, the segment number, a last-segment flag and a zero counter. */
    public static byte[] deriveNonce(HmacParams params, byte[] noncePrefix, int segmentNr, boolean last) {
        ByteBuffer nonce = ByteBuffer.allocate(16);
        nonce.put(noncePrefix);
        nonce.putInt(segmentNr);
        nonce.put((byte) (last ? 1 : 0));
        nonce.putInt(0);
        return nonce.array();
    }
}
