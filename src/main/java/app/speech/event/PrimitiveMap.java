package app.speech.event;

import java.util.HashMap;

/** The registered primitive wrappers, by the primitive class they produce. */
public final class PrimitiveMap {
    public final HashMap wrappers = new HashMap();
}
