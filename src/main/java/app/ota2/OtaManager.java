/*
 * Holds process-wide over-the-air update state and passes settings on to a native service.
 * getInstance lazily builds one shared manager with a JSON parameter bag, a pending map, a
 * single-thread executor, a main-looper handler and a work queue. The static initialized flag
 * gates every native call: setErrorCode, setLogLevel and setExternal log and return early while it
 * is false. deleteDirectory is a standalone recursive file remover that logs each step.
 */
package app.ota2;

import android.content.Context;
import android.os.Looper;

import app.audiodebug.AudioUploadHandler;
import app.log.Logger2;
import app.util.CommonUtils;
import futures.WorkQueue;

import com.baidu.algota.OtaServiceJNI;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class OtaManager {

    public static volatile OtaManager instance = null;
    public JSONObject externalParams;
    public Context context;
    public WorkQueue workQueue;
    public HashMap pending;
    public ExecutorService executor;
    public AudioUploadHandler handler;
    /**
     * 180000 ms is three minutes; being static, it is shared by every caller.
     */
    public static int timeoutMs = 180000;
    /**
     * Static and shared; while it is false, the native setters below are skipped.
     */
    public static boolean initialized = false;
    public String sdkVersion;
    public String appKey;
    /** The OTA root folder for this module and pid, and the device id sent with requests. */
    public String rootPath;
    public String cuid;

    public OtaManager() {
    }

    /**
     * Depth-first: regular files are deleted and subdirectories are recursed into. A path that is
     * not a directory is left untouched, and a null or empty listing only logs.
     */
    public static void deleteDirectory(File file) {
        Logger2.info("a", "ota-------------------------------------------------------------delete directory:" + file.getAbsolutePath());
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile != null && childFile.length > 0) {
                for (File f : childFile) {
                    if (f.isDirectory()) {
                        Logger2.info("a", "ota-------------------------------------------------------------delete file is directory:" + file.getAbsolutePath());
                        deleteDirectory(f);
                    } else {
                        Logger2.info("a", "ota-------------------------------------------------------------delete file:" + f.getAbsolutePath());
                        // The delete result is logged as true or false, and a failed delete is
                        // neither retried nor reported to the caller.
                        Logger2.info("a", "ota-------------------------------------------------------------delete file:" + f.getAbsolutePath() + ":" + f.delete());
                    }
                }
            } else {
                Logger2.info("a", "ota-------------------------------------------------------------delete directory is null");
            }
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still create just one manager.
     */
    public static synchronized OtaManager getInstance() {
        if (OtaManager.instance != null) {
            return OtaManager.instance;
        } else {
            // fully set up before it is published
            OtaManager manager = new OtaManager();
            manager.externalParams = new JSONObject();
            manager.pending = new HashMap();
            manager.executor = Executors.newSingleThreadExecutor();
            manager.handler = new AudioUploadHandler(manager, Looper.getMainLooper(), 4);
            manager.workQueue = new WorkQueue(2);
            OtaManager.instance = manager;
            return OtaManager.instance;
        }
    }

    public static void setErrorCode(int code) {
        Logger2.debug("a", CommonUtils.concatIntString(code, "setErrorCode: "));
        if (!OtaManager.initialized) {
            Logger2.debug("a", "Not initialized");
            return;
        }
        OtaServiceJNI.nativeSetErrorCode(code);
    }

    public static void setLogLevel(int level) {
        // The Java logger level changes even before initialization; only the native level waits
        // for the flag.
        Logger2.logLevel = level;
        Logger2.debug("a", "setLogLevel");
        if (!OtaManager.initialized) {
            Logger2.debug("a", "Not initialized");
            return;
        }
        OtaServiceJNI.setLogLevel(level);
    }

    public final void setExternal(String key, String value) throws JSONException {
        Logger2.debug("a", "setExternal, key: " + key + ", value: " + value);
        if (!OtaManager.initialized) {
            Logger2.debug("a", "Not initialized");
            return;
        }
        // Entries build up in the shared JSON object, so each call sends every key set so far:
        // setting a, then b, sends both, and a repeated key overwrites its earlier value.
        JSONObject obj = this.externalParams;
        obj.put(key, value);
        OtaServiceJNI.setExternal(obj.toString());
    }
}
