/*
 * Contract for a mode-selected byte array transformation that may throw security exceptions.
 */
package app.crypto;

import java.security.GeneralSecurityException;

public interface ByteTransform {
    byte[] transform(int mode, byte[] data) throws GeneralSecurityException;
}
