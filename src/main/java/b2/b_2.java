package b2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public final class b_2 {
    private b_2() {
    }

    /**
     * The file that keeps the device GUID outside the app's data (so it outlives a reinstall): hidden in shared
     * storage; null when that storage is not mounted or the app may not write it.
     */
    public static File q(Context context) {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return new File(Environment.getExternalStorageDirectory(), ".GUID_uuid");
    }
}
