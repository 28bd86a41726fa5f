package app.store;

/** Holds one value for a factory or key builder: a Context, or a key's bytes. */
public final class KeyData {
    public final Object value;

    public KeyData(Object value) {
        this.value = value;
    }
}
