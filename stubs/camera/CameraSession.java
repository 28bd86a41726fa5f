// Stand-in for the Flutter camera plugin's session: its messages to Dart go over the camera's method channel.
package camera;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class CameraSession {
    private final MethodChannel channel;

    public CameraSession(MethodChannel channel) {
        this.channel = channel;
    }

    /** Reports a camera error to Dart. */
    public static void handleMessage(CameraSession session, String message) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("description", message);
        session.channel.invokeMethod("error", args);
    }
}
