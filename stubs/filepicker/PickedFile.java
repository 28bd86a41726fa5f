// Stand-in for the Flutter file_picker plugin's picked-file record: the copy's path, the name, the source uri, the
// size and, when asked for, the bytes.
package filepicker;

import android.net.Uri;

import java.util.HashMap;

public final class PickedFile {
    public final String path;
    public final String name;
    public final Uri uri;
    public final long size;
    public final byte[] bytes;

    public PickedFile(String path, String name, Uri uri, long size, byte[] bytes) {
        this.path = path;
        this.name = name;
        this.uri = uri;
        this.size = size;
        this.bytes = bytes;
    }

    /** The record as the plugin sends it to Dart. */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("path", path);
        map.put("name", name);
        map.put("identifier", uri.toString());
        map.put("size", size);
        map.put("bytes", bytes);
        return map;
    }

    @Override
    public String toString() {
        return name + " (" + path + ", " + size + " bytes)";
    }
}
