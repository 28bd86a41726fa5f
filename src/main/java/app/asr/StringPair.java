package app.asr;

/**
 * Mutable holder without equals or hashCode, so pairs compare by identity. Either field may be
 * null.
 */
public final class StringPair {
    public String key;
    public String value;

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }
}
