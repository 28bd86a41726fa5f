package app.util;

/** An AES-GCM-SIV key that passed its builder's checks. */
public final class AesGcmSivKey {
}
