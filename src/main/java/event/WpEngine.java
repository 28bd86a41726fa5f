package event;

import android.content.Context;

/**
 * The wake-up ("wp") engine. The speech core here has no wake-up part, so it cannot be made; WpErrorEvent then answers
 * each command with wp.error and wp.exit carrying this failure.
 */
public final class WpEngine {
    public WpEngine(Context context) throws Exception {
        throw new Exception("WakeUp core support is not linked in package");
    }
}
