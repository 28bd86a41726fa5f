// Stand-in for the Flutter image_picker plugin's pigeon API (io.flutter.plugins.imagepicker.ImagePickerApi):
// Companion.h() under its shrunk name gives the codec of its messages.
package io.flutter.plugins.imagepicker;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

public interface ImagePickerApi {
    final class Companion {
        public static MessageCodec<Object> h() {
            return StandardMessageCodec.INSTANCE;
        }
    }
}
