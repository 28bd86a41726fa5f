/*
 * Immutable record of a key's status, numeric id, and type and prefix strings, with value equality
 * over all four fields and a readable toString.
 */
package app.keyinfo;

import com.google.crypto.tink.KeyStatus;

import java.util.Objects;

public final class KeyInfo {
    public final KeyStatus status;
    public final int keyId;
    public final String keyType;
    public final String keyPrefix;

    public KeyInfo(KeyStatus status, int keyId, String keyType, String keyPrefix) {
        this.status = status;
        this.keyId = keyId;
        this.keyType = keyType;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public final boolean equals(Object o) {
        // The class is final, so instanceof works as an exact type check and also rejects null.
        if (!(o instanceof KeyInfo)) {
            return false;
        }
        KeyInfo that = (KeyInfo) o;
        // Status is compared by reference, and keyType and keyPrefix must be non-null on this
        // instance for the string comparisons.
        if (this.status != that.status || this.keyId != that.keyId || !this.keyType.equals(that.keyType) ||
                !this.keyPrefix.equals(that.keyPrefix)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.status, this.keyId, this.keyType, this.keyPrefix);
    }

    @Override
    public final String toString() {
        return "(status=" + this.status + ", keyId=" + this.keyId + ", keyType='" + this.keyType + "', keyPrefix='" + this.keyPrefix + "')";
    }
}
