package app.siv;

/** AES-SIV key parameters: key size and output-prefix variant. */
public final class AesSivParameters {
    public int keySizeBytes;
    public SivVariant variant;
}
