package app.util;

/** An AES-EAX key that passed its builder's checks. */
public final class AesEaxKey {
}
