// Robolectric shadow standing in for the native local log behind AnalysisInterceptor (setLogHead,
// initLocalAsrWpData, writeLocalFile): records are appended to asr_wp_<type>.log in the folder given
// at init; a file reaching the size limit is moved to .log.1 and a new one started.
package com.baidu.speech.utils.analysis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.baidu.speech.utils.analysis.AnalysisInterceptor")
public class ShadowAnalysisInterceptor {
    private File dir;
    private int maxFileSize;
    private boolean writeLocal;
    private int logHead;

    @Implementation
    protected void setLogHead(int wpLogType) {
        logHead = wpLogType;
    }

    @Implementation
    protected void initLocalAsrWpData(String path, int maxFileSize, boolean isNormalLog, boolean isOldLog,
            boolean addInfoCake, boolean fileSyncWrite, boolean writeLogToLocal, boolean enableLocalLog) {
        this.dir = new File(path);
        this.maxFileSize = maxFileSize;
        this.writeLocal = writeLogToLocal && enableLocalLog;
        dir.mkdirs();
    }

    @Implementation
    protected synchronized void writeLocalFile(String data, int length, int wpLogType) {
        if (dir == null || !writeLocal) {
            return;
        }
        File file = new File(dir, "asr_wp_" + wpLogType + ".log");
        if (file.length() + length > maxFileSize) {
            file.renameTo(new File(dir, file.getName() + ".1"));
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((logHead + "\t" + data + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.w("AnalysisInterceptor", "local log write failed", e);
        }
    }
}
