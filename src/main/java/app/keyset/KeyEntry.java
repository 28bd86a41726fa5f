package app.keyset;

import com.google.crypto.tink.Key;

/** One key of a keyset handle, parsed from its serialization. */
public final class KeyEntry {
    public final Key key;

    public KeyEntry(Key key) {
        this.key = key;
    }
}
