// Stand-in for the Flutter shared_preferences plugin's pigeon API
// (io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi): Companion.h() under its shrunk name gives the
// codec of its messages.
package io.flutter.plugins.sharedpreferences;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

public interface SharedPreferencesAsyncApi {
    final class Companion {
        public static MessageCodec<Object> h() {
            return StandardMessageCodec.INSTANCE;
        }
    }
}
