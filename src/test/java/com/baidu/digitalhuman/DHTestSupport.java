package com.baidu.digitalhuman;

import android.view.View;
import com.baidu.digitalhuman.net.NetError;
import com.baidu.digitalhuman.net.OnDataLoaded;
import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry;
import com.baidu.rtc.nps.plugin.entry.IRtcVideoViewEntry;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the digital-human test classes share: the cloud's loopback port, a recording RTC room, interface stand-ins. */
public final class DHTestSupport {
    private DHTestSupport() {
    }

    /**
     * The port that the dh.cloud.host setting names, chosen free on first use: DHHttpRequest keeps the host it saw
     * first, so every test class serves the cloud there.
     */
    public static int cloudPort() throws IOException {
        String host = System.getProperty("dh.cloud.host");
        if (host == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                host = "http://127.0.0.1:" + free.getLocalPort();
            }
            System.setProperty("dh.cloud.host", host);
        }
        return URI.create(host).getPort();
    }

    public interface Answer {
        Object answer(String name, Object[] args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
                method.getDeclaringClass() == Object.class
                        ? (method.getName().equals("equals") ? (Object) (self == args[0])
                                : method.getName().equals("hashCode") ? (Object) 0 : type.getSimpleName())
                        : answer.answer(method.getName(), args));
    }

    /** An RTC room that records each call's name and arguments; its video view renders a plain View. */
    public static IRtcRoomEntry recordingRoom(List<String> calls, Map<String, Object[]> argsByName) {
        IRtcVideoViewEntry view = proxy(IRtcVideoViewEntry.class, (name, args) ->
                name.equals("getRenderView") ? new View(RuntimeEnvironment.getApplication()) : null);
        return proxy(IRtcRoomEntry.class, (name, args) -> {
            calls.add(name);
            argsByName.put(name, args);
            return name.equals("videoView") ? view : name.equals("logout") ? (Object) true : null;
        });
    }

    /** Runs request with a callback and the main looper until it answers: the data, the NetError, or null. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object call(Consumer<OnDataLoaded> request) {
        AtomicReference<Object> out = new AtomicReference<>();
        request.accept(new OnDataLoaded() {
            @Override public void onDataLoaded(Object data) { out.set(data); }
            @Override public void onError(NetError error) { out.set(error); }
        });
        for (int i = 0; i < 250 && out.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            if (out.get() == null) try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return out.get();
    }
}
