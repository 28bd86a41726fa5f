package rtc.transport;

import com.android.billingclient.api.E_2;
import com.baidu.rtc.service.transport.IRtcTransport;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * 带超时的DNS解析
 */
public final class LookupDns implements Dns {
    public final IRtcTransport.ke config;

    public LookupDns(IRtcTransport.ke config) {
        this.config = config;
    }

    @Override
    public List<InetAddress> lookup(String hostname) {
        try {
            // 在独立线程中解析, 超时或失败时返回null
            FutureTask future = new FutureTask<>(new E_2(hostname, 1));
            new Thread(future).start();
            // Waits at most config.ke milliseconds, the same value used as the connect timeout;
            // the thread is not stopped after a timeout.
            return (List<InetAddress>) future.get(this.config.ke, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
