/*
 * Sets up the local socket through which audio streams are served inside this process.
 * createServer keeps one MicrophoneServer per audio type in instances, and each construction
 * registers a MicrophoneStream with that type's settings in clients. Only the first construction
 * opens the single shared LocalServerSocket and starts the SocketAcceptThread, so every type
 * returns the same socket name. When a client later connects and names its type, the accept thread
 * calls createInputStream to build that type's source stream from the stored settings.
 */
package app.audio;

import android.net.LocalServerSocket;
import android.text.TextUtils;

import app.ota.AlgorithmHolder;
import app.ota.AlgorithmManager;
import app.speechutil.SpeechUtils;
import app.util.CommonUtils;

import com.baidu.speech.utils.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import speech.asr.AsrManager;

public final class MicrophoneServer {
    public static LocalServerSocket serverSocket;
    public String socketAddress = "";
    public InputStream inputStream = null;
    public static String instanceId = UUID.randomUUID().toString();
    public static final HashMap instances = new HashMap();
    /**
     * Keyed by audio type string; the accept thread looks up here the decimal form of the client
     * type each connection sends.
     */
    public static final ConcurrentHashMap clients = new ConcurrentHashMap();
    public static boolean serverCreated = false;

    public MicrophoneServer(String audioType, String inputFile, int sampleBits, int audioSource, long startPkgIndex, boolean isMulti) throws IOException {
        MicrophoneStream microphoneStream = new MicrophoneStream();
        microphoneStream.audioType = "";
        microphoneStream.inputFile = "";
        microphoneStream.sampleBits = 16;
        microphoneStream.audioType = audioType;
        microphoneStream.inputFile = inputFile;
        microphoneStream.sampleBits = sampleBits;
        microphoneStream.audioSource = audioSource;
        microphoneStream.startPackageIndex = startPkgIndex;
        microphoneStream.multi = isMulti;
        // A later construction with the same type replaces the stored settings.
        clients.put(audioType, microphoneStream);
        // Only the first construction opens the socket; later ones reuse it. The accept thread
        // keeps a reference to this first instance, and each built input stream is stored there.
        if (!serverCreated) {
            AlgorithmManager algorithmHolder = AlgorithmHolder.instance;
            algorithmHolder.init(AsrManager.appContext);
            instanceId = UUID.randomUUID().toString();
            // The socket name joins a fresh random UUID and the current millisecond time, in the
            // form <uuid>_<millis>, so each opening gets a distinct name.
            String str = instanceId + "_" + System.currentTimeMillis();
            LogUtil.e("i", CommonUtils.concatStrings("MicrophoneServer socketAddress: ", str));
            serverSocket = new LocalServerSocket(str);
            serverCreated = true;
            new SocketAcceptThread(this).start();
        }
        this.socketAddress = serverSocket.getLocalSocketAddress().getName();
        LogUtil.b("i", "MicrophoneServer instance " + serverSocket + ", audioType(1: 识别流; 2: 唤醒流)=" + audioType);
    }

    public static String createServer(String type, String infile, int sampleBits, int audioSource, long startPkgIndex, boolean isMulti) {
        String str = "";
        LogUtil.b("i", "MicrophoneServer create audioType: " + type + ",infile: " + infile + ",audioSource: " + audioSource + ",startPkgIndex: " + startPkgIndex + ",isMulti: " + isMulti);
        HashMap hashMap = instances;
        synchronized (hashMap) {
            MicrophoneServer microphoneServer = (MicrophoneServer) hashMap.get(type);
            // An existing entry wins: a later call with the same type ignores its new arguments
            // and just returns the stored address.
            if (microphoneServer == null) {
                try {
                    MicrophoneServer microphoneServer2 = new MicrophoneServer(type, infile, sampleBits, audioSource, startPkgIndex, isMulti);
                    hashMap.put(type, microphoneServer2);
                } catch (Exception e) {
                    // If construction fails nothing is stored. The lookup below then throws
                    // NullPointerException, which is caught, so the method returns an empty
                    // string.
                    e.printStackTrace();
                }
            }
            try {
                str = ((MicrophoneServer) hashMap.get(type)).socketAddress;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            LogUtil.b("i", "create sPorts.size: " + hashMap.size() + ",serverPort:" + str);
        }
        return str;
    }

    public static InputStream createInputStream(MicrophoneServer mars, String audioType, String inputFile, int sampleBits, int audioSource, long startPkgIndex, boolean isMulti) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String str = SpeechUtils.feedReflectMethod;
        InputStream stream = null;
        // a value of the form "#class.method(" names a static method that supplies the source stream
        if (!TextUtils.isEmpty(str) && str.startsWith("#")) {
            // The greedy first group takes everything up to the last # or . before the opening
            // parenthesis, so #com.x.Feeder.open( gives class com.x.Feeder and method open. The
            // method is invoked with no arguments and a null receiver, so it must be static;
            // reflection exceptions propagate to the caller.
            Matcher matcher = Pattern.compile("^#(.*)[#.](.*?)\\(").matcher(str);
            if (matcher.find()) {
                String group = matcher.group(1);
                String group2 = matcher.group(2);
                Class<?> cls = Class.forName(group);
                stream = (InputStream) cls.getMethod(group2, new Class[0]).invoke(null, new Object[0]);
            }
        }
        LogUtil.b("i", "createInputStream audioType: " + audioType + " infile: " + inputFile);
        // A non-empty input file replaces any reflective stream with a file-backed
        // MultiSourceInputStream; if the file is missing the error is only printed.
        if (!TextUtils.isEmpty(inputFile)) {
            MultiSourceInputStream multiSourceInputStream = new MultiSourceInputStream();
            stream = multiSourceInputStream;
            try {
                multiSourceInputStream.source = new FileInputStream(inputFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Type 2 gets a ModeInputStream with mode 1 and type 1 one with mode 0; type 3 gets a
        // MultiSourceInputStream, and any other type gets null.
        return audioType.equals("2") ? new ModeInputStream(audioSource, sampleBits, 1, startPkgIndex, stream, isMulti) : audioType.equals("1") ? new ModeInputStream(audioSource, sampleBits, 0, startPkgIndex, stream, isMulti) : "3".equals(audioType) ? new MultiSourceInputStream(audioSource, stream, startPkgIndex, isMulti) : null;
    }
}
