package app.mac;

import com.google.crypto.tink.util.Bytes;

import crypto.mac.HmacParams;

/** An HMAC key: its parameters and the prefix its tags start with. */
public final class HmacKey {
    public final HmacParams parameters;
    public final Bytes outputPrefix;

    public HmacKey(HmacParams parameters, Bytes outputPrefix) {
        this.parameters = parameters;
        this.outputPrefix = outputPrefix;
    }
}
