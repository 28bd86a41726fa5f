/*
 * Adapts char matching to the Object-based Predicate interface; NONE rejects every character.
 */
package functional;

/**
 * Predicate over characters.
 */
public abstract class CharPredicate implements Predicate {
    /** Matches no character. */
    public static final CharPredicate NONE = new CharPredicate() {
        @Override
        public boolean matches(char c) {
            return false;
        }
    };

    @Override
    public final boolean apply(Object character) {
        // Unboxes the input, so a non-Character argument throws ClassCastException and null throws
        // NullPointerException.
        return matches((Character) character);
    }

    public abstract boolean matches(char c);
}
