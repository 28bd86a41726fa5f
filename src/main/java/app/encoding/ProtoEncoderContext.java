package app.encoding;

import app.valueencoder.FallbackEncoder;

import java.io.OutputStream;
import java.util.Map;

/** Where encoders write: the output stream and the encoders to use for nested values. */
public final class ProtoEncoderContext {
    public final OutputStream output;
    public final Map objectEncoders;
    public final Map valueEncoders;
    public final FallbackEncoder fallbackEncoder;

    public ProtoEncoderContext(OutputStream output, Map objectEncoders, Map valueEncoders, FallbackEncoder fallbackEncoder) {
        this.output = output;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }
}
