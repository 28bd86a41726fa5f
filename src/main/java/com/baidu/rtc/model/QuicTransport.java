/*
 * Adapts a native QUIC transport to IRtcTransport. create parses the RTC URL into host, port and a
 * JSON object of its query parameters, then builds the native transport; connect opens it with a
 * fixed protocol name. The first send after each connect is rewritten to carry the query
 * parameters, and later sends pass through. Native messages and events are forwarded to the
 * callback, with failure codes given readable names.
 */
package com.baidu.rtc.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.rtc.ndk.NdkQTransport;
import com.baidu.rtc.service.transport.IRtcTransport;
import com.quavito.Logging;

import org.json.JSONObject;

public class QuicTransport implements IRtcTransport {

    private static final String LOG_TAG = "brtc_quic";
    private static final String PROTOCOL_NAME = "brtc-protocol";

    private NdkQTransport transport = null;
    private Callback callback = null;
    private Config config = null;
    private String host;
    private int port;
    private JSONObject urlInfo = null;
    private boolean initialSent = false;

    private NdkQTransport.NativeCallback nativeCallback = new NdkQTransport.NativeCallback() {
        @Override
        public void onMessage(String text) {
            Logging.d(LOG_TAG, "mNativeCallback, message:" + text);
            if (callback != null) {
                callback.onMessage(text);
            }
        }

        @Override
        public void onEvent(int event, int code, String message) {
            if (callback != null) {
                // For event 3, codes 1, 2 and 3 replace the native message with a fixed exception
                // name; any other code, or any other event, forwards the native message unchanged.
                if (event == 3) {
                    Logging.d(LOG_TAG, "failType, what:" + code + ",msg:" + message);
                    if (code == 1) {
                        callback.onEvent(event, code, "SocketTimeoutException");
                        return;
                    } else if (code == 3) {
                        callback.onEvent(event, code, "NetworkErrorException");
                        return;
                    } else if (code == 2) {
                        callback.onEvent(event, code, "DnsResolveException");
                        return;
                    }
                }
                callback.onEvent(event, code, message);
            }
        }
    };

    //解析 rtcUrl
    private JSONObject parseUrl(String remoteRtcUrl) {
        // An empty URL yields null. Otherwise every query parameter is copied as a string, so a
        // query of a=1&b=2 gives {"a":"1","b":"2"}; a URL without a port leaves port at -1, which
        // is only logged.
        JSONObject urlInfo = null;
        if (TextUtils.isEmpty(remoteRtcUrl)) {
            return urlInfo;
        }
        try {
            urlInfo = new JSONObject();
            Uri rtcUri = Uri.parse(remoteRtcUrl);
            for (String queryName : rtcUri.getQueryParameterNames()) {
                urlInfo.putOpt(queryName, rtcUri.getQueryParameter(queryName));
            }
            host = rtcUri.getHost();
            port = rtcUri.getPort();
            if (port < 0) {
                Logging.e(LOG_TAG, "quicTransport port invalid:" + port);
            }
            Logging.d(LOG_TAG, "urlParse:" + urlInfo.toString() + ", host:" + host + ", port:" + port);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlInfo;
    }

    @Override
    public int create(Callback callback, Config config) {
        this.callback = callback;
        this.config = config;
        // create must run before connect, send or destroy, since it sets host, port and transport.
        urlInfo = parseUrl(config.url);
        transport =
                new NdkQTransport(nativeCallback, config.tcpNoDelay, config.bufferSize);
        return 0;
    }

    @Override
    public int destroy() {
        transport.destroy();
        return 0;
    }

    @Override
    public int connect() {
        // Cleared for each connection, so every new connection sends its first message with
        // rtcUrlInfo again.
        initialSent = false;
        transport.connect(host, port, PROTOCOL_NAME);
        return 0;
    }

    @Override
    public int send(String message) {
        if (transport == null) {
            return -1;
        }
        // The first message must be a JSON object; if parsing fails, the error is printed,
        // initialSent stays false and the next send is treated as the first again. Either way 0 is
        // returned.
        if (!initialSent) {
            try {
                JSONObject initialRobj = new JSONObject(message);
                initialRobj.putOpt("rtcUrlInfo", urlInfo);//添加 initial.rtcUrlInfo
                transport.send(initialRobj.toString());
                initialSent = true;
                Logging.d(LOG_TAG, "send message:" + message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
        int status = transport.send(message);
        // A negative native status is reported through the callback as event 1 rather than through
        // the return value, which stays 0.
        if (status < 0) {
            Logging.w(LOG_TAG, "quic conn send error!");
            callback.onEvent(1, 0, "SocketException");
        }
        return 0;
    }

    @Override
    public void networkChanged(int newAvailable, int newState) {
        Log.e(LOG_TAG, "onNetworkStateChanged, newState " + newState);
        if (transport != null) {
            // Only newState reaches the native side; the callback then gets event 3 with code 0,
            // raised here directly, so onEvent's code mapping never applies to it.
            transport.networkChange(newState);

            if (null != callback) {
                //网络抖动回调
                callback.onEvent(3,
                        0, "SocketException");
            }
        }
    }
}
