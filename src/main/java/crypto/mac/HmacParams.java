package crypto.mac;

/** HMAC key parameters: key size and output-prefix variant. */
public final class HmacParams {
    public int keySizeBytes;
    public HashType variant;
}
