package app.enums;

public abstract class ArrayHelper {
    /**
     * The values of an enum kept as ints (ordinal + 1): 1 to count, e.g. the five QuicProtocol
     * values that CommonUtils.protocolName(int) names.
     */
    public static int[] getIntArray(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
