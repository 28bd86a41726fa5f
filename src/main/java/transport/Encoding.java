package transport;

/** The name of the format an event payload is encoded in (e.g. "proto"). */
public final class Encoding {
    public final String name;

    public Encoding(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }
}
