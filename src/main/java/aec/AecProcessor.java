/*
 * Runs echo cancellation frame by frame through a native engine. initAec resolves the model file,
 * opens the native handle, starts a debug session and clears the shared playback cache. After
 * that, processFrame pulls 32 ms of playback audio from that cache, brings it to 16 kHz and feeds
 * it to the engine together with the caller's referenceFrame. Results land in the shared
 * echoOutput, residualOutput and energyInfo arrays and are copied back into the caller's buffers.
 * While a debug directory is set, PCM slices go to a single-thread executor through dumpPcm and
 * text lines go to aec_info.txt through writeDebugInfo.
 */
package aec;

import dump.DumpCallback;
import dump.DumpHub;
import dump.DumpWriter;

import app.ota.AlgorithmHolder;

import app.speechutil.ArrayUtil;
import app.speechutil.EnergyFormatter;
import app.speechutil.SpeechUtils;

import app.util.CommonUtils;

import buffer.BufferStream;
import buffer.RingBuffer;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.aec.AECJni;
import com.baidu.speech.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AEC processor instance.
 */
public final class AecProcessor {
    // INITIALIZATION INFORMATION
    public boolean initialized;            //是否调用initAec
    public boolean enabled;
    public String baseDir;
    public String debugDir;
    /**
     * Single-thread executor for dump tasks, created lazily by resetDebugDir or dumpPcm, so PCM
     * dumps are written to disk in the order they were submitted.
     */
    public ExecutorService executor;

    // PROCESS INFORMATION
    public short[] residualOutput;
    /**
     * Both output arrays hold 512 samples, the 1024 bytes of one frame; processFrame zeroes and
     * refills them under the object lock, so they only ever hold the most recent frame.
     */
    public short[] echoOutput;
    /**
     * Filled by the native engine on each process call, and zeroed on init and in resetEnergyInfo.
     */
    public float[] energyInfo;
    public int frameCount;
    /**
     * frameCount and frameTag describe the latest processed frame; DebugDumpTask reads them when
     * it runs to label its statistic.txt lines.
     */
    public int frameTag;
    /**
     * Zero means no native engine, and processFrame and resetEnergyInfo then return -1.
     */
    public long aecHandle;
    public long lastTimestamp;
    public int status;                     //AEC Status码
    public boolean refActive;              //播放是否有数据
    public long lastTime;
    /**
     * Counts consecutive frames that found no reference bytes; any frame that finds some resets it
     * to 0.
     */
    public int refEmptyCount;              //referencedata空的次数

    // MIC SELECTION (two-mic input): the selector handle and the mic chosen last (negative: second)
    public boolean hasSelectInit;
    public long selectHandle;
    public long selectCount;
    public int currMicInfo;

    /**
     * The value -1 leaves the native log level untouched at init; any value of 0 or more is passed
     * to AECJni.setLogLevel.
     */
    public static int logLevel = -1;
    public static final int defaultValue = 0;

