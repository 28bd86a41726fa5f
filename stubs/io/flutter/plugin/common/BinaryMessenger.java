// Stand-in for the Flutter engine's BinaryMessenger. No Dart runs here, so it is in-process: it keeps
// each channel's handler by name, lets the Dart-side driver (the README console, tests) call a method
// on a channel or listen to an event channel, and records every call Android makes toward Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BinaryMessenger {
    /** One call or event that Android sent toward Dart. */
    public static final class Outgoing {
        public final String channel;
        public final String method;
        public final Object arguments;

        Outgoing(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** What a handler answered: success, error or not implemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;

        @Override
        public synchronized void success(Object result) {
            value = result;
            done = true;
            notifyAll();
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            value = details;
            done = true;
            notifyAll();
        }

        @Override
        public synchronized void notImplemented() {
            notImplemented = true;
            done = true;
            notifyAll();
        }

        @Override
        public String toString() {
            if (!done) return "(no answer yet)";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    public final List<Outgoing> sent = new CopyOnWriteArrayList<>();
    public final List<Consumer<Outgoing>> listeners = new CopyOnWriteArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    void send(String channel, String method, Object arguments) {
        Outgoing call = new Outgoing(channel, method, arguments);
        sent.add(call);
        for (Consumer<Outgoing> listener : listeners) listener.accept(call);
    }

    public List<String> channels() {
        List<String> names = new ArrayList<>(methodHandlers.keySet());
        names.addAll(streamHandlers.keySet());
        return names;
    }

    public boolean hasMethodHandler(String channel) {
        return methodHandlers.containsKey(channel);
    }

    /** The Dart side calls a method; the reply fills when the handler answers. */
    public Reply callMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The Dart side listens to an event channel; each event is recorded as method "event". */
    public boolean listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                send(channel, "event", event);
            }

            @Override
            public void error(String code, String message, Object details) {
                send(channel, "error", code + ": " + message);
            }

            @Override
            public void endOfStream() {
                send(channel, "endOfStream", null);
            }
        });
        return true;
    }

    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onCancel(arguments);
        return true;
    }
}
