// Stand-in for the speech SDK's native high-pass filter (com.baidu.speech.easr.HPFProcessJni). The
// tree only initialises it; nothing calls a filter step.
package com.baidu.speech.easr;

public class HPFProcessJni {
    public static volatile boolean initialized;

    public static int HPFInit() {
        initialized = true;
        return 0;
    }
}
