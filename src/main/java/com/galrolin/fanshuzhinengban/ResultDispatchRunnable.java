/*
 * Lets one Runnable type carry four deferred actions. The selector picks the static method, and
 * run casts the untyped value to the type that method needs. A value of the wrong type for its
 * selector therefore fails with ClassCastException only when run executes.
 */
package com.galrolin.fanshuzhinengban;

import android.media.session.MediaSession;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class ResultDispatchRunnable implements Runnable {
    public final int selector;
    public final Object value;

    public ResultDispatchRunnable(Object obj, int i) {
        this.selector = i;
        this.value = obj;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                OaidPlugin$1.deliverResult((MethodChannel.Result) this.value);
                break;
            case 1:
                MainActivity.releaseTestMediaSession((MediaSession) this.value);
                break;
            case 2:
                MainActivity.runLockScreenChannelFix((MainActivity) this.value);
                break;
            default:
                // Selector 3, or any unlisted value, expects the HashMap that
                // WeChatPayResultHolder.notifyPaymentResult builds and posts to the main looper.
                WeChatPayResultHolder.sendPaymentResult((HashMap) this.value);
                break;
        }
    }
}
