package app.oaid;

/** Why an IdProvider has no id (also named app.common.IdFailure, support.IdFailure, m0.d_2). */
public class IdFailure extends Exception {
    public IdFailure(String message) {
        super(message);
    }

    public IdFailure(Throwable cause) {
        super(cause);
    }
}
