// Stand-in for the Flutter url_launcher plugin's pigeon API (io.flutter.plugins.urllauncher.UrlLauncherApi):
// Companion.c() under its shrunk name gives the codec of its messages.
package io.flutter.plugins.urllauncher;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

public interface UrlLauncherApi {
    final class Companion {
        public static MessageCodec<Object> c() {
            return StandardMessageCodec.INSTANCE;
        }
    }
}
