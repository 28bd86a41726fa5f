/*
 * Holds the one shared DumpWriter that echo-cancelled frames pass through.
 */
package dump;

public abstract class DumpHub {
    public static final DumpWriter writer = new DumpWriter();
}
