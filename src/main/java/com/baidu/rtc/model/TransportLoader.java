/*
 * Registers the transport builders with RtcRegistry under numeric keys and then loads the native
 * library; init is the entry point. loadFrameSrClass separately resolves a class by name into
 * ChunkConfig.frameSrClass.
 */
package com.baidu.rtc.model;

import android.util.Log;

import com.baidu.rtc.ndk.NdkLoader;
import com.baidu.rtc.service.transport.IRtcTransport;

import config.ChunkConfig;
import registry.RtcRegistry;
import rtc.transport.RtmTransport;

public class TransportLoader {

    private static final String SR_IMPL_CLASS_NAME = "com.baidu.rtc.cloud.bridge.sr.RtcVideoFrameSRImpl";

    public static void init() {
        TransportLoader.registerTransports();
        NdkLoader.loadLibrary();
    }

    /**
     * Keys 1, 2 and 0 select QUIC, KCP and RTM; each builder returns a new transport on every
     * build call.
     */
    private static void registerTransports() {
        //quic
        RtcRegistry.registerTransport(1, new IRtcTransport.Builder() {
            @Override
            public IRtcTransport build() {
                return new QuicTransport();
            }
        });
        Log.i("brtc_model", "RtcQUICTransport static load!");

        //kcp
        RtcRegistry.registerTransport(2, new IRtcTransport.Builder() {
            @Override
            public IRtcTransport build() {
                return new KcpTransport();
            }
        });
        Log.i("brtc_model", "RtcKcpTransport static load!");

        //rtm
        RtcRegistry.registerTransport(0, new IRtcTransport.Builder() {
            @Override
            public IRtcTransport build() {
                return new RtmTransport();
            }
        });
        Log.i("brtc_model", "OkHttpTransportImpl static load!");
    }

    public static void loadFrameSrClass(){
        // Any failure to load is ignored, leaving ChunkConfig.frameSrClass as it was.
        try {
            ChunkConfig.frameSrClass = RtcRegistry.loadClass(SR_IMPL_CLASS_NAME);
        } catch (Exception ignore) { }
    }
}
