// Stand-in for the WebRTC engine's EglBase. There is no EGL in this runtime: a context is a plain
// token shared between the objects made with it, a surface is only remembered, and swapping
// buffers draws nothing.
package com.quavito;

public class EglBase {
    public static final int[] CONFIG_PLAIN = {0};
    public static final int[] CONFIG_RECORDABLE = {1};

    public static class Context {
        final Object token = new Object();
    }

    private final Context context;
    private Object surface;
    private volatile boolean current;

    EglBase(Context sharedContext) {
        this.context = sharedContext != null ? sharedContext : newContext();
    }

    Context newContext() {
        return new Context();
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase(sharedContext);
    }

    public static EglBase14 createEgl14(int[] configAttributes) {
        return new EglBase14(null);
    }

    public static EglBase14 createEgl14(EglBase14.Context sharedContext, int[] configAttributes) {
        return new EglBase14(sharedContext);
    }

    /** The raw context behind a Context: here the plain token (never an android.opengl.EGLContext). */
    public static Object getRawContext(Context context) {
        return context.token;
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createSurface(Object surface) {
        this.surface = surface;
    }

    public void makeCurrent() {
        current = true;
    }

    public void swapBuffers() {
    }

    public void swapBuffers(long presentationTimeStampNs) {
    }

    public void release() {
        surface = null;
        current = false;
    }
}
