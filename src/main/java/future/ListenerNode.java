package future;

/** A listener on a pending future's list. */
public final class ListenerNode {
}
