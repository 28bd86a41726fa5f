/*
 * Holds the one DebugController2 shared by the whole process.
 */
package app.audiodebug;

public abstract class DebugHolder {
    public static final DebugController2 controller = new DebugController2();
}
