package crypto.primitive;

import app.ota.OtaManager;

import java.security.GeneralSecurityException;

/** Turns a primitive set (an OtaManager of kind 5) into one primitive of getPrimitiveClass(). */
public interface PrimitiveWrapper {
    Class getPrimitiveClass();

    Object createPrimitive(OtaManager primitiveSet) throws GeneralSecurityException;

    Class getInputPrimitiveClass();
}