    /**
     * Appends bytes to a file output stream in append mode.
     */
    public static void writeFile(String outputPath, byte[] buffer, int offset, int length) {
        // A null buffer, zero length or empty path writes nothing; each call opens the file in
        // append mode, so repeated calls extend it and never truncate it.
        if (buffer == null || length == 0 || TextUtils.isEmpty(outputPath)) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputPath, true);
            fos.write(buffer, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.f("c", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.f("c", e);
                }
            }
        }
    }

    /**
     * Returns the latest AEC energy snapshot.
     */
    public float[] getEnergyInfo() {
        // Returns the live array, not a copy; the next processFrame or resetEnergyInfo overwrites
        // its values.
        return energyInfo;
    }

    public int getSelectedMicInfo() {
        return currMicInfo;
    }

    /**
     * Returns the latest AEC engine status code.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Initializes native AEC model resources and runtime caches once.
     */
    public synchronized boolean initAec(int recordSampleRate, String aecModelPath) {
        Log.i("c", "[init] begin hasInit = " + initialized + ", model input path = " + aecModelPath);
        // A second call returns false even though the engine is already running, so the return
        // value alone doesn't tell callers whether AEC is ready.
        if (this.initialized) {
            return false;
        }
        String realAecModelPath;
        // The OTA model path is used only when OTA is enabled, an update path is set and the OTA
        // model path is non-empty; otherwise the given path is made absolute.
        if (SpeechUtils.enableOta && SpeechUtils.otaUpdatePath.length() > 0 && !TextUtils.isEmpty(SpeechUtils.otaAecModelPath)) {
            realAecModelPath = SpeechUtils.otaAecModelPath;
        } else {
            realAecModelPath = new File(aecModelPath).getAbsolutePath();
        }
        LogUtil.b("c", "[init] real aecModelPath: " + realAecModelPath + ", ota switch: " + SpeechUtils.enableOta + ", ota update path: " + SpeechUtils.otaUpdatePath);
        if (TextUtils.isEmpty(realAecModelPath)) {
            return false;
        }
        File aecModelFile = new File(realAecModelPath);
        if (!aecModelFile.exists()) {
            LogUtil.c("c", "[init] aecModelFile is not exist! " + aecModelFile);
            return false;
        }
        try {
            // baseDir is recorded so DebugDumpTask can notice later changes of the debug root and
            // start a new session.
            this.baseDir = SpeechUtils.getDebugDir();
            resetDebugDir();
            frameCount = 0;
            aecHandle = AECJni.init(aecModelFile.getAbsolutePath(), 1, 1, true, true);
            // A zero handle is reported with code 10044, but init still goes on and sets
            // initialized to true; later processFrame calls then return -1.
            if (aecHandle == 0) {
                AlgorithmHolder.get().onAecInitFailed(10044);
            } else {
                LogUtil.e("c", "aec init success");
            }
            {
                // Clearing the shared playback cache means processing starts from an empty
                // reference buffer with its read position at 0.
                PlayCache pc = PlayCacheHolder.instance;
                pc.reset();
            }
            status = 0;
            initialized = true;
        } catch (Exception e1) {
            LogUtil.c("c", "[init]hasInit = " + e1.toString());
            LogUtil.f("c", e1);
        }
        Arrays.fill(energyInfo, 0);
        // -12: no native handle, -13: log level not configured
        int setLogRet = aecHandle == 0 ? -12 : logLevel > -1 ? AECJni.setLogLevel(aecHandle, logLevel) : -13;
        LogUtil.e("c", "[init] end hasInit = " + initialized + ", aecModelPath = " + realAecModelPath + ", mAecHandle: " + aecHandle
                + ", aecLogLevel = " + logLevel + ", statusSetLevel: " + setLogRet);
        // This line is written only when init succeeded, because writeDebugInfo requires
        // initialized; 16000 is the rate the reference is resampled to, and the second number is
        // the caller's record rate.
        writeDebugInfo("init:16000:" + recordSampleRate + ":" + System.currentTimeMillis() + "\n");
        DumpCallback callback = DumpHub.writer.callback;
        if (callback != null) {
            callback.onInit();
        }
        return this.initialized;
    }

    /**
     * Runs echo cancellation on one frame against the cached playback reference.
     */
    public int processFrame(byte[] inputFrame, byte[] referenceFrame, byte[] outputFrame,
                            int byteCount, int tag, long seq) {
        String refInfo;
        int refRemainingLen;
        int refReadSize;
        int refSize;
        BufferStream refstream;
        LogUtil.g("c", CommonUtils.concatIntString(byteCount, "process byteCount: "));
        // A short frame is only logged; the engine still reads 1024 bytes from referenceFrame and
        // 1024 bytes are written to outputFrame, so both buffers must be at least that long.
        if (byteCount < 1024) {
            LogUtil.c("c", CommonUtils.concatIntString(byteCount, "process len not enough byteCount: "));
        }
        dumpPcm(referenceFrame, 1024, 1);
        if (aecHandle == 0) {
            writeDebugInfo("process return aec handle == -1\n");
            return -1;
        }
        refstream = PlayCache.refReader;
        if (refstream == null) {
            writeDebugInfo("process return PlayCache == null\n");
            return -3;
        }
        try {
            PlayCache pc = PlayCacheHolder.instance;
            int sample = pc.sampleRate;  // playback sample rate
            // Bytes in 32 ms of 16-bit playback: at the default 24000 Hz this is 24 × 2 × 32 =
            // 1536 bytes, and at 16000 Hz it is 1024 bytes.
            refSize = (sample / 1000) * 2 * 32;  // short类型(2B) 32ms
            byte[] refBuffer = new byte[refSize];
            // Unread bytes are the ring buffer's write limit minus the reader position, clamped at
            // 0.
            refRemainingLen = Math.max(0, (int) (((RingBuffer) refstream.source).limit - refstream.position));
            if (refRemainingLen <= 0) {
                refEmptyCount += 1;
            } else {
                refEmptyCount = 0;
            }
            // Only the first two consecutive empty frames wait for playback, with up to 4 polls of
            // 10 ms (about 40 ms); from the third empty frame on, the call goes ahead at once with
            // no reference, so a stopped player doesn't stall every frame.
            if (refEmptyCount > 0 && refEmptyCount < 3) {
                int count = 0;
                while (refRemainingLen <= 0 && count < 4) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e1) {
                        LogUtil.f("c", e1);
                    }
                    refRemainingLen = Math.max(0, (int) (((RingBuffer) refstream.source).limit - refstream.position));
                    refInfo = "refRemainingLen not 32ms: count:" + count + ", refEmptyNum:" + refEmptyCount + ", length:" + refRemainingLen + ":";
                    LogUtil.c("c", refInfo);
                    writeDebugInfo(refInfo + ":" + System.currentTimeMillis() + "\n");
                    count++;
                }
            }
            int count = 0;
            // When some reference is queued but less than 32 ms, this waits up to 5 × 10 ms for
            // the rest; after that the read goes ahead anyway.
            while (refRemainingLen > 0 && refRemainingLen < refSize && count < 5) {
                try {
                    Thread.sleep(10);
                } catch (Exception e1) {
                    LogUtil.f("c", e1);
                }
                refRemainingLen = Math.max(0, (int) (((RingBuffer) refstream.source).limit - refstream.position));
                refInfo = "refRemainingLen not 32ms: count:" + count + ", length:" + refRemainingLen + ":";
                LogUtil.c("c", refInfo);
                writeDebugInfo(refInfo + ":" + System.currentTimeMillis() + "\n");
                count++;
            }
            refReadSize = refstream.read(refBuffer, refSize, true);
            dumpPcm(refBuffer, refSize, 2);
            dumpPcm(refBuffer, refReadSize, 3);

            // The engine takes 1024 bytes of 16 kHz reference, and this array stays zero when
            // nothing was read; at 16000 Hz refSize equals 1024, so the copy fills it exactly.
            byte[] refSamp = new byte[1024];
            if (refReadSize > 0) {
                if (sample == 16000) {
                    System.arraycopy(refBuffer, 0, refSamp, 0, refSize);
                } else {
                    // Other rates go through the cache's resampler; for example, 1536 bytes at
                    // 24000 Hz become 1024 bytes at 16000 Hz.
                    pc.resample(sample, refBuffer, refSamp);
                }
            }

            if (!TextUtils.isEmpty(debugDir)) {
                dumpPcm(referenceFrame, 1024, 4);
                dumpPcm(refSamp, 1024, 5);
            }

            // refActive records whether this frame read any playback data.
            boolean refState = false;
            if (refReadSize > 0) {
                refState = true;
            }
            if (refState != refActive) {
                refActive = refState;
            }

            LogUtil.g("c", "process refRemainingLen:" + refRemainingLen + ", refReadSize: " + refReadSize
                    + ", refSize:" + refSize + ", byteOffset:" + 0 + ", byteCount:" + byteCount
                    + ", PlayCache pos: " + PlayCache.playPos);
            this.frameTag = tag;
            this.frameCount++;
            int processStatus;
            // The lock keeps resetEnergyInfo's block and the synchronized initAec from touching
            // the shared arrays or the engine in the middle of a call.
            synchronized (this) {
                Arrays.fill(echoOutput, (short) 0);
                Arrays.fill(residualOutput, (short) 0);
                // The first 512 samples of referenceFrame go in as the first signal and the 16 kHz
                // playback as the second; the engine fills echoOutput, residualOutput and
                // energyInfo.
                processStatus = AECJni.process(aecHandle, ArrayUtil.toShortArray(referenceFrame, 0, 1024),
                        ArrayUtil.toShortArray(refSamp, 0, 1024), echoOutput,
                        residualOutput, 4, energyInfo,
                        PlayCache.playCount, 0);
            }
            LogUtil.g("c", "AEC mAecEnergyInfo: " + EnergyFormatter.format(energyInfo));
            // A nonzero engine status is only logged; the frame is still copied out and byteCount
            // is returned.
            if (processStatus != 0) {
                LogUtil.c("c", "AEC Status error: " + processStatus);
            }

            byte[] echoFrame = ArrayUtil.toByteArray(echoOutput);
            byte[] residual = ArrayUtil.toByteArray(residualOutput);
            // echoOutput goes to outputFrame, while residualOutput overwrites the first 1024 bytes
            // of referenceFrame, so the caller's buffer is changed in place.
            SpeechUtils.copyBytes(echoFrame, 0, outputFrame, 0, 1024);
            SpeechUtils.copyBytes(residual, 0, referenceFrame, 0, 1024);
            dumpPcm(echoFrame, 1024, 8);
            dumpPcm(residual, 1024, 9);
            DumpWriter writer = DumpHub.writer;
            int refSampleRate;
            synchronized (this) {
                refSampleRate = pc.sampleRate;
            }
            // The dump writer gets inputFrame, the raw playback before resampling and the
            // processed output, along with the playback rate needed to interpret refBuffer.
            writer.writeFrame(seq, inputFrame, refBuffer, outputFrame, refSampleRate);
            return byteCount;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.f("c", e);
            return 0; // return 0 表示process数据有异常
        }
    }

    /**
     * Recreates and initializes a new per-session debug directory.
     */
    public void resetDebugDir() {
        // Does nothing when no debug root is set, leaving debugDir as it was; otherwise each call
        // makes an aec_ subdirectory named from the current month, day and time to the second, so
        // two calls within the same second share one directory.
        String baseDir = SpeechUtils.getDebugDir();
        if (!TextUtils.isEmpty(baseDir)) {
            String pathName = new SimpleDateFormat("MMdd_HHmmss", Locale.CHINA).format(new Date());
            File debugDir = new File(baseDir, CommonUtils.concatStrings("aec_", pathName));
            if (!debugDir.exists()) {
                debugDir.mkdirs();
            }
            this.debugDir = debugDir.getAbsolutePath();
            LogUtil.b("c", "resetDebug mDebugDir: " + this.debugDir + ", isExist: " + debugDir.exists());
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
        }
    }

    /**
     * Resets cumulative AEC energy statistics in native layer.
     */
    public int resetEnergyInfo() {
        if (aecHandle == 0) {
            writeDebugInfo("process return aec handle == -1,");
            return -1;
        }
        int ret;
        synchronized (this) {
            // The array is cleared on the Java side first, so the logged "before" values are
            // zeros; the engine then refills it and returns its status.
            Arrays.fill(energyInfo, 0);
            LogUtil.b("c", "AEC reset before mAecEnergyInfo: " + EnergyFormatter.format(energyInfo));
            ret = AECJni.resetEnergyInfo(aecHandle, energyInfo);
            LogUtil.b("c", "AEC reset after mAecEnergyInfo: " + EnergyFormatter.format(energyInfo) + ", ret: " + ret);
        }
        return ret;
    }

    /**
     * Copies a PCM slice and submits async dump task when debugging is active.
     */
    public void dumpPcm(byte[] pcm, int length, int dumpType) {
        // Skips the dump when debugging is off or the input is empty. The slice is copied because
        // the write happens later on the executor thread, and callers reuse their buffers; for
        // example, processFrame overwrites referenceFrame after dumping it.
        if (!TextUtils.isEmpty(debugDir) && pcm != null && pcm.length > 0 && length > 0) {
            byte[] samples = new byte[length];
            SpeechUtils.copyBytes(pcm, 0, samples, 0, length);
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new DebugDumpTask(this, dumpType, samples, length));
        }
    }

    /**
     * Appends plain-text debug information to aec_info.txt.
     */
    public void writeDebugInfo(String info) {
        // Writes only after a successful init and while a debug directory is set; any write error
        // is swallowed by writeFile.
        if (!TextUtils.isEmpty(debugDir) && !TextUtils.isEmpty(info) && initialized) {
            byte[] bytes = info.getBytes();
            writeFile(debugDir + "/aec_info.txt", bytes, 0, info.length());
        }
    }
}
