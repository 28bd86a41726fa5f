package app.oaid;

/** Receives an IdProvider's answer (also named app.common.IdCallback, support.IdCallback, m0.b_2). */
public interface IdCallback {
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception error);
}
