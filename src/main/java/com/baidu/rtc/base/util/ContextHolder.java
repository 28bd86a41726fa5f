/*
 * Process-wide holder of the current Context, kept only through a weak reference so holding it
 * does not stop the Context from being garbage collected. The single instance is built lazily when
 * getInstance first touches the nested Holder class, relying on class initialization for thread
 * safety.
 */
package com.baidu.rtc.base.util;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextHolder {


    private WeakReference<Context> contextRef;

    public void setContext(Context context) {
        if (null != contextRef) {
            contextRef = null;
        }
        contextRef = new WeakReference<Context>(context);
    }

    public Context getContext() {
        // Null before any setContext call and once the referent has been collected.
        if (null != contextRef && null != contextRef.get()) {
            return contextRef.get();
        }
        return null;
    }

    public static class Holder {
        private static final ContextHolder INSTANCE = new ContextHolder();

        private Holder() {
        }

        public static ContextHolder getInstance() {
            return INSTANCE;
        }
    }

    public static ContextHolder getInstance() {
        return Holder.getInstance();
    }
}
