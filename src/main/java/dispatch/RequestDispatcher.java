package dispatch;

/** Finds the transport backend for a backend name. */
public interface RequestDispatcher {
}
