package rtc.transport;

import com.baidu.rtc.service.transport.IRtcTransport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * 带超时的DNS解析
 */
public final class LookupDns implements Dns {
    public final IRtcTransport.Config config;

    public LookupDns(IRtcTransport.Config config) {
        this.config = config;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            // 在独立线程中解析, 超时或失败时抛出UnknownHostException
            FutureTask future = new FutureTask<>(() -> Dns.SYSTEM.lookup(hostname));
            new Thread(future).start();
            // Waits at most config.connectTimeoutMs milliseconds, the same value used as the connect timeout;
            // the thread is not stopped after a timeout.
            return (List<InetAddress>) future.get(this.config.connectTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            UnknownHostException failure = new UnknownHostException(hostname);
            failure.initCause(e);
            throw failure;
        }
    }
}
