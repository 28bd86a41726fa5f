/*
 * inputPrimitive reads the current map once, finds the wrapper registered under the class it
 * produces and asks that wrapper for the class it consumes; INSTANCE is the process-wide registry.
 */
package app.speech.event;

import crypto.primitive.PrimitiveWrapper;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicReference;

/** The process-wide primitive wrappers (current), and the input primitive each wrapper takes. */
public final class PrimitiveRegistry {
    public static final PrimitiveRegistry INSTANCE = new PrimitiveRegistry();
    public final AtomicReference<PrimitiveMap> current = new AtomicReference<>(new PrimitiveMap());

    public Class inputPrimitive(Class wrappedPrimitive) throws GeneralSecurityException {
        PrimitiveWrapper wrapper = (PrimitiveWrapper) current.get().wrappers.get(wrappedPrimitive);
        // An unregistered class fails with a checked GeneralSecurityException instead of returning
        // null.
        if (wrapper == null) {
            throw new GeneralSecurityException("No input primitive class for " + wrappedPrimitive + " available");
        }
        return wrapper.getInputPrimitiveClass();
    }
}
