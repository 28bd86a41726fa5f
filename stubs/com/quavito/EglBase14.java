// Stand-in for the WebRTC engine's EglBase14 (see EglBase: no EGL in this runtime).
package com.quavito;

public class EglBase14 extends EglBase {
    public static class Context extends EglBase.Context {
    }

    EglBase14(Context sharedContext) {
        super(sharedContext);
    }

    @Override
    Context newContext() {
        return new Context();
    }

    @Override
    public Context getEglBaseContext() {
        return (Context) super.getEglBaseContext();
    }
}
