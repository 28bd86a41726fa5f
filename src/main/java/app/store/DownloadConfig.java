package app.store;

import java.security.Key;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * kind 1: one link of a toString helper's value list (value, next). Otherwise the RSA key pair, kept
 * in the Android key store under the alias in value, that wraps the secure-storage AES key.
 */
public final class DownloadConfig {
    public final int kind;
    public Object value;
    public Object next;

    public DownloadConfig(int kind) {
        this.kind = kind;
    }

    public Key unwrapKey(byte[] wrappedKey) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key privateKey = keyStore.getKey((String) value, null);
        if (privateKey == null) {
            throw new Exception("No key found under alias: " + value);
        }
        Cipher cipher = getWrapCipher();
        cipher.init(Cipher.UNWRAP_MODE, privateKey, getParameterSpec());
        return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }

    public Cipher getWrapCipher() throws Exception {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return null;
    }
}
