// Stand-in for the WebRTC engine's camera capturer (t.w_2 in the shrunk engine), whose session callbacks MediaDelegate
// carries: the session lock n, the current session p, the events handler b, the capturer observer k and the frame
// statistics w. There is no camera here; nothing opens a session.
package t;

import android.os.Handler;

import com.quavito.CapturerObserver;

public class w_2 {
    public interface Events {
        void onCameraClosed();

        void onCameraDisconnected();

        void onCameraError(String error);

        void onCameraOpening(String cameraName, boolean frontFacing);

        void onFirstFrameAvailable();
    }

    public interface Enumerator {
        /** Whether the named camera faces the user. */
        boolean c(String cameraName);
    }

    /** Frames counted (c) on the camera thread's handler (a). */
    public static final class Statistics {
        public Handler a;
        public int c;
    }

    public final Object n = new Object();
    public c_2 p;
    public Events b;
    public CapturerObserver k;
    public Enumerator a;
    public Statistics w;
    /** The camera being opened. */
    public String q;
    /** A camera error was reported. */
    public boolean d;
    /** The first frame was reported. */
    public boolean x;

    /** Throws unless called on the camera thread. */
    public void b() {
        if (Thread.currentThread() != w.a.getLooper().getThread()) {
            throw new IllegalStateException("Not on camera thread.");
        }
    }

    /** Stops capturing: the current session is stopped and dropped, and the observer told. */
    public void f() {
        synchronized (n) {
            if (p != null) {
                p.stop();
                p = null;
                k.onCapturerStopped();
            }
        }
    }
}
