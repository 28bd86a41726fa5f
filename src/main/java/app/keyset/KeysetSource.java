package app.keyset;

import java.io.InputStream;

/** Reads a serialized keyset from a stream. */
public final class KeysetSource {
    public final InputStream stream;

    public KeysetSource(InputStream stream) {
        this.stream = stream;
    }
}
