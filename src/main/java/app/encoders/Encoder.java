package app.encoders;

import app.encoding.ProtoEncoderContext;

import java.io.IOException;

/** Writes one value through an encoder context. */
public interface Encoder {
    void encode(Object value, ProtoEncoderContext context) throws IOException;
}
