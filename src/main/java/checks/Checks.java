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
}
