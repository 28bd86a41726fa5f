/*
 * Runs the action chosen by kind: 0 calls JpegVideoEncoder.noOpStatic, and any other value calls
 * AlarmManagerSchedulerBroadcastReceiver.a from the data transport runtime.
 */
package com.quavito;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class SchedulerRunnable implements Runnable {
    public final int kind;

    public SchedulerRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JpegVideoEncoder.noOpStatic();
                return;
            default:
                AlarmManagerSchedulerBroadcastReceiver.a();
                return;
        }
    }
}
