/*
 * Dispatches on kind: 0 passes target as a TaskHandler, with arg, to handleTask, and any other
 * kind passes it to SurfaceTextureHelper.f. If target's type does not match, the cast throws
 * ClassCastException.
 */
package com.quavito;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    public TaskRunnable(Object target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TaskHandler.handleTask((TaskHandler) this.target, this.arg);
                return;
            default:
                SurfaceTextureHelper.f((SurfaceTextureHelper) this.target, this.arg);
                return;
        }
    }
}
