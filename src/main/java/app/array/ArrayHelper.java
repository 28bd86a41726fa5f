package app.array;

public abstract class ArrayHelper {
    /**
     * Dump types count from 1 (1 mic in, 2 and 3 playback reference at its own rate, 4 and 5 the
     * frames fed to the canceller, 8 and 9 its outputs); DebugDumpTask's cases count from 0.
     */
    public static int mapDumpType(int dumpType) {
        return dumpType - 1;
    }
}
