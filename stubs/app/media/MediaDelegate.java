// Interim stand-in for the project's own app.media.MediaDelegate (src/main/java/app/media/MediaDelegate.kt): only its
// recorder role, which the shared recorder stream uses (the recorder and delegate fields, readAudio, release), doing
// what that file does, and its download-delivery role (onStateChanged, which MediaDelegate.kt lacks: add it there).
// MediaDelegate.kt cannot build before its camera, billing, flow and OAID types do (issues 18,
// 19); delete this file when it builds (the duplicate class then fails the build).
package app.media;

import android.media.AudioRecord;

import aec.AecInstance;
import aec.AecProcessor;
import app.audio.SharedRecordInputStream;
import app.speechutil.SpeechUtils;

import com.baidu.speech.aec.AECJni;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.ResampleManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Executor;

import futures.DispatchTask;
import progress.DownloadState;

public class MediaDelegate {
    public static AudioRecord recorder;

    public Object delegate;

    public MediaDelegate() {
    }

    /** Closes the input stream or the shared recorder, then frees the resampler and the echo canceller. */
    public void release() throws IOException {
        InputStream stream = (InputStream) delegate;
        if (stream != null) {
            stream.close();
        } else {
            AudioRecord record = recorder;
            if (record != null) {
                try {
                    record.release();
                    recorder = null;
                } catch (Exception e) {
                    LogUtil.c("d", "AudioRecord closing Exception");
                    e.printStackTrace();
                }
            }
        }
        ResampleManager resampleManager = SharedRecordInputStream.mResampleManager;
        if (resampleManager != null) {
            resampleManager.release();
        }
        if (SpeechUtils.enableLog) {
            AecProcessor engine = AecInstance.instance;
            synchronized (engine) {
                if (engine.initialized) {
                    LogUtil.e("c", "[free]hasInit = " + engine.initialized);
                    engine.writeDebugInfo("free:" + System.currentTimeMillis() + "\n");
                    Arrays.fill(engine.energyInfo, 0.0f);
                    try {
                        long handle = engine.aecHandle;
                        if (handle != 0L) {
                            AECJni.free(handle);
                            engine.aecHandle = 0L;
                        }
                        engine.initialized = false;
                    } catch (Exception e) {
                        LogUtil.c("c", "[free] Exception: " + e);
                    }
                }
            }
        }
    }

    /** Delivers a download's state to its listener through the executor in delegate (DispatchTask kind 20). */
    public void onStateChanged(DownloadState state) {
        ((Executor) delegate).execute(new DispatchTask(state));
    }

    /** Reads from the input stream (-1 at its end), or from the shared recorder (its errors as IOException). */
    public int readAudio(byte[] buffer) throws IOException {
        InputStream stream = (InputStream) delegate;
        if (stream == null) {
            int read;
            try {
                read = recorder.read(buffer, 0, buffer.length);
            } catch (Exception e) {
                throw new IOException("recorder error #" + e.getMessage());
            }
            if (read < 0) {
                throw new IOException("recorder error #" + read);
            }
            return read;
        }
        return stream.read(buffer);
    }
}
