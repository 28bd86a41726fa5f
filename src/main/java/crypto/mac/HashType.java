package crypto.mac;

/** Output-prefix variants of the AES-CMAC and HMAC keys. */
public enum HashType {
    CMAC_TINK,
    CMAC_CRUNCHY,
    CMAC_LEGACY,
    CMAC_NO_PREFIX,
    HMAC_TINK,
    HMAC_CRUNCHY,
    HMAC_LEGACY,
    HMAC_NO_PREFIX
}
