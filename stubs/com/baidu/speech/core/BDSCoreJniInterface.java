// Stand-in for the speech SDK's native core (com.baidu.speech.core.BDSCoreJniInterface). Its "asr.*"
// commands run a small recogniser: asr.start reads 16 kHz 16-bit mono PCM from the mic socket named in
// the message (or from the input file), finds each utterance by its energy, and recognises it by matching
// its energy envelope against reference recordings: PCM files with a sidecar transcript (x.pcm and
// x.txt) in the input file's folder and in the folder the system property bds.asr.corpus names.
// Events go to the callback: asr.ready, then per utterance asr.begin, asr.partial (partial_result),
// asr.end, asr.partial (final_result) and asr.finish, then asr.exit. asr.stop ends the audio (what
// was heard is still recognised); asr.cancel ends the session at once; asr.mute / asr.unmute make it hear silence /
// the input again. The event-post commands send each event to the server named in eventpost.start: eventpost.data
// POSTs the data with the message id as a header. Other commands are accepted.
package com.baidu.speech.core;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nativelog.NativeLogConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDSCoreJniInterface {
    /** Receives the core's events: a name and its JSON parameters. */
    public interface Callback {
        void onCoreEvent(String name, String params);
    }

    /** Message keys the recogniser reads. */
    public static final String KEY_SOCKET = "mic_param_key_socket_address.string";
    public static final String KEY_INFILE = "asr_param_key_infile.string";
    public static final String KEY_ENDPOINT = "vad_param_key_endpoint_timeout.int";
    public static final String KEY_MULTI = "asr_param_key_enable_multiply_speech.bool";
    public static final String CORPUS_PROPERTY = "bds.asr.corpus";

    private static final int FRAME_BYTES = 1024;     // 32 ms at 16 kHz
    private static final double VOICE_LEVEL = 300;   // mean absolute sample value of a voiced frame
    private static final int POINTS = 32;            // envelope points compared
    private static final double FINAL_MATCH = 0.75;
    private static final double PARTIAL_MATCH = 0.6;

    private final Context context;
    private final String coreName;
    private volatile Callback callback;
    private volatile Session session;
    private volatile String postUrl;

    public BDSCoreJniInterface(Context context, String coreName) {
        this.context = context;
        this.coreName = coreName;
    }

    /** Whether the native layer initialised. */
    public boolean b() {
        return true;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Handles a command; non-zero refuses it (asr.start while a session runs). */
    public int c(BDSMessage message) {
        if (NativeLogConfig.level <= Log.INFO) {
            Log.i("BDSCore", coreName + " command " + message.a);
        }
        Session current = session;
        switch (String.valueOf(message.a)) {
            case "asr.start":
                if (current != null && current.isAlive()) {
                    return -1;
                }
                session = new Session(message);
                session.start();
                return 0;
            case "asr.stop":
                if (current != null) {
                    current.endAudio();
                }
                return 0;
            case "asr.mute":
            case "asr.unmute":
                if (current != null) {
                    current.muted = "asr.mute".equals(message.a);
                }
                return 0;
            case "eventpost.start":
                postUrl = String.valueOf(param(message, "upl_param_key_url.string"));
                return 0;
            case "eventpost.data":
                return post(String.valueOf(param(message, "messageId.string")),
                        String.valueOf(param(message, "dcs_data.string")));
            case "asr.cancel":
                if (current != null) {
                    current.cancelled = true;
                    current.endAudio();
                }
                return 0;
            default:
                return 0;
        }
    }

    /** POSTs one event's data to the event-post server; 0 when it took it. */
    private int post(String messageId, String data) {
        try {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(postUrl).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("messageId", messageId);
            http.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
            int code = http.getResponseCode();
            http.disconnect();
            return code == 200 ? 0 : -1;
        } catch (IOException e) {
            Log.w("BDSCore", "event post failed: " + messageId, e);
            return -1;
        }
    }

    private void emit(String name, JSONObject params) {
        Callback cb = callback;
        if (cb != null) {
            cb.onCoreEvent(name, params.toString());
        }
    }

    /** A parameter's value: the holder's public field value, as the native layer reads it. */
    static Object param(BDSMessage message, String key) {
        Object holder = message.b == null ? null : message.b.get(key);
        if (holder == null) {
            return null;
        }
        try {
            return holder.getClass().getField("value").get(holder);
        } catch (ReflectiveOperationException e) {
            return holder;
        }
    }

    private static final class Reference {
        final String text;
        final double[] envelope;

        Reference(String text, double[] envelope) {
            this.text = text;
            this.envelope = envelope;
        }
    }

    private final class Session extends Thread {
        final String sn = UUID.randomUUID().toString();
        final String socketAddress;
        final String infile;
        final int endpointMs;
        final boolean multi;
        volatile boolean audioEnded;
        volatile boolean cancelled;
        volatile boolean muted;
        volatile Closeable input;
        int snIndex = 1;
        String lastPartial = "";

        Session(BDSMessage message) {
            super("BDSCore-" + coreName);
            setDaemon(true);
            Object socket = param(message, KEY_SOCKET);
            Object file = param(message, KEY_INFILE);
            Object endpoint = param(message, KEY_ENDPOINT);
            socketAddress = socket == null ? "" : socket.toString();
            infile = file == null ? "" : file.toString();
            endpointMs = endpoint instanceof Number && ((Number) endpoint).intValue() > 0 ? ((Number) endpoint).intValue() : 800;
            multi = Boolean.TRUE.equals(param(message, KEY_MULTI));
        }

        void endAudio() {
            audioEnded = true;
            try {
                Closeable in = input;
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
                // closing only unblocks the reader
            }
        }

        JSONObject base() {
            JSONObject json = new JSONObject();
            try {
                json.put("sn", sn);
                json.put("snIndex", snIndex);
            } catch (JSONException ignored) {
                // keys and values are plain
            }
            return json;
        }

        @Override
        public void run() {
            emit("asr.ready", base());
            List<Reference> references = references();
            boolean heardSpeech = false;
            try (InputStream in = open()) {
                List<Double> utterance = null;
                int silentMs = 0;
                byte[] frame = new byte[FRAME_BYTES];
                int n;
                while (!audioEnded && (n = readFrame(in, frame)) > 0) {
                    double level = muted ? 0 : meanAbs(frame, n);
                    if (utterance == null) {
                        if (level < VOICE_LEVEL) {
                            continue;
                        }
                        utterance = new ArrayList<>();
                        silentMs = 0;
                        if (heardSpeech) {
                            snIndex++;
                            lastPartial = "";
                        }
                        heardSpeech = true;
                        emit("asr.begin", base());
                    }
                    utterance.add(level);
                    silentMs = level < VOICE_LEVEL ? silentMs + n / 32 : 0;
                    if (silentMs >= endpointMs) {
                        conclude(utterance, references);
                        utterance = null;
                        if (!multi) {
                            break;
                        }
                    } else if (utterance.size() % 10 == 0) {
                        partial(utterance, references);
                    }
                }
                if (!cancelled && utterance != null) {
                    conclude(utterance, references);
                } else if (!cancelled && !heardSpeech) {
                    finish(3, 3101, "No speech detected");
                }
            } catch (IOException e) {
                if (!cancelled) {
                    finish(3, 3001, "Audio input failed: " + e.getMessage());
                }
            }
            emit("asr.exit", base());
        }

        InputStream open() throws IOException {
            if (!socketAddress.isEmpty()) {
                LocalSocket socket = new LocalSocket();
                input = socket;
                socket.connect(new LocalSocketAddress(socketAddress));
                // client type 1 (ASR), 4 bytes little-endian
                socket.getOutputStream().write(new byte[]{1, 0, 0, 0});
                return socket.getInputStream();
            }
            if (!infile.isEmpty()) {
                FileInputStream in = new FileInputStream(infile);
                input = in;
                return in;
            }
            throw new IOException("no audio source");
        }

        int readFrame(InputStream in, byte[] frame) throws IOException {
            int total = 0;
            try {
                while (total < frame.length) {
                    int n = in.read(frame, total, frame.length - total);
                    if (n < 0) {
                        break;
                    }
                    total += n;
                }
            } catch (IOException e) {
                if (!audioEnded) {
                    throw e;
                }
            }
            return total;
        }

        void partial(List<Double> utterance, List<Reference> references) {
            double[] heard = trimmed(toArray(utterance));
            String best = "";
            double bestScore = PARTIAL_MATCH;
            for (Reference ref : references) {
                for (int tenth = 1; tenth <= 10; tenth++) {
                    int frames = (int) Math.ceil(ref.envelope.length * tenth / 10.0);
                    double score = similarity(heard, java.util.Arrays.copyOf(ref.envelope, frames));
                    if (score > bestScore) {
                        bestScore = score;
                        best = prefix(ref.text, tenth / 10.0);
                    }
                }
            }
            if (!best.isEmpty() && !best.equals(lastPartial)) {
                lastPartial = best;
                emit("asr.partial", result("partial_result", best, utterance.size()));
            }
        }

        void conclude(List<Double> utterance, List<Reference> references) {
            double[] heard = trimmed(toArray(utterance));
            Reference best = null;
            double bestScore = FINAL_MATCH;
            for (Reference ref : references) {
                double score = similarity(heard, ref.envelope);
                if (score > bestScore) {
                    bestScore = score;
                    best = ref;
                }
            }
            emit("asr.end", base());
            if (best == null) {
                finish(7, 7001, "No recognition result match");
                return;
            }
            emit("asr.partial", result("final_result", best.text, utterance.size()));
            finish(0, 0, "Speech Recognize success.");
        }

        JSONObject result(String type, String text, int frames) {
            JSONObject json = base();
            try {
                JSONObject origin = new JSONObject();
                origin.put("sn", sn);
                origin.put("err_no", 0);
                origin.put("raf", frames);
                origin.put("result", new JSONObject().put("word", new JSONArray().put(text)));
                json.put("result_type", type);
                json.put("best_result", text);
                json.put("results_recognition", new JSONArray().put(text));
                json.put("origin_result", origin);
                json.put("error", 0);
            } catch (JSONException ignored) {
                // keys and values are plain
            }
            return json;
        }

        void finish(int error, int subError, String desc) {
            JSONObject json = base();
            try {
                json.put("error", error);
                json.put("sub_error", subError);
                json.put("desc", desc);
            } catch (JSONException ignored) {
                // keys and values are plain
            }
            emit("asr.finish", json);
        }

        List<Reference> references() {
            List<Reference> list = new ArrayList<>();
            List<File> dirs = new ArrayList<>();
            if (!infile.isEmpty() && new File(infile).getAbsoluteFile().getParentFile() != null) {
                dirs.add(new File(infile).getAbsoluteFile().getParentFile());
            }
            String corpus = System.getProperty(CORPUS_PROPERTY, "");
            if (!corpus.isEmpty()) {
                dirs.add(new File(corpus));
            }
            for (File dir : dirs) {
                File[] files = dir.listFiles((d, name) -> name.endsWith(".pcm"));
                for (File pcm : files == null ? new File[0] : files) {
                    File txt = new File(dir, pcm.getName().substring(0, pcm.getName().length() - 4) + ".txt");
                    try {
                        if (txt.isFile()) {
                            String text = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8).trim();
                            list.add(new Reference(text, trimmed(envelope(Files.readAllBytes(pcm.toPath())))));
                        }
                    } catch (IOException e) {
                        Log.w("BDSCore", "reference unreadable: " + pcm, e);
                    }
                }
            }
            return list;
        }
    }

    /** Mean absolute value of each 512-sample frame. */
    static double[] envelope(byte[] pcm) {
        int frames = (pcm.length + FRAME_BYTES - 1) / FRAME_BYTES;
        double[] env = new double[frames];
        for (int f = 0; f < frames; f++) {
            int from = f * FRAME_BYTES;
            int n = Math.min(FRAME_BYTES, pcm.length - from);
            env[f] = meanAbs(java.util.Arrays.copyOfRange(pcm, from, from + n), n);
        }
        return env;
    }

    static double meanAbs(byte[] pcm, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            sum += Math.abs((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
        }
        return samples == 0 ? 0 : sum / samples;
    }

    /** The envelope from its first to its last voiced frame. */
    static double[] trimmed(double[] env) {
        int from = 0;
        int to = env.length;
        while (from < to && env[from] < VOICE_LEVEL) {
            from++;
        }
        while (to > from && env[to - 1] < VOICE_LEVEL) {
            to--;
        }
        return java.util.Arrays.copyOfRange(env, from, to);
    }

    /** Correlation of two envelopes stretched to the same number of points (durations may differ). */
    static double similarity(double[] a, double[] b) {
        if (a.length == 0 || b.length == 0) {
            return 0;
        }
        double[] x = stretch(a);
        double[] y = stretch(b);
        double mx = 0, my = 0;
        for (int i = 0; i < POINTS; i++) {
            mx += x[i] / POINTS;
            my += y[i] / POINTS;
        }
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < POINTS; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
            syy += (y[i] - my) * (y[i] - my);
        }
        double flat = 1e-6 * POINTS * Math.max(mx * mx, my * my);
        if (sxx <= flat || syy <= flat) {
            // a steady level on both sides matches when the levels are alike
            return sxx <= flat && syy <= flat ? Math.min(mx, my) / Math.max(mx, my) : 0;
        }
        return sxy / Math.sqrt(sxx * syy);
    }

    static double[] stretch(double[] env) {
        double[] out = new double[POINTS];
        for (int i = 0; i < POINTS; i++) {
            double pos = env.length == 1 ? 0 : i * (env.length - 1) / (double) (POINTS - 1);
            int lo = (int) pos;
            int hi = Math.min(lo + 1, env.length - 1);
            out[i] = env[lo] + (env[hi] - env[lo]) * (pos - lo);
        }
        return out;
    }

    static double[] toArray(List<Double> values) {
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }

    /** The first part of text: by words when it has spaces, else by characters. */
    static String prefix(String text, double fraction) {
        String[] words = text.split(" ");
        if (words.length > 1) {
            return String.join(" ", java.util.Arrays.copyOf(words, (int) Math.round(words.length * fraction)));
        }
        int[] cps = text.codePoints().toArray();
        return new String(cps, 0, (int) Math.round(cps.length * fraction));
    }
}
