package app.siv;

/** Output-prefix variants of an AES-SIV key. */
public enum SivVariant {
    TINK,
    CRUNCHY,
    NO_PREFIX
}
