/*
 * Defers cancelling one of two notifications: run uses the stored NotificationManager to cancel
 * the test notification for selector 0, and the forced lock-screen notification for any other
 * value.
 */
package com.galrolin.fanshuzhinengban;

import android.app.NotificationManager;

public final class NotificationRunnable implements Runnable {
    public final int selector;
    public final NotificationManager manager;

    public NotificationRunnable(NotificationManager notificationManager, int i) {
        this.selector = i;
        this.manager = notificationManager;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                MainActivity.cancelTestNotification(this.manager);
                break;
            default:
                MainActivity.cancelForcedLockScreenNotification(this.manager);
                break;
        }
    }
}
