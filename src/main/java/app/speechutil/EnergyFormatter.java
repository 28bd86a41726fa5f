package app.speechutil;

import android.content.Context;

import aec.AecProcessor;

import com.baidu.speech.utils.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

public abstract class EnergyFormatter {
    /**
     * "[a, b, ...]" with two decimals per value; null gives "null".
     */
    public static String format(float[] values) {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(String.format(Locale.ROOT, "%.2f", values[i]));
        }
        return sb.append(']').toString();
    }

    /**
     * Appends data to dir/name; a failure is logged.
     */
    public static void write(String dir, String name, byte[] data) {
        AecProcessor.writeFile(new File(dir, name).getPath(), data, 0, data.length);
    }

    /**
     * The application context AsrManager.init keeps.
     */
    public static Context getContext() {
        return speech.asr.AsrManager.appContext;
    }

    /**
     * Closes quietly; null is skipped.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.f("EnergyFormatter", e);
        }
    }
}
