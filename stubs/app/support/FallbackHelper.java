// Interim stand-in for the project's own app.support.FallbackHelper (src/main/java/app/support/FallbackHelper.kt):
// only the members the ASR event channel and the mic streams call (the kind constructor, logAsrEvents,
// getTagFromPcm), doing what that file does. FallbackHelper.kt cannot build before app.ota.OtaManager, SpeechHub and
// its other types do (issues 16, 18, 19); delete this file when it builds (the duplicate class then fails the build).
package app.support;

import app.speech.event.StreamingEventChannel;

import com.baidu.speech.utils.LogUtil;

public class FallbackHelper {
    public final int kind;

    public FallbackHelper(int kind) {
        this.kind = kind;
    }

    /** Sends ready, begin, end and finish with transaction as their params, then exit when needsExit. */
    public static void logAsrEvents(StreamingEventChannel log, String transaction, boolean needsExit) {
        log.dispatchCallback("asr.ready", transaction);
        log.dispatchCallback("asr.begin", transaction);
        log.dispatchCallback("asr.end", transaction);
        log.dispatchCallback("asr.finish", transaction);
        if (needsExit) {
            log.dispatchCallback("asr.exit", transaction);
        }
    }

    /** Reads the 16-bit tag hidden in the lowest bits of the PCM samples after a 0x7ffd marker; -1 when none. */
    public static int getTagFromPcm(byte[] pcmData) {
        int tag = -1;
        if (pcmData == null) {
            return tag;
        }
        int len = pcmData.length / 2;
        short[] pcm = new short[len];
        int index = 0;
        for (int i = 0; i < len; i++) {
            pcm[i] = (short) ((pcmData[index++] & 0xff) | ((pcmData[index++] & 0xff) << 8));
        }
        if (len < 32) {
            LogUtil.c("a", "getTagFromPCM len too short,break");
            return tag;
        }
        for (int i = 0; i < len / 32; i++) {
            int xor = 0;
            for (int j = 0; j <= 15; j++) {
                xor |= (pcm[j] & 0x01) << j;
            }
            if (xor == 0x7ffd) {
                int id = 0;
                for (int j = 16, k = 0; j < 32; j++, k++) {
                    id |= (pcm[j] & 0x01) << k;
                }
                tag = id;
                break;
            }
        }
        return tag;
    }
}
