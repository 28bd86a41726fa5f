package app.store;

/** The secure-storage ciphers for stored values, with the SDK level each needs. */
public enum StorageCipherAlgorithm {
    AES_CBC_PKCS7Padding(1),
    AES_GCM_NoPadding(23);

    public final int minSdk;

    StorageCipherAlgorithm(int minSdk) {
        this.minSdk = minSdk;
    }
}
