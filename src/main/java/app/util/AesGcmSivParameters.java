package app.util;

/** AES-GCM-SIV key parameters: key size and output-prefix variant. */
public final class AesGcmSivParameters {
    public int keySizeBytes;
    public Variant variant;
}
