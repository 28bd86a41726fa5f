/*
 * Holds configuration in mutable public static fields and offers stateless helpers for files,
 * JSON, Base64, system properties and interleaved 16-bit PCM. The only state shared between
 * helpers is debugDir: genDebugDir writes it and getDebugDir reads it, so genDebugDir must run
 * first for getDebugDir to return anything but an empty string. The audio helpers treat each
 * sample as two consecutive bytes and a frame as one sample per channel in order;
 * insertToMultiAudio and selectMonoAudio are inverses for one channel slot.
 */
package app.speechutil;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.speech.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static switches for AEC, OTA, logging and debug dumps and the model paths, plus helpers for
 * JSON, Base64 and 16-bit PCM buffers. The static block below sets every switch but OTA to on and
 * the single-channel default.
 */
public abstract class SpeechUtils {
    public static String aecModelPath;
    public static String serverHost;
    public static String agentUrl;
    public static boolean enableDebugDump;
    public static boolean enableFileLog;
    public static boolean enableAec;
    public static boolean enableStats;
    public static String otaVadModelPath;
    public static String otaWakModelPath;
    public static String otaAecModelPath;
    public static String otaUpdatePath;
    public static String otaBuildinPath;
    public static String otaRootPath;
    public static int channelCount;
    public static String feedReflectMethod;
    /**
     * Written by genDebugDir; getDebugDir uses it only when it is an absolute path.
     */
    public static String debugDir;
    public static boolean enableOta;
    public static final int DEFAULT_FLAG = 0;
    public static final int FLAG_T = 0;
    public static final int FLAG_U = 0;
    public static final int FLAG_V = 0;

    static {
        serverHost = "";
        agentUrl = "";
        channelCount = 1;
        enableAec = true;
        enableFileLog = true;
        enableDebugDump = true;
        enableStats = true;
        otaVadModelPath = "";
        otaWakModelPath = "";
        otaAecModelPath = "";
        otaUpdatePath = "";
        otaBuildinPath = "";
        otaRootPath = "";
        feedReflectMethod = "#com.baidu.speech.demo.ActivityFeed.getMicStream()";
    }

    /**
     * Adds the pair only when the map is non-null and the key is non-empty and absent; an existing
     * key keeps its old value and is logged, while a null map or empty key is ignored silently. A
     * null value is stored like any other.
     */
    public static void putIfAbsent(HashMap hashMap, String key, String value) {
        if (hashMap != null && !TextUtils.isEmpty(key) && !hashMap.containsKey(key))
        {
            hashMap.put(key, value);
            return;
        }
        if (hashMap != null && !TextUtils.isEmpty(key) && hashMap.containsKey(key))
        {
            LogUtil.b("b", ((new StringBuilder()).append(key).append(" already exist in map, skip it").toString()));
            return;
        } else
        {
            return;
        }
    }

