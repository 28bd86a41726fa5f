package enums;

/** Enums the shrinker turned into ints hold ordinal + 1. */
public final class EnumUtils {
    private EnumUtils() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
