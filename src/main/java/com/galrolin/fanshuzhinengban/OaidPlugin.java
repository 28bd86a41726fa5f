package com.galrolin.fanshuzhinengban;

import device.IdProvider;
import io.flutter.plugin.common.MethodChannel;

/** Device ad id (OAID) for Flutter; the last id read is answered through OaidPlugin$1. */
public final class OaidPlugin {
    static volatile String oaid = "";

    private OaidPlugin() {
    }

    /** Asks the ROM's id provider (app.util2.SpeechUtils.detectRomHelper) for the id. */
    public static void getOaid(IdProvider provider, MethodChannel.Result result) {
        provider.requestOaid(new OaidPlugin$1(result));
    }
}
