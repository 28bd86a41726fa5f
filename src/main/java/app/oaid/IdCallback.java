package app.oaid;

/** Receives an IdProvider's answer. */
public interface IdCallback {
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception error);
}
