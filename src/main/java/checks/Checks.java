package checks;

/** Argument checks. */
public final class Checks {
    private Checks() {
    }

    /** A position may be 0..size inclusive (between elements). */
    public static int checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index (" + index + ") must be in 0.." + size);
        }
        return index;
    }

    /** A count that may not be negative: throws IllegalArgumentException naming it. */
    public static long checkNonNegative(String role, long x) {
        if (x < 0) {
            throw new IllegalArgumentException(role + " (" + x + ") must be >= 0");
        }
        return x;
    }
}
