/*
 * Adapts a native KCP transport to IRtcTransport. create stores the listener, parses the URL's
 * query into JSON plus host and port, builds the native transport, and starts a Timer that queues
 * a poll onto a TaskExecutor every 20 ms. connect, send, poll and destroy reach the native side
 * only through that executor, and the queued tasks recheck that the native transport still exists.
 * The first send after each connect adds the parsed query to the JSON message as rtcUrlInfo.
 * create must run before connect, send or destroy, since all three use the executor it sets up.
 */
package com.baidu.rtc.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.rtc.base.util.TaskExecutor;
import com.baidu.rtc.ndk.NdkKcpTransport;
import com.baidu.rtc.service.transport.IRtcTransport;
import com.quavito.Logging;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KcpTransport implements IRtcTransport {
    private static final String LOG_TAG = "brtc_kcp";

    private NdkKcpTransport ndkTransport = null;
    private Callback callback = null;
    private Config params = null;
    private JSONObject urlInfo = null;
    /**
     * Set by the first successful wrapping send after connect and cleared by connect. It decides
     * whether the next outgoing message gets rtcUrlInfo added.
     */
    private boolean messageSent = false;
    /**
     * parseUrl fills host and port during create, and the queued connect task reads them. port is
     * -1 when the URL names no port.
     */
    private String host;
    private int port;
    private TaskExecutor executor = null;
    /**
     * schedulePoll and destroy share the timer and the poll task. The queued poll checks timer for
     * null, which is how destroy stops polls that are already waiting.
     */
    private TimerTask pollTask = null;
    private Timer timer = null;
    private final static String SUB_PROTOCOL = "brtc-protocol";

    private NdkKcpTransport.NativeCallback nativeCallback = new NdkKcpTransport.NativeCallback() {
        @Override
        public void onEvent(int type, int what, String data) {
            // Events are dropped while no listener is set, so nothing is reported before create.
            if (callback != null) {
                // 3: connection failure reported by the native transport
                if (type == 3) {
                    Logging.d(LOG_TAG, "failType, what:" + what + ",msg:" + data);
                    // The transport is torn down before the listener is told, so when onEvent runs
                    // the poll timer is already cancelled and the executor has been shut down.
                    destroy();
                    // Native codes 1, 3 and 2 are replaced with the names of socket-timeout,
                    // network-error and DNS-resolve exceptions. Any other code passes the native
                    // text through unchanged.
                    if (what == 1) {
                        callback.onEvent(type, what, "SocketTimeoutException");
                    } else if (what == 3) {
                        callback.onEvent(type, what, "NetworkErrorException");
                    } else if (what == 2) {
                        callback.onEvent(type, what, "DnsResolveException");
                    } else
                        callback.onEvent(type, what, data);
                } else
                    callback.onEvent(type, what, data);
            }
        }

        @Override
        public void onMessage(String message) {
            Logging.d(LOG_TAG,
                    "mNativeCallback, message:" + message);
            if (callback != null) {
                callback.onMessage(message);
            }
        }
    };

    /**
     * Cancels any earlier task first, so at most one poll task is scheduled at a time. The same
     * duration, in milliseconds, is used as both the first delay and the period.
     */
    public void schedulePoll(int duration) {
        if (pollTask != null) {
            pollTask.cancel();
        }

        pollTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only queues the poll. The native call itself runs on the
                // executor, in the same queue as connect, send and destroy.
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked inside the task because destroy may run between queueing
                            // and execution.
                            if (ndkTransport != null && timer != null && !executor.isShutdown()) {
                                ndkTransport.poll();
                            }
                        }
                    });
                }
            }
        };
        // After destroy the timer is null, so a task built here is never scheduled.
        if (timer != null) {
            timer.schedule(pollTask, duration, duration);
            Logging.d(LOG_TAG, "kcptransport schedule task:" + duration);
        }
    }

    @Override
    public int create(Callback connCallback, Config connParams) {
        callback = connCallback;
        params = connParams;
        // urlInfo is null for an empty URL, and in that case send later adds no rtcUrlInfo key.
        urlInfo = parseUrl(connParams.url);
        ndkTransport = new NdkKcpTransport(nativeCallback, connParams.kcpConfig, connParams.kcpOptions,
                connParams.kcpParams, connParams.kcpExtras);

        // An existing executor is reused when create is called again.
        if (executor == null) {
            executor = new TaskExecutor();
        }
        timer = new Timer();
        // The first poll runs after 20 ms and then every 20 ms.
        schedulePoll(20);
        return 0;
    }

    private JSONObject parseUrl(String uri) {
        // An empty or null URL returns null and leaves host and port at their earlier values.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        JSONObject object = new JSONObject();
        try {
            Uri parsedUrl = Uri.parse(uri);
            // Each distinct query name is mapped to its first value. org.json putOpt leaves out
            // null values.
            for(String key : parsedUrl.getQueryParameterNames()) {
                object.putOpt(key, parsedUrl.getQueryParameter(key));
            }

            host = parsedUrl.getHost();
            // Uri.getPort returns -1 when no port is given. The value is logged as an error but
            // kept, and connect passes it on unchanged.
            port = parsedUrl.getPort();

            if (port < 0) {
                Logging.e(LOG_TAG, "quicTransport port invalid:" + port);
            }

            Logging.d(LOG_TAG, "urlParse:" + object.toString() +
                    ", host:" + host + ", port:" + port);
        } catch (Exception e) {
            // A parse failure is only printed, and the object built so far is returned, which may
            // be missing parameters.
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public int connect() {
        // Clearing the flag makes the first message after each connect carry rtcUrlInfo again.
        messageSent = false;
        if (!executor.isShutdown()) {
            // Returns 0 at once. The native connect runs later on the executor, and its outcome
            // arrives through the native callback.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (ndkTransport != null && !executor.isShutdown()) {
                        ndkTransport.connect(host, port, SUB_PROTOCOL);
                    }
                }
            });
        }
        return 0;
    }

    @Override
    public int send(final String message) {
        // -1 is returned only when there is no native transport. A parse failure or a shut-down
        // executor still returns 0.
        if (ndkTransport == null) {
            return -1;
        }

        // The first message must be a JSON object, and it gains an rtcUrlInfo key. For example,
        // with query a=1, a message {"type":"x"} is sent as {"type":"x","rtcUrlInfo":{"a":"1"}}.
        if (!messageSent) {
            try {
                final JSONObject payload = new JSONObject(message);
                payload.putOpt("rtcUrlInfo", urlInfo);
                // The flag is set only after parsing succeeds. If the text is not a JSON object,
                // the exception skips both this line and the send, so the message is dropped and
                // the next send tries the wrapping again.
                messageSent = true;
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                                         @Override
                                         public void run() {
                                             if (ndkTransport != null && !executor.isShutdown()) {
                                                 ndkTransport.send(payload.toString());
                                             }
                                         }
                                     }
                    );
                }
                Logging.d(LOG_TAG, "kcptransport send message:" + message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Messages after the first are sent unchanged.
            if (!executor.isShutdown()) {
                executor.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (ndkTransport != null && !executor.isShutdown()) {
                                             ndkTransport.send(message);
                                         }
                                     }
                                 }
                );
            }
        }
        return 0;
    }

    @Override
    public int destroy() {
        // Polling stops first so that no new poll is queued while the native transport is
        // destroyed.
        if (pollTask != null) {
            pollTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The native destroy is queued ahead of shutdown, so it comes after any connect or send
        // already waiting. Polls queued earlier skip the native call because timer is now null.
        if (!executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (ndkTransport != null) {
                        ndkTransport.destroy();
                    }
                }
            });
        }
        try {
            // Waits up to 100 ms for the executor and logs the result of that wait. destroy
            // returns 0 in either case.
            executor.shutdown();
            Logging.d(LOG_TAG, "release, executor shutdown:" + executor.awaitTermination(
                    100L,
                    TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void networkChanged(int oldType, int newType) {
        Log.e(LOG_TAG, "onNetworkStateChanged, newState " + newType);
        if (ndkTransport != null) {
            // The listener gets a type 3 event with the text SocketException. Unlike the native
            // failure path, this does not call destroy.
            ndkTransport.networkChange(newType);
            if (callback != null) {
                callback.onEvent(3, 0L, "SocketException");
            }
        }
    }
}
