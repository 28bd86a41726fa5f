package app.oaid;

/** Why an IdProvider has no id. */
public class IdFailure extends Exception {
    public IdFailure(String message) {
        super(message);
    }

    public IdFailure(Throwable cause) {
        super(cause);
    }
}
