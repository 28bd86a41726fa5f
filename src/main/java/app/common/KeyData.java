package app.common;

import app.logging.Logger;

/** Kind 5: the agent's shared log, handing each message to the Logger in delegate. */
public final class KeyData {
    public final int kind;
    public Logger delegate;

    public KeyData(int kind) {
        this.kind = kind;
    }

    public void error(String message) {
        delegate.error(message);
    }
}
