package app.errors;

import java.security.GeneralSecurityException;

/** A key could not be turned into (or out of) its serialized form. */
public final class KeySerializationException extends GeneralSecurityException {
    public KeySerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
