// Stand-in for the WebRTC engine class whose posted int task TaskRunnable (kind 0) runs:
// handleTask(handler, arg) runs that handler's task with arg.
package com.quavito;

public abstract class TaskHandler {
    protected abstract void handleTask(int arg);

    public static void handleTask(TaskHandler handler, int arg) {
        handler.handleTask(arg);
    }
}
