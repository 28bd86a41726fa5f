package support;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import errors.DownloadException;
import filepicker.PickedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A download's listener (SpeechHub.startDownload), and the file helpers of the file-picker result.
 */
public interface Bytes {
    void onStarted();

    /** current of total bytes written, percent the share done. */
    void onProgress(long current, long total, int percent);

    void onCompleted(String path);

    void onFailed(DownloadException error);

    /** The mount path of a storage volume (getDirectory from API 30, getPath before); null when neither answers. */
    static String getVolumePath(Class<?> volumeClass, Object volume) {
        try {
            return ((File) volumeClass.getMethod("getDirectory").invoke(volume)).getPath();
        } catch (Exception e) {
            try {
                return (String) volumeClass.getMethod("getPath").invoke(volume);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /** The display name of uri, else its last path segment. */
    static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment();
    }

    /** Copies uri into the cache (file_picker/name); null when it cannot be read. */
    static PickedFile getFileInfo(Context context, Uri uri, boolean withData) {
        String name = getFileName(context, uri);
        File file = new File(new File(context.getCacheDir(), "file_picker"), new File(name).getName());
        file.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return new PickedFile(file.getPath(), name, uri, file.length(), withData ? Files.readAllBytes(file.toPath()) : null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The image at uri saved again as JPEG at quality in the cache; uri itself when it cannot be decoded. */
    static Uri compressImage(Uri uri, int quality, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            File file = File.createTempFile("IMG_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            return uri;
        }
    }
}
