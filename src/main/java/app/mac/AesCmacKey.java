package app.mac;

import com.google.crypto.tink.util.Bytes;

/** An AES-CMAC key: its parameters and the prefix its tags start with. */
public final class AesCmacKey {
    public final AesCmacParameters parameters;
    public final Bytes outputPrefix;

    public AesCmacKey(AesCmacParameters parameters, Bytes outputPrefix) {
        this.parameters = parameters;
        this.outputPrefix = outputPrefix;
    }
}
