package dcs;

import speech.asr.EventListener;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The DCS event manager's side of EventForwarder: the subscriber's listener gets each event, and
 * each dcs.finish puts a 1 in events for whoever waits on the request.
 */
public final class EventDispatcher {
    public static final class Subscriber {
        public EventListener listener;
    }

    public Subscriber subscriber;
    public final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
}
