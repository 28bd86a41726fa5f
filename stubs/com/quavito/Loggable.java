// Stand-in for the WebRTC engine's log sink interface.
package com.quavito;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