    /**
     * Streams the asset to copyTo in 1024-byte chunks until read returns -1. Failures are only
     * printed, so the caller cannot tell them from success; the output is opened after the asset,
     * so a missing asset creates no file, while an error mid-copy leaves a partial one. Both
     * streams are closed in finally.
     */
    public static void copyAsset(Context context, String copyFrom, String copyTo) {

        byte buffer[] = null;
        File f=new File(copyTo);
        FileOutputStream outputStream=null;
        InputStream inputStream=null;
        try {
            inputStream=context.getResources().getAssets().open(copyFrom);
            outputStream=new FileOutputStream(copyTo);
            buffer=new byte[1024];
            int length;
            while((length=inputStream.read(buffer,0,1024))>=0){
                outputStream.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(outputStream!=null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Creates filePath and any missing parents with mkdirs; an existing path, file or directory,
     * is only logged, and a failed mkdirs is logged without an exception.
     */
    public static void createDir(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            LogUtil.e("b", "创建目录失败，目标目录已存在！");
            return;
        }
        if (!filePath.endsWith(File.separator))
        {
            filePath = (new StringBuilder()).append(filePath).append(File.separator).toString();
        }
        if (file.mkdirs())
        {
            LogUtil.e("b", "创建成功！");
            return;
        } else
        {
            LogUtil.c("b", "创建目录失败！");
            return;
        }
    }
    /**
     * 64 output characters indexed by a 6-bit value 0..63; encodeBase64 looks them up here, while
     * decodeBase64 reverses the mapping with range arithmetic.
     */
    public static final byte BASE64_ALPHABET[] = {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
        75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
        85, 86, 87, 88, 89, 90, 97, 98, 99, 100,
        101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
        111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
        121, 122, 48, 49, 50, 51, 52, 53, 54, 55,
        56, 57, 43, 47
    };
    /**
     * Returns the decoded bytes, an empty array for input shorter than 4 bytes, or null as soon as
     * a character outside the alphabet, whitespace and trailing padding appears. The scratch
     * buffer is sized from the raw length, e.g. 8 input bytes give room for 6, and the result is
     * trimmed to the bytes actually produced.
     */
    public static byte[] decodeBase64(byte input[])
    {
        int length = input.length;
        int maxLength = (length / 4) * 3;
        if (maxLength == 0)
        {
            return (new byte[0]);
        }
        byte decoded[] = new byte[maxLength];
        int padding = 0;
        int last;
        // strip trailing whitespace and '=' padding, counting the padding characters
        while ((last = input[-1 + length]) == 10 || last == 13 || last == 32 || last == 9 || last == 61)
        {
            if (last == 61)
            {
                padding++;
            }
            length--;
        }

        int bits = 0;
        int outPos = 0;
        int charCount = 0;
        // Each accepted character shifts 6 more bits into bits; older bits fall off the top of the
        // int, but after every fourth character the low 24 bits hold exactly that group and are
        // written as 3 bytes.
        for (int pos = 0; pos < length; pos++)
        {
            byte current = input[pos];
            // Whitespace inside the input is skipped and not counted in charCount, so the newlines
            // encodeBase64 inserts do not break the 4-character grouping.
            if (current == 10 || current == 13 || current == 32 || current == 9)
            {
                continue;
            }
            int value;
            // The range checks turn the 64 alphabet characters into 0..63: for example byte 97
            // becomes 97 - 71 = 26 and byte 48 becomes 48 + 4 = 52, matching positions 26 and 52
            // of BASE64_ALPHABET.
            if (current >= 65 && current <= 90)
            {
                value = current - 65;
            } else
            if (current >= 97 && current <= 122)
            {
                value = current - 71;
            } else
            if (current >= 48 && current <= 57)
            {
                value = current + 4;
            } else
            if (current == 43)
            {
                value = 62;
            } else
            if (current == 47)
            {
                value = 63;
            } else
            {
                return null;
            }
            bits = (bits << 6) + (byte)value;
            if (charCount % 4 == 3)
            {
                decoded[outPos] = (byte)((0xff0000 & bits) >> 16);
                int next = outPos + 1;
                decoded[next] = (byte)((0xff00 & bits) >> 8);
                decoded[next + 1] = (byte)(bits & 0xff);
                outPos += 3;
            }
            charCount++;
        }
        // A padded last group leaves 18 bits (one '=') or 12 bits (two); shifting left by 6 or 12
        // aligns them to 24, then 2 or 1 bytes are emitted. Example: 4 input characters with one
        // '=' give maxLength 3, three data characters and a 2-byte result.
        if (padding > 0)
        {
            int shifted = bits << 6 * padding;
            int next = outPos + 1;
            decoded[outPos] = (byte)((0xff0000 & shifted) >> 16);
            if (padding == 1)
            {
                outPos = next + 1;
                decoded[next] = (byte)((0xff00 & shifted) >> 8);
            } else
            {
                outPos = next;
            }
        }
        byte result[] = new byte[outPos];
        System.arraycopy(decoded, 0, result, 0, outPos);
        return result;
    }
    /**
     * Encodes each 3 input bytes as 4 characters and the last 1 or 2 bytes as a padded group of 4.
     * The buffer adds estimated/76 bytes for newlines and 3 for rounding and padding, e.g. 2 input
     * bytes give estimated 2 and a 5-byte buffer for the 4 output characters.
     */
    public static String encodeBase64(byte data[])
    {
        int estimated = 4 * data.length / 3;
        byte encoded[] = new byte[estimated / 76 + 3 + estimated];
        int fullLength = data.length - data.length % 3;
        int outPos = 0;
        int lineBreaks = 0;
        for (int pos = 0; pos < fullLength; pos += 3)
        {
            encoded[outPos] = BASE64_ALPHABET[(data[pos] & 0xff) >> 2];
            encoded[outPos + 1] = BASE64_ALPHABET[((data[pos] & 3) << 4) | ((data[pos + 1] & 0xff) >> 4)];
            encoded[outPos + 2] = BASE64_ALPHABET[((data[pos + 1] & 0xf) << 2) | ((data[pos + 2] & 0xff) >> 6)];
            encoded[outPos + 3] = BASE64_ALPHABET[data[pos + 2] & 0x3f];
            int next = outPos + 4;
            // next - lineBreaks counts only encoded characters, so a newline (10) follows every 76
            // of them, i.e. every 19 groups; a 57-byte input therefore ends with a newline.
            if ((next - lineBreaks) % 76 == 0 && next != 0)
            {
                encoded[next] = 10;
                next++;
                lineBreaks++;
            }
            outPos = next;
        }
        // Leftover bits are zero-filled to a 6-bit boundary: 1 byte yields 2 characters plus two
        // '=' (61), 2 bytes yield 3 characters plus one.
        int remainder = data.length % 3;
        if (remainder == 1)
        {
            encoded[outPos] = BASE64_ALPHABET[(data[fullLength] & 0xff) >> 2];
            encoded[outPos + 1] = BASE64_ALPHABET[(data[fullLength] & 3) << 4];
            encoded[outPos + 2] = 61;
            encoded[outPos + 3] = 61;
            outPos += 4;
        } else
        if (remainder == 2)
        {
            encoded[outPos] = BASE64_ALPHABET[(data[fullLength] & 0xff) >> 2];
            encoded[outPos + 1] = BASE64_ALPHABET[((data[fullLength] & 3) << 4) | ((data[fullLength + 1] & 0xff) >> 4)];
            encoded[outPos + 2] = BASE64_ALPHABET[(data[fullLength + 1] & 0xf) << 2];
            encoded[outPos + 3] = 61;
            outPos += 4;
        }
        // Every byte written is ASCII, so each becomes one char; only the first outPos bytes are
        // used, dropping spare buffer space.
        try {
            return new String(encoded, 0, outPos, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Formats the current time in the default time zone as yyyyMMdd-HHmmss, 15 characters, and
     * logs it before returning.
     */
    public static String getCurrentTime() {
        String s = (new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA)).format(Long.valueOf(System.currentTimeMillis()));
        LogUtil.b("b", ((new StringBuilder()).append("getCurrentTime is ").append(s).toString()));
        return s;
    }

    /**
     * Returns debugDir's absolute path, creating the directory if missing, only when debugDir is
     * non-empty and starts with the separator; a relative or unset value yields an empty string.
     */
    public static String getDebugDir() {
        if (!TextUtils.isEmpty(debugDir) && debugDir.startsWith(File.separator))
        {
            File file = new File(debugDir);
            if (!file.exists())
            {
                file.mkdirs();
            }
            return file.getAbsolutePath();
        } else
        {
            return "";
        }
    }

    public static int getChannelCount() {
        return channelCount;
    }

    /**
     * Date only, in the default time zone as yyyy-MM-dd, logged before returning.
     */
    public static String getToday() {
        Date date = new Date();
        String s = (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)).format(date);
        LogUtil.b("b", ((new StringBuilder()).append("today is ").append(s).toString()));
        return s;
    }

    /**
     * Writes one mono 16-bit stream into slot channelIndex of an interleaved buffer, leaving other
     * slots' bytes untouched so repeated calls can fill each channel. multi must be non-empty and
     * exactly channels times mono's length, else the call only logs; with one channel the buffer
     * is copied whole.
     */
    public static void insertToMultiAudio(byte mono[], int channelIndex, int channels, byte multi[]) {
        if (multi == null || mono == null || channelIndex >= channels || channels <= 0)
        {
            LogUtil.c("b", ((new StringBuilder()).append("insertToMultiAudio buffer or channel error! channel: ").append(channels).toString()));
            return;
        }
        int multiLength = multi.length;
        int monoLength = mono.length;
        if (multiLength != 0 && multiLength == monoLength * channels)
        {
            if (channels < 2)
            {
                System.arraycopy(mono, 0, multi, 0, multiLength);
                return;
            }
            // Example with channels 2 and channelIndex 1: mono bytes 0,1 go to multi 2,3 and bytes
            // 2,3 to multi 6,7, stepping 4 bytes per frame. The loop ends once either array has no
            // complete 2-byte sample left.
            int outPos = channelIndex * 2;
            int inPos = 0;
            do
            {
                int nextIn = inPos + 1;
                if (nextIn >= monoLength)
                {
                    break;
                }
                int nextOut = outPos + 1;
                if (nextOut >= multiLength)
                {
                    break;
                }
                multi[outPos] = mono[inPos];
                multi[nextOut] = mono[nextIn];
                outPos += channels * 2;
                inPos += 2;
            } while (true);
        } else
        {
            LogUtil.c("b", ((new StringBuilder()).append("selectMonoAudio len error: ").append(multiLength).append(", ").append(monoLength).append(", ").append(monoLength).toString()));
        }
    }

    /**
     * Copies count bytes one at a time; a null or empty array, a count of zero or less, or a range
     * running past either array's end returns without copying or reporting anything.
     */
    public static void copyBytes(byte source[], int sourcePos, byte target[], int targetPos, int count)
    {
        if (source == null || target == null || count <= 0 || source.length == 0 || target.length == 0 || sourcePos + count > source.length || targetPos + count > target.length)
        {
            return;
        }
        for (int index = 0; index < count; index++)
        {
            target[targetPos + index] = source[sourcePos + index];
        }

    }
    /**
     * Copies every entry of map into target, overwriting keys target already has, and returns
     * target; a null target is replaced by a new object built from map, and an empty map returns
     * target or a new empty object. map must be non-null since size() is called first. A
     * JSONException is logged and ends the loop, so target may come back partly merged.
     */
    public static JSONObject mergeJsonObj(JSONObject target, HashMap map) {
        if (map.size() == 0) {
            return target == null ? new JSONObject() : target;
        }
        LogUtil.b("b", (new StringBuilder()).append("mergeJsonObj map to json: ").append(new JSONObject(map)).toString());
        if (target == null)
            return new JSONObject(map);
        try {
            for (Iterator iterator = (new JSONObject(map)).keys(); iterator.hasNext();) {
                String key = String.valueOf(iterator.next());
                JSONObject mapJson = new JSONObject(map);
                target.put(key, mapJson.opt(key));
            }

        }
        catch (JSONException e) {
            LogUtil.f("b", e);
        }
        return target;
    }

    /**
     * Runs getprop with key appended and returns the first line printed, or null if the process
     * prints nothing. An IOException yields an empty string; the finally block still destroys the
     * process and closes the reader before either return.
     */
    public static String getSystemProperty(String key) {
        String ret;

        BufferedReader bufferedReader=null;
        Process process=null;
        try {
            process=Runtime.getRuntime().exec("getprop ".concat(key));
            bufferedReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            ret= bufferedReader.readLine();

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }finally{
            if(process!=null){
                process.destroy();
            }
            if(bufferedReader!=null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
    /**
     * Puts the pair unless key is empty or value is null; any exception from put, including one
     * from a null json, is printed and logged instead of thrown.
     */
    public static void safePut(JSONObject json, String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null)
            return;
        try {
            json.put(key, value);
        }
        catch (Exception e) {
            e.printStackTrace();
            LogUtil.c("b", (new StringBuilder()).append("safePut error: ").append(e).toString());
        }
    }

    /**
     * The default comes first. Surrounding whitespace is trimmed, so " 42 " gives 42, while "4x",
     * an out-of-range number or an empty or null string gives defaultValue.
     */
    public static int parseIntOrDefault(int defaultValue, String str) {
        int ret = defaultValue;
        if (!TextUtils.isEmpty(str))
            try {
                str = str.trim();
                ret = Integer.parseInt(str);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return defaultValue;
            }
        return ret;
    }

    /**
     * Copies slot channelIndex out of an interleaved buffer into mono, under the same length rule
     * and single-channel shortcut as insertToMultiAudio. Example with channels 4 and channelIndex
     * 2: multi bytes 4,5 go to mono 0,1 and bytes 12,13 to mono 2,3, since each frame spans 8
     * bytes.
     */
    public static void selectMonoAudio(byte multi[], int channels, int channelIndex, byte mono[]) {
        if (multi == null || mono == null || channelIndex >= channels)
        {
            LogUtil.c("b", (new StringBuilder()).append("selectMonoAudio buffer or channel error! channel: ").append(channels).toString());
            return;
        }
        int multiLength = multi.length;
        int monoLength = mono.length;
        if (multiLength == 0 || multiLength != monoLength * channels)
        {
            LogUtil.c("b", ((new StringBuilder()).append("selectMonoAudio len error: ").append(multiLength).append(", ").append(monoLength).append(", ").append(monoLength).toString()));
            return;
        }
        if (channels < 2)
        {
            System.arraycopy(multi, 0, mono, 0, multiLength);
            return;
        }
        int outPos = 0;
        int inPos = channelIndex * 2;
        do
        {
            int nextOut = outPos + 1;
            if (nextOut >= monoLength)
            {
                break;
            }
            int nextIn = inPos + 1;
            if (nextIn >= multiLength)
            {
                break;
            }
            mono[outPos] = multi[inPos];
            mono[nextOut] = multi[nextIn];
            inPos += channels * 2;
            outPos += 2;
        } while (true);
    }

    /**
     * Sets debugDir to relateDir plus a separator and a MMdd_HHmmss timestamp and creates that
     * directory, so calls in different seconds get separate folders; an empty or null relateDir
     * sets debugDir to an empty string, which makes getDebugDir return an empty string too.
     */
    public static void genDebugDir(String relateDir) {
        String fullDir ="";
        if (!TextUtils.isEmpty(relateDir)) {
            String curTime = (new SimpleDateFormat("MMdd_HHmmss", Locale.CHINA)).format(new Date());
            if (!TextUtils.isEmpty(relateDir) && !relateDir.endsWith(File.separator))
                relateDir = (new StringBuilder()).append(relateDir).append(File.separator).toString();
            fullDir = (new StringBuilder()).append(relateDir).append(curTime).toString();
            File file = new File(fullDir);
            if (!file.exists())
                file.mkdirs();
            LogUtil.b("b", (new StringBuilder()).append("genDebugDir fullDir: ").append(fullDir).toString());
        }
        debugDir = fullDir;
    }

    /**
     * Each 4-byte stereo frame gives its first 2 bytes to left and its last 2 to right, e.g. an
     * 8-byte buffer puts bytes 0,1,4,5 in left and 2,3,6,7 in right. left and right must be
     * non-null and equal in length, half of stereo's, or the call logs and returns.
     */
    public static void splitAudio(byte stereo[], byte left[], byte right[])
    {
        if (stereo == null)
        {
            LogUtil.c("b", ((new StringBuilder()).append("splitAudio buffer or channel error! channel: ").append(2).toString()));
            return;
        }
        int stereoLength = stereo.length;
        int leftLength = left.length;
        int rightLength = right.length;
        if (stereoLength == 0 || leftLength != rightLength || stereoLength != leftLength * 2)
        {
            LogUtil.c("b", ((new StringBuilder()).append("splitAudio len error: ").append(stereoLength).append(", ").append(leftLength).append(", ").append(rightLength).toString()));
            return;
        }
        for (int pos = 0; pos < stereoLength; pos += 4)
        {
            left[pos / 2] = stereo[pos];
            left[pos / 2 + 1] = stereo[pos + 1];
            right[pos / 2] = stereo[pos + 2];
            right[pos / 2 + 1] = stereo[pos + 3];
        }

    }

    /**
     * Never returns null: an empty or null string, or one that does not parse as a JSON object,
     * gives a new empty object, with the parse error printed.
     */
    public static JSONObject toJsonObject(String str) {
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(str)) {
            try {
                return new JSONObject(str);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}
