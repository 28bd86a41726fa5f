package app.util;

/** AES-GCM key parameters: key size and output-prefix variant. */
public final class AesGcmParameters {
    public int keySizeBytes;
    public Variant variant;
}
