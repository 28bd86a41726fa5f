/*
 * Runs a debug capture session for speech recognition. loadConfig reads the "sw_sdk_debug_raw"
 * config entry into the interval, size and path fields, and startDebugUpload needs those paths
 * because dumpPath is null until then. A started session creates the dump directories, starts the
 * shared uploader HandlerThread and log collection, and schedules mUploadTask only when the dump
 * switch file exists. Finished log files come back through onCacheResult into cachedSlots, and
 * uploadAudioDir posts local files to the uploader handler as UploadSlot messages. m_play lets
 * each synchronized start and stop act once per session.
 */
package app.audiodebug;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.speech.utils.LogUtil;

import app.core.ConfigChange;
import app.core.ConfigHolder;
import app.core.ConfigManager;
import app.speechutil.SpeechUtils;
import speech.asr.AsrManager;
import speech.asr.EventSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class DebugController2 {
    private static final String TAG = "DebugController";
    /**
     * Finished log files reported with code 0 by onCacheResult. Emptied by drainCachedSlots and
     * cleared at each start.
     */
    public final LinkedBlockingQueue<LogSlot> cachedSlots;
    /**
     * loadConfig sets this to 120 whenever the config duration is zero or negative.
     */
    public int debugDuration = 120;
    /**
     * Seconds between mUploadTask runs. loadConfig uses 28800 (eight hours) when the config value
     * is not positive.
     */
    public int debugInterval;
    /**
     * A new single-thread scheduler is made at each start, and only when the dump switch file
     * exists. stopUpload shuts it down and sets it to null.
     */
    public ScheduledExecutorService m_Scheduler;
    public String sdkDebugDir;
    public String audioPath = "";
    public String awProfilePath = "";
    /**
     * App files dir with the config subDir appended.
     */
    public String dumpPath;
    public String dumpSwitchPath = "";
    public volatile boolean firstStart = true;
    /** Set by AsrManager.init when debug logging is on; until then switch changes are ignored. */
    public volatile boolean enabled;
    public final BackgroundTask mUploadTask;
    public final LinkedBlockingQueue m_UploadDirs;
    public int m_UploadIndex = 0;
    /**
     * Equals 32 * debugInterval * 1000 after loadConfig, so the 28800 default gives 921,600,000.
     * It stays -1 before that.
     */
    public int m_dumpFileSize = -1;
    public String m_logPath = "";
    /**
     * True from a successful start until the matching stop. It gates start, stop, loadConfig and
     * uploadFileInternal.
     */
    public boolean m_play = false;

    /**
     * Points the shared uploader and the log cache manager back at this instance. It also
     * registers a DebugController wrapping this instance under the "sw_sdk_debug_raw" key, so
     * config changes reach it.
     */
    public DebugController2() {
        this.cachedSlots = new LinkedBlockingQueue<>();
        this.m_UploadDirs = new LinkedBlockingQueue();
        final DebugController debugController = new DebugController(this);
        this.mUploadTask = new BackgroundTask(this, 0);
        DefaultConfigs.defaultConfig.controller = this;
        LogCacheHolder.logCacheManager.controller = this;
        ConfigHolder.manager.listeners.put("sw_sdk_debug_raw", debugController);
    }

    public final synchronized void startDebugUpload() {
        int i = 2;

        // This is cleared even when the call finds a session already running.
        firstStart = false;
        if (this.m_play) {
            LogUtil.b(TAG, "startDebugUpload is running: " + this.m_play);
        } else {
            LogUtil.b(TAG, "m_log_level: " + i);
            // The engine receives {"log_level":2} as an "asr.config" command before any capture
            // starts.
            HashMap<String, Object> configs = new HashMap<>();
            configs.put("log_level", i);
            sendAsrConfig(configs);
            LogUtil.b = i;
            this.cachedSlots.clear();
            this.m_UploadDirs.clear();
            this.m_play = true;
            LogUtil.b(TAG, "dumpPath: " + this.dumpPath);
            File file = new File(this.dumpPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            DefaultLogHttp uploader = DefaultConfigs.defaultConfig;
            // The uploader thread is started only if it is not already running. stopUpload resets
            // the same flag, so a new session starts a fresh thread.
            if (!uploader.running) {
                uploader.running = true;
                Thread thread = new HandlerThread("BosUploader");
                uploader.thread = thread;
                thread.setName("BosUploader");
                ((HandlerThread) uploader.thread).start();
                // HandlerThread.getLooper waits until the thread's looper exists, so this handler
                // runs uploads on the BosUploader thread.
                uploader.handler = new AudioUploadHandler(uploader, ((HandlerThread) uploader.thread).getLooper(), 0);
            }
            LogCacheHolder.logCacheManager.startCollect(this.m_logPath);
            // This removes .pcm, _info.txt and .zip files and then tries to remove the emptied
            // directories, the root included. The lines below recreate the root.
            deleteDebugFiles(this.audioPath);
            File audio_dir = new File(this.audioPath);
            if (!audio_dir.exists()) {
                LogUtil.b(TAG, "RET: " + audio_dir.mkdirs());
            }
            // For example, audioPath ".../aud_rec/" with index 0 gives ".../aud_rec/upload0/".
            String uploadPath = this.audioPath + "upload" + this.m_UploadIndex + File.separator;
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                LogUtil.b(TAG, "RET1: " + uploadDir.mkdirs());
            }
            LogUtil.b(TAG, "audPath:" + this.audioPath, " aud_dir.exists:" + audio_dir.exists());
            if (audio_dir.exists()) {
                SpeechUtils.genDebugDir(uploadPath);
            }
            File awFile = new File(awProfilePath);
            if (!awFile.exists()) {
                LogUtil.b(TAG, "RET: " + awFile.mkdirs());
            }
            File dumpSwitchPath = new File(this.dumpSwitchPath);
            String[] strArr = new String[]{"dump_switch_file:" + dumpSwitchPath};
            LogUtil.b(TAG, strArr);
            try {
                // createNewFile returns false when the file already exists, and the exists check
                // below decides either way. If awProfilePath could not be made, the IOException is
                // printed and nothing is scheduled.
                dumpSwitchPath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            LogUtil.b(TAG, "dump_switch:" + this.dumpSwitchPath);
            if (dumpSwitchPath.exists()) {
                // The first run comes debugInterval seconds after start, and each later run comes
                // that long after the previous one ends.
                m_Scheduler = Executors.newSingleThreadScheduledExecutor();
                if (!m_Scheduler.isShutdown()) {
                    LogUtil.b(TAG, "debugInterval:" + this.debugInterval);
                    m_Scheduler.scheduleWithFixedDelay(mUploadTask, (long) this.debugInterval, (long) this.debugInterval, TimeUnit.SECONDS);
                }
            } else {
                LogUtil.b(TAG, "dump_switch_file not exist:" + dumpSwitchPath);
            }
        }
    }

    /**
     * Order matters here. The scheduler stops first so no new upload run begins, then debug files
     * are cleared, the uploader is torn down, and log collection ends. The join below blocks while
     * this method holds the instance lock.
     */
    public final synchronized void stopUpload() {

        LogUtil.b(TAG, "stopDebugUpload");
        if (this.m_play) {
            this.m_play = false;
            if (this.m_Scheduler != null) {
                this.m_Scheduler.shutdown();
            }
            this.m_Scheduler = null;
            // The false argument deletes .pcm and .txt files under the four paths but keeps the
            // directories.
            clearDebugPaths(false);
            DefaultLogHttp uploader = DefaultConfigs.defaultConfig;
            if (uploader.running) {
                uploader.running = false;
                Handler handler = (AudioUploadHandler) uploader.handler;
                if (handler != null) {
                    // Pending upload messages are dropped before the looper quits.
                    handler.removeCallbacksAndMessages(null);
                    uploader.handler = null;
                }
                HandlerThread thread = (HandlerThread) uploader.thread;
                if (thread != null) {
                    thread.getLooper().quit();
                    ((HandlerThread) uploader.thread).interrupt();
                    try {
                        ((HandlerThread) uploader.thread).join();
                        // The field is cleared only if join completes. After an interrupt it keeps
                        // the dead thread.
                        uploader.thread = null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogCacheHolder.logCacheManager.stopThread();
        }
    }

    /**
     * Returns false when the entry is missing or its state is not 1. While a session runs it
     * returns true and changes nothing. Otherwise it derives every path from the files dir plus
     * subDir: a subDir of "/dbg" gives ".../files/dbg/aud_rec/",
     * ".../files/dbg/aw.so_profile/dump_switch" and ".../files/dbg/logs/".
     */
    public final boolean loadConfig() {
        String STR;
        StringBuilder dir;
        STR = ConfigManager.rootDir;

        ConfigChange Config = (ConfigChange) ConfigHolder.manager.configs.get("sw_sdk_debug_raw");
        if (Config == null || Config.state != 1) {
            return false;
        } else if (m_play) {
            return true;
        } else {
            // An empty config dir keeps the previous sdkDebugDir.
            this.sdkDebugDir = Config.dir.isEmpty() ? this.sdkDebugDir : Config.dir;
            this.debugInterval = Config.interval;
            int i = this.debugInterval > 0 ? this.debugInterval : 28800;
            this.debugInterval = i;
            this.m_dumpFileSize = 32 * this.debugInterval * 1000;
            i = Config.duration;
            this.debugDuration = i;
            this.debugDuration = i <= 0 ? 120 : i;
            // subDir is appended with no separator in between.
            this.dumpPath = new StringBuilder().append(AsrManager.appContext.getFilesDir().getPath()).append(Config.subDir).toString();
            dir = new StringBuilder();
            dir.append(this.dumpPath).append(File.separator).append("aud_rec/");
            this.audioPath = dir.toString();
            dir = new StringBuilder();
            dir.append("audPath:").append(this.audioPath);
            LogUtil.b(TAG, dir.toString());
            dir = new StringBuilder();
            dir.append(this.dumpPath).append(File.separator).append("aw.so_profile/");
            this.awProfilePath = dir.toString();
            dir = new StringBuilder();
            dir.append("aw_profile:").append(this.awProfilePath);
            LogUtil.b(TAG, dir.toString());
            dir = new StringBuilder();
            // No separator is added because awProfilePath already ends with '/'.
            dir.append(this.awProfilePath).append("dump_switch");
            this.dumpSwitchPath = dir.toString();
            dir = new StringBuilder();
            dir.append(this.dumpPath).append(File.separator).append("logs/");
            this.m_logPath = dir.toString();
            String[] strArr = new String[]{new StringBuilder().append("debugInterval:").append(this.debugInterval).toString(), "  debugDuration:" + this.debugDuration, "dumpPath:" + this.dumpPath, "logSize:" + this.m_dumpFileSize};
            LogUtil.b(TAG, strArr);
            return true;
        }
    }

    /**
     * The paths are cleared in order: audio, aw profile, dump switch, logs. An exception from one
     * skips the rest and is only logged.
     */
    public final void clearDebugPaths(boolean isDel) {
        StringBuilder dir;
        String[] strArr = new String[]{new StringBuilder().append("dump_switch_path:").append(this.dumpSwitchPath).append(" audPath:").append(this.audioPath).append(" aw_profile:").append(this.awProfilePath).toString()};
        LogUtil.b(TAG, strArr);
        try {
            clearRootDir(this.audioPath, isDel);
            clearRootDir(this.awProfilePath, isDel);
            // dumpSwitchPath names a plain file, and listFiles returns null for a file, so this
            // call leaves that file in place.
            clearRootDir(this.dumpSwitchPath, isDel);
            clearRootDir(this.m_logPath, isDel);
        } catch (Exception e) {
            dir = new StringBuilder();
            dir.append("Permission denied to delete the file: ").append(e);
            LogUtil.b(TAG, dir.toString());
            e.printStackTrace();
        }
    }

    /**
     * Recursively deletes .pcm and .txt files; the "info.txt" check is already covered by ".txt".
     * With isDel it also deletes each emptied subdirectory, but File.delete fails on one that
     * still holds other files. The root itself is never removed, and an empty or null path does
     * nothing.
     */
    public static void clearRootDir(String dir, boolean isDel) {
        StringBuilder dir2;
        if (!TextUtils.isEmpty(dir)) {

            dir2 = new StringBuilder();
            dir2.append("clearRootDir: ").append(dir).append(", isDeleteDir: ").append(isDel);
            String str2 = dir2.toString();
            Log.d(TAG, str2);
            File root = new File(dir);
            if (root.exists()) {
                File[] files = root.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            clearRootDir(file.getPath(), isDel);
                            if (isDel) {
                                file.delete();
                            }
                        } else if (file.getName().endsWith(".pcm") || file.getName().endsWith("info.txt") || file.getName().endsWith(".txt")) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * A plain file path is deleted outright. A directory has its .pcm, _info.txt and .zip files
     * removed recursively and is then deleted, which only succeeds if nothing else is left in it.
     */
    public static void deleteDebugFiles(String path) {
        File root = new File(path);
        if (root.exists()) {
            if (!root.isDirectory()) {
                root.delete();
            } else {
                for (File file2 : root.listFiles()) {
                    if (file2.isDirectory()) {
                        deleteDebugFiles(file2.getAbsolutePath());
                    } else if (file2.getName().endsWith(".pcm") || file2.getName().endsWith("_info.txt") || file2.getName().endsWith(".zip")) {
                        file2.delete();
                    }
                }
            }
            root.delete();
        }
    }

    /**
     * Polls until the queue is empty and returns the slots in order. The result is an empty list
     * when nothing is cached.
     */
    public final synchronized ArrayList<LogSlot> drainCachedSlots() {
        ArrayList<LogSlot> arrayList = new ArrayList<>();
        while (this.cachedSlots.size() > 0) {
            arrayList.add(this.cachedSlots.poll());
        }
        return arrayList;
    }

    /**
     * Only code 0 queues the slot; -1 and every other code are just logged. logSlot must not be
     * null, because the first log line reads its fields.
     */
    public final void onCacheResult(int i, LogSlot logSlot) {
        LogUtil.e(TAG, "onCacheResult: " + i + " " + logSlot.m_FileName + " " + logSlot.m_Index);
        if (i == -1) {
            LogUtil.e(TAG, "onCacheResult: cached ok or out of disk !");
        } else if (i == 0) {
            this.cachedSlots.add(logSlot);
        }
    }

    /**
     * Mirrors the local tree under remoteDir. For example, "upload0/a.pcm" under path with
     * remoteDir "r" is posted with remote path "r/upload0/a.pcm". Only .pcm files and names ending
     * in "info.txt" are sent.
     */
    public final void uploadAudioDir(String path, String remoteDir) {
        File dir = new File(path);
        if (!dir.exists()) {
            LogUtil.b(TAG, "uploadAudioDir dir not exist");
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    String name = file.getName();
                    uploadAudioDir(file.getAbsolutePath(), remoteDir + File.separator + name);
                } else if (file.getName().endsWith(".pcm") || file.getName().endsWith("info.txt")) {
                    uploadFileInternal(file, remoteDir);
                }
            }
            return;
        }
        System.out.println("No files found in the specified directory.");
    }

    /**
     * The file is dropped when no session is playing, the uploader is not running, the handler is
     * null or its thread is dead. The slot takes the current m_UploadIndex.
     */
    public final void uploadFileInternal(File file, String str) {
        LogUtil.b(TAG, "uploadFileInternal filePath: " + file.getPath(), "  uploadDir: " + str);
        if (!this.m_play) {
            return;
        }
        UploadSlot uploadSlot = new UploadSlot(this.m_UploadIndex);
        uploadSlot.filePath = file.getPath();
        uploadSlot.remotePath = str + File.separator + file.getName();
        DefaultLogHttp uploader = DefaultConfigs.defaultConfig;
        if (uploader.running) {
            // Hands the slot to the uploader thread.
            Message message = Message.obtain((AudioUploadHandler) uploader.handler);
            // 10001 is the message code the uploader handler receives with the UploadSlot as obj.
            message.what = 10001;
            message.obj = uploadSlot;
            if ((AudioUploadHandler) uploader.handler != null) {
                Thread thread = (HandlerThread) uploader.thread;
                if (thread != null && thread.isAlive()) {
                    ((AudioUploadHandler) uploader.handler).sendMessageDelayed(message, 0L);
                }
            }
        }
    }

    /**
     * Adds one entry named by the file's base name only. A second file with the same name makes
     * ZipOutputStream throw a ZipException. Data is copied in 1024-byte chunks. The entry is left
     * open for the next putNextEntry or the close. Checked exceptions pass through rethrow
     * unchanged.
     */
    public static void addFileToZip(ZipOutputStream zipOutputStream, File file) {
        try {
            StringBuilder dir;
            dir = new StringBuilder();
            dir.append("file: ").append(file.getName());
            LogUtil.b("DebugController", dir.toString());
            String entryName = file.getName();
            zipOutputStream.putNextEntry(new ZipEntry(entryName));
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            while (true) {
                int len = fileInputStream.read(buffer);
                // read returns -1 at end of file, which ends the copy.
                if (len <= 0) {
                    fileInputStream.close();
                    return;
                }
                zipOutputStream.write(buffer, 0, len);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Converts the map to JSON and sends it as an "asr.config" command when appContext is set.
     * Nothing is sent while engine is null. JSONObject.toString yields at least "{}", so a null
     * appContext is what leads to the final branch.
     */
    public static void sendAsrConfig(HashMap<String, Object> map) {
        StringBuilder dir;
        Context context = AsrManager.appContext;
        JSONObject jsonObject = new JSONObject(map);
        if (!TextUtils.isEmpty(jsonObject.toString()) && context != null) {
            dir = new StringBuilder();
            dir.append("asrConfig params : ").append(jsonObject);
            LogUtil.e("d", dir.toString());
            EventSource engine = AsrManager.engine;
            if (engine != null) {
                engine.sendCommand("asr.config", jsonObject.toString(), null);
            }
        } else if (context != null) {
            Toast.makeText(context, "语音识别配置必要参数为空!", Toast.LENGTH_LONG).show();
        } else {
            LogUtil.c("d", "语音识别配置必要参数为空!");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the erased cast always succeeds.
        // The RuntimeException return type only lets callers write "throw rethrow(...)"; the
        // method never returns.
        throw (T) thrown;
    }
}
