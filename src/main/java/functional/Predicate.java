package functional;

/**
 * Decides whether an input satisfies a condition.
 */
public interface Predicate {
    /**
     * Returns true when the input satisfies the condition; implementations may cast it.
     */
    boolean apply(Object input);
}
