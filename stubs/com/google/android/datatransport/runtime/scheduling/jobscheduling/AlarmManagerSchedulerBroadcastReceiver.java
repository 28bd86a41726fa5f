// Stand-in for Firebase datatransport's AlarmManagerSchedulerBroadcastReceiver (Google Maven
// only). a() is its empty completion callback (a lambda the shrinker merged into
// com.quavito.SchedulerRunnable): running it does nothing, as in the library.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class AlarmManagerSchedulerBroadcastReceiver {
    public static void a() {
    }
}
