/*
 * Collects log bytes into rotating text files under logDir. startCollect starts the BDS_LOG_CACHE
 * thread and posts message 583 to a mode-1 AudioUploadHandler. writeBuffer opens files lazily, and
 * when rotatePending is set it hands the finished slot to the controller with code 0, then
 * continues in a new file. No method here takes a lock.
 */
package app.audiodebug;

import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speech.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogCacheManager {
    public BufferedOutputStream bufferedStream;
    public DebugController2 controller;
    public File currentFile;
    public LogSlot currentSlot;
    public FileOutputStream fileStream;
    public AudioUploadHandler handler;
    public int fileIndex;
    public boolean rotatePending;
    public static String logDir;
    public HandlerThread thread;

    public boolean running;



    /**
     * Acts only when both streams are open. The flush comes before the close so buffered bytes
     * reach the file. After an IOException the fields keep their old values, and currentSlot is
     * never touched.
     */
    public final void closeStreams() {
        if (fileStream != null && bufferedStream != null) {
            try {
                bufferedStream.flush();
                bufferedStream.close();
                bufferedStream = null;
                fileStream.close();
                fileStream = null;
                currentFile = null;


            } catch (IOException e) {
                e.printStackTrace();

            }

        }

    }

    /**
     * Builds names like "log_index_3_<yyyyMMddHHmmss>.txt" in logDir. The index advances even when
     * no file is opened. If the file already exists or cannot be created, the streams stay null
     * and writeBuffer drops its data.
     */
    public final void openNewFile() {
        String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String fileName = "log_index_" + fileIndex + "_" + timeStr + ".txt";
        String cacheFilePath = logDir + fileName;
        currentSlot = new LogSlot(fileIndex);
        currentSlot.m_FileName = cacheFilePath;
        fileIndex++;
        LogUtil.b("LogCacheManagerCacheTag", "prepareFileOutputStream: " + currentSlot.m_FileName);
        currentFile = new File(cacheFilePath);
        if (!currentFile.exists()) {
            boolean created;
            try {
                created = currentFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                created = false;
            }
            if (created) {
                try {
                    fileStream = new FileOutputStream(currentFile);
                    // A 102400-byte buffer batches small log writes.
                    bufferedStream = new BufferedOutputStream(fileStream, 102400);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ends the collector thread only. It does not close the current file streams.
     */
    public final void stopThread() {
        StringBuilder sb = new StringBuilder();
        sb.append("quit mIsRunning = ");
        sb.append(running);
        LogUtil.b("LogCacheManagerCacheTag", sb.toString());
        if (running) {
            running = false;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (thread != null) {
                thread.getLooper().quit();
                thread.interrupt();
                try {
                    thread.join();
                    thread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This does nothing while already running. Otherwise it replaces the static logDir, so later
     * file names use dirPath.
     */
    public final void startCollect(String dirPath) {
        StringBuilder sb = new StringBuilder();
        sb.append("startCollectLog mIsRunning = ");
        sb.append(running);
        LogUtil.b("LogCacheManagerCacheTag", sb.toString());
        if (!running) {
            running = true;
            logDir = dirPath;
            thread = new HandlerThread("BDS_LOG_CACHE");
            thread.start();
            handler = new AudioUploadHandler(this, thread.getLooper(), 1);
            Message obtain = Message.obtain(handler);
            obtain.what = 583;
            handler.sendMessageDelayed(obtain, 0);
        }
    }

    public final void writeBuffer(byte[] bArr) {
        if (fileStream == null || bufferedStream == null) {
            openNewFile();
        }
        // This check runs after the lazy open, so a rotation requested before any file exists
        // reports a freshly opened, empty slot and then opens another.
        if (rotatePending) {
            // The slot is reported before its stream is closed, and the controller only queues it.
            controller.onCacheResult(0, currentSlot);
            closeStreams();
            openNewFile();
            rotatePending = false;
        }
        if (fileStream == null || bufferedStream == null) {
            LogUtil.c("LogCacheManagerCacheTag", "writeBuffer: error");
            return;
        }
        try {
            bufferedStream.write(bArr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
