package com.galrolin.fanshuzhinengban;

import io.flutter.plugin.common.MethodChannel;

/** Answers a pending OAID request on the main thread (ResultDispatchRunnable selector 0). */
public final class OaidPlugin$1 {
    private OaidPlugin$1() {
    }

    public static void deliverResult(MethodChannel.Result result) {
        result.success(OaidPlugin.oaid);
    }
}
