package futures;

import java.util.concurrent.Future;

/** A future whose outcome is handed to a ResultCallback (DispatchTask kind 0). */
public interface ListenableResult<V> extends Future<V> {
}
