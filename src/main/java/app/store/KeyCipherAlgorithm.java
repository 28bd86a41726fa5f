package app.store;

/** The secure-storage ciphers that wrap the AES key, with the SDK level each needs. */
public enum KeyCipherAlgorithm {
    RSA_ECB_PKCS1Padding(1),
    RSA_ECB_OAEPwithSHA_256andMGF1Padding(23);

    public final int minSdk;

    KeyCipherAlgorithm(int minSdk) {
        this.minSdk = minSdk;
    }
}
