package functional;

/** Matches the one separator character a Splitter splits on. */
public final class SeparatorMatcher extends CharPredicate {
    public final char separator;

    public SeparatorMatcher(char separator) {
        this.separator = separator;
    }

    @Override
    public boolean matches(char c) {
        return c == separator;
    }
}
