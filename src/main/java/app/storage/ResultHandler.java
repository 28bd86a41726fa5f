package app.storage;

import app.runtime.EventInternal;
import app.runtime.TransportContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The event store: events kept per transport context until they are uploaded. */
public final class ResultHandler {
    public final Map<TransportContext, List<EventInternal>> events = new LinkedHashMap<>();

    public synchronized void persist(TransportContext context, EventInternal event) {
        events.computeIfAbsent(context, c -> new ArrayList<>()).add(event);
    }
}
