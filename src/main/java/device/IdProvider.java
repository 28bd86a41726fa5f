package device;

import app.oaid.IdCallback;

/**
 * A source of the device ad id (OAID); app.util2.SpeechUtils.detectRomHelper picks one per ROM.
 */
public interface IdProvider {
    boolean isSupported();

    /** Answers once through the callback, with the id or the reason there is none. */
    void requestOaid(IdCallback callback);
}
