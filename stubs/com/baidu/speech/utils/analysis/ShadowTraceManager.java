// Robolectric shadow standing in for the native trace writer behind TraceManager (initTrace,
// uninitTrace, writeTtsTraceRecord): records go, one line each with their time, to
// trace_<bundle>.txt in the trace folder; past the size limit the file starts anew.
package com.baidu.speech.utils.analysis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.baidu.speech.utils.analysis.TraceManager")
public class ShadowTraceManager {
    private File file;
    private int maxFileSize;

    @Implementation
    protected synchronized int initTrace(String dir, int maxFileSize, int intervalTime, boolean isAppend, String bundleName) {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return -1;
        }
        this.file = new File(folder, "trace_" + bundleName + ".txt");
        this.maxFileSize = maxFileSize;
        if (!isAppend) {
            file.delete();
        }
        return 0;
    }

    @Implementation
    protected synchronized void uninitTrace() {
        file = null;
    }

    @Implementation
    protected synchronized int writeTtsTraceRecord(String extraStatus) {
        if (file == null) {
            return -1;
        }
        byte[] line = (System.currentTimeMillis() + "\t" + extraStatus + "\n").getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file, file.length() + line.length <= maxFileSize)) {
            out.write(line);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
