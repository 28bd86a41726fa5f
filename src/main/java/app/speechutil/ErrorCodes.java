/*
 * Maps the SDK's numeric error codes to fixed English messages in a static table filled once at
 * class load. Codes that are not in the table fall back to a generic text.
 */
package app.speechutil;

import java.util.HashMap;

/**
 * Messages for the SDK's error codes.
 */
public abstract class ErrorCodes {
    private static final HashMap<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(2100, "Network is not available");
        MESSAGES.put(2101, "No INTERNET permission");
        MESSAGES.put(3001, "Microphone open failed");
        MESSAGES.put(3100, "VAD model file is missing");
        MESSAGES.put(3101, "No speech detected");
        MESSAGES.put(7001, "No recognition result match");
        MESSAGES.put(8001, "Engine is busy: recognition already started");
        MESSAGES.put(9001, "No RECORD_AUDIO permission");
        MESSAGES.put(10044, "AEC init failed");
        MESSAGES.put(100013, "Recognition cancelled");
    }

    /**
     * The message for code, or "Unknown error <code>".
     */
    public static String getErrorMessage(int code) {
        // The int is boxed to an Integer key, so 2100 gives "Network is not available", while 1234
        // gives "Unknown error 1234".
        String message = MESSAGES.get(code);
        return message != null ? message : "Unknown error " + code;
    }
}
