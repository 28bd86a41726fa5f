package app.util;

/** An AES-GCM key that passed its builder's checks. */
public final class AesGcmKey {
}
