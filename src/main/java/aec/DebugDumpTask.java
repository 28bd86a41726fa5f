/*
 * Writes one copied PCM slice, queued by AecProcessor.dumpPcm, into the processor's current debug
 * session directory on the executor thread. Before writing, it checks the debug root again; if the
 * root has changed, it starts a new session directory, so this and later dumps follow the new
 * root. The dump type is mapped through ArrayHelper.mapDumpType, and each mapped value picks a
 * fixed file that is appended to. Some types also add a line to statistic.txt, or only do that.
 */
package aec;

import app.array.ArrayHelper;
import app.speechutil.SpeechUtils;

import java.util.Locale;

/**
 * Asynchronous dump worker for AEC debugging.
 * Writes selected PCM slices and auxiliary statistics into the current debug session directory.
 */
public final class DebugDumpTask implements Runnable {
    /**
     * All fields are fixed at construction; data is a private copy made by dumpPcm, so later
     * changes to the caller's buffer never reach the file.
     */
    public final AecProcessor owner;
    public final int dumpType;
    public final byte[] data;
    public final int length;

    public DebugDumpTask(AecProcessor owner, int dumpType, byte[] data, int length) {
        this.owner = owner;
        this.dumpType = dumpType;
        this.data = data;
        this.length = length;
    }

    /**
     * Selects one typed dump slice and writes it into the current debug session directory.
     */
    @Override
    public void run() {
        Thread.currentThread().setName("sdk_debug_aec");
        String current = SpeechUtils.getDebugDir();
        // Compares against the baseDir recorded at init or at the last reset; on a mismatch it
        // updates baseDir and calls resetDebugDir, which creates a new timestamped directory
        // before the write below.
        if (!current.equals(this.owner.baseDir)) {
            this.owner.baseDir = SpeechUtils.getDebugDir();
            this.owner.resetDebugDir();
        }
        switch (ArrayHelper.mapDumpType(this.dumpType)) {
            case 0:
                AecProcessor.writeFile(this.owner.debugDir + "/mic_origin.pcm", this.data, 0, this.length);
                break;
            case 1:
                PlayCache pc = PlayCacheHolder.instance;
                // The file name carries the current playback rate, for example
                // ref_origin_24000.pcm at the default rate, so the samples can be read at the
                // right rate.
                AecProcessor.writeFile(this.owner.debugDir + "/ref_origin_" + pc.sampleRate + ".pcm", this.data, 0, this.length);
                break;
            case 2:
                PlayCache pc2 = PlayCacheHolder.instance;
                AecProcessor.writeFile(this.owner.debugDir + "/ref_pure_" + pc2.sampleRate + ".pcm", this.data, 0, this.length);
                break;
            case 3:
                AecProcessor.writeFile(this.owner.debugDir + "/aec_in_mic.pcm", this.data, 0, this.length);
                break;
            case 4:
                AecProcessor.writeFile(this.owner.debugDir + "/aec_in_ref.pcm", this.data, 0, this.length);
                break;
            case 5:
                AecProcessor.writeFile(this.owner.debugDir + "/refResample.pcm", this.data, 0, this.length);
                break;
            case 6:
                AecProcessor.writeFile(this.owner.debugDir + "/aec_out.pcm", this.data, 0, this.length);
                break;
            case 7:
                AecProcessor.writeFile(this.owner.debugDir + "/aec_out_linear.pcm", this.data, 0, this.length);
                break;
            case 8:
                AecProcessor.writeFile(this.owner.debugDir + "/aec_out_model.pcm", this.data, 0, this.length);
                break;
            case 9:
                AecProcessor.writeFile(this.owner.debugDir + "/aec_kwd_out.pcm", this.data, 0, this.length);
                break;
            case 11:
                AecProcessor.writeFile(this.owner.debugDir + "/mic_skipped.pcm", this.data, 0, this.length);
                // Each statistic line has the form frameCount_frameTag,LABEL,length, for example
                // 42_3,MIC_SKIP,1024; the counters are read from the processor when the task runs,
                // not when it was queued.
                String micSkip = String.format(Locale.CHINA, "%s,%s,%d\n", this.owner.frameCount + "_" + this.owner.frameTag, "MIC_SKIP", this.length);
                AecProcessor.writeFile(this.owner.debugDir + "/statistic.txt", micSkip.getBytes(), 0, micSkip.length());
                break;
            case 12:
                AecProcessor.writeFile(this.owner.debugDir + "/ref_skipped.pcm", this.data, 0, this.length);
                String refSkip = String.format(Locale.CHINA, "%s,%s,%d\n", this.owner.frameCount + "_" + this.owner.frameTag, "REF_SKIP", this.length);
                AecProcessor.writeFile(this.owner.debugDir + "/statistic.txt", refSkip.getBytes(), 0, refSkip.length());
                break;
            // REF_INSERT adds only a statistic line and no PCM; mapped values without a case, such
            // as 10, write nothing.
            case 13:
                String refInsert = String.format(Locale.CHINA, "%s,%s,%d\n", this.owner.frameCount + "_" + this.owner.frameTag, "REF_INSERT", this.length);
                AecProcessor.writeFile(this.owner.debugDir + "/statistic.txt", refInsert.getBytes(), 0, refInsert.length());
                break;
        }
    }
}
