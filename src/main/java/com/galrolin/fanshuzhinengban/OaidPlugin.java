package com.galrolin.fanshuzhinengban;

/** Device ad id (OAID) for Flutter; the last id read is answered through OaidPlugin$1. */
public final class OaidPlugin {
    static volatile String oaid = "";

    private OaidPlugin() {
    }
}
