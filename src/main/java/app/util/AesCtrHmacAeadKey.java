package app.util;

/** An AES-CTR-HMAC AEAD key that passed its builder's checks. */
public final class AesCtrHmacAeadKey {
}
