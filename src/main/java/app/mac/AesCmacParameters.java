package app.mac;

import crypto.mac.HashType;

/** AES-CMAC key parameters: key size, tag size and output-prefix variant. */
public final class AesCmacParameters {
    public final int keySizeBytes;
    public final int tagSizeBytes;
    public final HashType variant;

    public AesCmacParameters(int keySizeBytes, int tagSizeBytes, HashType variant) {
        this.keySizeBytes = keySizeBytes;
        this.tagSizeBytes = tagSizeBytes;
        this.variant = variant;
    }
}
