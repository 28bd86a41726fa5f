// Stand-in for the Flutter engine's PlatformViewsController: keeps the registered view factories so the
// Dart-side driver can create a platform view by type, as the engine does when Dart builds one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformViewsController {
    public interface PlatformViewRegistry {
        boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
    }

    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();
    private final Map<Integer, PlatformView> views = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private final PlatformViewRegistry registry = (type, factory) -> factories.putIfAbsent(type, factory) == null;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public boolean hasFactory(String viewType) {
        return factories.containsKey(viewType);
    }

    /** Creates a view of a registered type; returns its id, or -1 when the type is unknown. */
    public int createView(Context context, String viewType, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) return -1;
        int id = nextId.getAndIncrement();
        views.put(id, factory.create(context, id, args));
        return id;
    }

    public PlatformView getView(int id) {
        return views.get(id);
    }

    public boolean disposeView(int id) {
        PlatformView view = views.remove(id);
        if (view == null) return false;
        view.dispose();
        return true;
    }
}
