package app.util;

/** AES-EAX key parameters: key size and output-prefix variant. */
public final class AesEaxParameters {
    public int keySizeBytes;
    public Variant variant;
}
