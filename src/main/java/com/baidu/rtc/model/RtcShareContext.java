/*
 * Keeps one root EGL context for the process. It is created lazily from a plain-config EglBase14
 * and the same context is returned to each caller until destroyRootEglContext releases it. Both
 * methods lock on the class, so creation and release never overlap.
 */
package com.baidu.rtc.model;

import android.opengl.EGLContext;

import androidx.annotation.Keep;

import com.quavito.EglBase;
import com.quavito.EglBase14;

@Keep
public class RtcShareContext {

    private static EglBase14 mRootEglBase14;
    private static EGLContext mRootEgl;

    public static EGLContext createRootEglContext() {
        synchronized (RtcShareContext.class) {
            if (mRootEgl == null) {
                mRootEglBase14 = EglBase.createEgl14(EglBase.CONFIG_PLAIN);
                Object context = EglBase.getRawContext(mRootEglBase14.getEglBaseContext());
                // If the raw context is not an android.opengl.EGLContext, null is returned.
                if (context instanceof EGLContext) {
                    mRootEgl = (EGLContext) context;
                }
                return mRootEgl;
            } else
                return mRootEgl;
        }
    }

    public static synchronized void destroyRootEglContext() {
        if (mRootEglBase14 == null) {
            return;
        }
        try {
            mRootEglBase14.release();
            mRootEglBase14 = null;
            mRootEgl = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
