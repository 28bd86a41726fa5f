// Stand-in for the Flutter file_picker plugin's pending pick: what was asked for (type, compression, quality, bytes)
// and the Dart call waiting for the result.
package filepicker;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public final class FilePickerRequest {
    public final Context context;
    public final String type;
    public final boolean compress;
    public final int quality;
    public final boolean withData;
    private final MethodChannel.Result result;

    public FilePickerRequest(Context context, String type, boolean compress, int quality, boolean withData,
                             MethodChannel.Result result) {
        this.context = context;
        this.type = type;
        this.compress = compress;
        this.quality = quality;
        this.withData = withData;
        this.result = result;
    }

    /** A directory path as is, picked files as their maps. */
    public void finishWithSuccess(Object data) {
        if (data instanceof List) {
            List<Object> maps = new ArrayList<>();
            for (Object file : (List<?>) data) {
                maps.add(((PickedFile) file).toMap());
            }
            data = maps;
        }
        result.success(data);
    }

    public void finishWithError(String code, String message) {
        result.error(code, message, null);
    }
}
