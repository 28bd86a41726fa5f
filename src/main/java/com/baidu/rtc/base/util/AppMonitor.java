/*
 * Process-wide singleton that listens to activity lifecycle events and turns each activity pause
 * or resume into a PAUSED or RESUMED broadcast to registered callbacks. The first getInstance call
 * hooks it into the Application's lifecycle callbacks; register adds a callback and immediately
 * broadcasts the current foreground state. release unhooks it, clears the callbacks and drops the
 * singleton, so a later getInstance builds a fresh one.
 */
package com.baidu.rtc.base.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMonitor implements Application.ActivityLifecycleCallbacks {

    public static final int STATE_PAUSED = 0;
    public static final int STATE_RESUMED = 1;

    public interface Callback {
        void callback(int state);
    }

    /**
     * volatile so the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AppMonitor instance;
    private List<Callback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * ctx only matters on the first call, when it is used to register the lifecycle callbacks;
     * later calls ignore it.
     */
    public static AppMonitor getInstance(Context ctx) {
        if (instance == null) {
            synchronized (AppMonitor.class) {
                if (instance == null) {
                    instance = new AppMonitor(ctx);
                }
            }
        }
        return instance;
    }

    public AppMonitor register(Context ctx, Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        // The current state goes to every registered callback, not only the new one, so existing
        // listeners may receive a repeated state.
        this.notifyCallbacks(CommonUtils.isForeground(ctx) ? AppMonitor.STATE_RESUMED : AppMonitor.STATE_PAUSED);
        return this;
    }

    public AppMonitor unregister(Callback callback) {
        if (!callbacks.contains(callback)) {
            return this;
        }
        callbacks.remove(callback);
        return this;
    }

    public void notifyCallbacks(int state) {
        // Iterates a snapshot of the copy-on-write list, so a callback may register or unregister
        // during the broadcast without a ConcurrentModificationException.
        for (Callback callback : this.callbacks) {
            callback.callback(state);
        }
    }

    private AppMonitor(Context ctx) {
        registerLifecycle(ctx);
    }

    private void registerLifecycle(Context ctx) {
        // The application context must be an Application instance, otherwise this cast throws
        // ClassCastException.
        Application app = (Application) ctx.getApplicationContext();
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Moving from one activity to another yields PAUSED then RESUMED, so callbacks can see a
        // brief PAUSED while the app stays in front.
        this.notifyCallbacks(AppMonitor.STATE_PAUSED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.notifyCallbacks(AppMonitor.STATE_RESUMED);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    public boolean release(Context ctx) {
        boolean result = false;
        // A null ctx returns false and leaves the singleton and its callbacks in place.
        if (ctx != null) {
            Application app = (Application) ctx.getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(this);
            callbacks.clear();
            instance = null;
            result = true;
        }
        return result;
    }
}
