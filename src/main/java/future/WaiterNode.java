package future;

/** A thread waiting on a pending future. */
public final class WaiterNode {
}
