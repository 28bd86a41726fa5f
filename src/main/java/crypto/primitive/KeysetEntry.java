/*
 * Holds one primitive of a primitive set with the output prefix it is filed under, that prefix's
 * type and the parsed key.
 */
package crypto.primitive;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.proto.OutputPrefixType;

/** One primitive of a primitive set, filed under identifier (its output prefix). */
public final class KeysetEntry {
    public final Object primitive;
    /**
     * Entries with equal prefix bytes share one list in WpErrorEvent.entries.
     */
    public final byte[] identifier;
    public final OutputPrefixType outputPrefixType;
    public final Key outputPrefix;

    public KeysetEntry(Object primitive, byte[] identifier, OutputPrefixType outputPrefixType, Key outputPrefix) {
        this.primitive = primitive;
        this.identifier = identifier;
        this.outputPrefixType = outputPrefixType;
        this.outputPrefix = outputPrefix;
    }
}
