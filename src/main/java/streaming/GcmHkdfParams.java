package streaming;

import java.nio.ByteBuffer;

import javax.crypto.spec.GCMParameterSpec;

/**
 * Parameters of an AES-GCM streaming decryption: the HKDF algorithm and input key material from which each stream's
 * key is derived, and the AES key size.
 */
public final class GcmHkdfParams {
    public final String hkdfAlgorithm;
    public final byte[] ikm;
    public final int keySize;

    public GcmHkdfParams(String hkdfAlgorithm, byte[] ikm, int keySize) {
        this.hkdfAlgorithm = hkdfAlgorithm;
        this.ikm = ikm;
        this.keySize = keySize;
    }

    /** Header: its length byte, the per-stream salt (keySize bytes) and the 7-byte nonce prefix. */
    public int getHeaderLength() {
        return 1 + keySize + 7;
    }

    /** A segment's GCM parameters: a 128-bit tag and the nonce prefix, segment number and last-segment flag. */
    public static GCMParameterSpec segmentSpec(byte[] noncePrefix, int segmentNr, boolean last) {
        ByteBuffer nonce = ByteBuffer.allocate(12);
        nonce.put(noncePrefix);
        nonce.putInt(segmentNr);
        nonce.put((byte) (last ? 1 : 0));
        return new GCMParameterSpec(128, nonce.array());
    }
}
