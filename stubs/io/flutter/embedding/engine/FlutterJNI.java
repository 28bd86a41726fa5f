// Stand-in for the Flutter engine's FlutterJNI: only its log line for the native-library loader.
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    private FlutterJNI() {
    }

    /** Logs a message of the native-library loader. */
    public static void a(String message) {
        Log.v("FlutterJNI", message);
    }
}
