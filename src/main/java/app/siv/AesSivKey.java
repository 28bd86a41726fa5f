package app.siv;

/** An AES-SIV key that passed its builder's checks. */
public final class AesSivKey {
}
