/*
 * Bundles several unrelated roles in one class, chosen by the kind value each constructor fixes
 * and kept in three untyped slots. Kind 0 decides which speech model files are loaded. It
 * configures the OTA client, copies readied model files into an update directory or reverts to the
 * built-in copies, and records algorithm name to path pairs in its map. Other kinds hold a wrapped
 * AES storage key, AES-CMAC subkeys, an OAID provider found by reflection, an event logger, key
 * builder inputs, or a parsed keyset whose getPrimitive builds a kind 5 primitive set. Methods
 * cast the slots to the types their role stores, so a method called on an instance of another kind
 * fails with ClassCastException or a null dereference. For kind 0, initOta sets the static
 * SpeechUtils paths that init, checkAllLatestResVer and otaRevert all share, so it has to run
 * first.
 */
package app.ota;

import app.oaid.IdCallback;
import app.oaid.IdFailure;

import app.crypto.ByteTransform;

import app.encoders.Encoder;
import app.encoders.EncodingException;
import app.encoders.ObjectEncoder;

import app.encoding.ProtoEncoderContext;

import app.errors.KeySerializationException;

import app.inject.FactoryProvider;

import app.keyset.KeyEntry;
import app.keyset.KeysetInfoBuilder;
import app.keyset.KeysetSource;

import transport.TransportEvent;

import app.mac.AesCmacKey;
import app.mac.AesCmacParameters;
import crypto.mac.HashType;
import app.mac.HmacKey;
import crypto.mac.HmacParams;

import app.net.OtaHost;

import app.log.Logger2;

import com.google.crypto.tink.Aead;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.OutputPrefixType;

import app.provider.Provider2;

import app.resources.AlgorithmResources;
import app.resources.ModelNameMap;

import app.runtime.DownloadService;
import app.runtime.Event;
import app.runtime.EncodedPayload;
import app.runtime.EventInternal;
import app.runtime.TransportContext;

import app.scheduling.Decoder;
import app.scheduling.Engine;
import app.scheduling.SchedulerConfig;
import app.scheduling.WorkScheduler;

import app.siv.AesSivKey;
import app.siv.AesSivParameters;
import app.siv.SivVariant;

import app.speech.event.PrimitiveMap;
import app.speech.event.PrimitiveRegistry;

import app.speechutil.AppIdentity;
import app.speechutil.Md5Util;
import app.speechutil.SpeechUtils;

import app.storage.ResultHandler;

import app.store.DownloadConfig;
import app.store.KeyData;

import app.support.FallbackHelper;

import solteto.SoltetoManager;

import app.util.AesEaxKey;
import app.util.AesEaxParameters;
import app.util.AesGcmKey;
import app.util.AesGcmParameters;
import app.util.AesGcmSivKey;
import app.util.AesGcmSivParameters;
import app.util.CommonUtils;
import app.util.Variant;

import app.valueencoder.FallbackEncoder;

import crypto.primitive.KeysetEntry;
import crypto.primitive.PrimitiveWrapper;

import futures.WorkQueue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.baidu.algota.OtaServiceJNI;
import com.baidu.speech.core.BDSCoreJniInterface;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.LogUtil;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.Registry;
import com.google.crypto.tink.internal.MonitoringAnnotations;
import com.google.crypto.tink.internal.MutablePrimitiveRegistry;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.mac.internal.AesUtil;
import com.google.crypto.tink.subtle.EngineFactory;
import com.google.crypto.tink.subtle.Validators;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import device.IdProvider;

import event.WpErrorEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import task.scheduler.DefaultJobRunner;
import task.scheduler.JobRunner;

import transport.Encoding;
import transport.Priority;

/**
 * Multi-purpose holder; {@code kind} selects which role an instance plays and
 * how {@code first}, {@code second} and {@code third} are interpreted.
 */
public class OtaManager implements ByteTransform, IdProvider, FactoryProvider, AlgorithmManager {
    /**
     * Equals the kind set by the no-argument constructor, which creates the model-path manager
     * role.
     */
    public static final int INITIAL_KIND = 0;
    /**
     * Fixed at construction and read only by get() and toString(); the other methods never check
     * it and simply assume the slot types their role needs.
     */
    public final int kind;
    /**
     * Role-dependent: the name-to-path map for kind 0, the label for kind 1, the Keyset for kind
     * 4, the prefix map for kind 5, the AES key for kind 13, the Cipher for kind 16, the reflected
     * Class for kind 17, the TransportContext for kind 20, a provider for kind 21, or the
     * parameters or key size for the builder methods.
     */
    public Object first;
    /**
     * Role-dependent: the synchronized list for kind 0, the sentinel list head for kind 1, the
     * parsed-key list for kind 4, the primary entry for kind 5, the first CMAC subkey for kind 13,
     * the SecureRandom for kind 16, the provider instance for kind 17 (whose presence isSupported
     * reports), or key material for the builders.
     */
    public Object second;
    /**
     * Role-dependent: the application Context that init and initOta store for kind 0 and that kind
     * 17 keeps, the same sentinel head for kind 1, annotations for kinds 4 and 5, the second CMAC
     * subkey for kind 13, the storage AES key for kind 16, the DownloadService for kind 20, or the
     * ID requirement for the key builders.
     */
    public Object third;

    /**
     * Leaves all three slots null, which suits roles whose slots are filled afterwards, such as
     * setKeySize writing first.
     */
    public OtaManager(int kind) {
        this.kind = kind;
    }

    /**
     * Stores the three slots as given, without checks; the builder methods are the ones that
     * reject null parameters or key material, and they do so only when called.
     */
    public OtaManager(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * Sets up the storage cipher role (kind 16). It reuses an AES key whose wrapped Base64 form
     * sits in a private SharedPreferences file. Failing that, it generates a fresh key, wraps it
     * with the public key of the certificate stored under the alias in config.value in the
     * AndroidKeyStore, and saves the wrapped form. The Cipher is created before the stored key is
     * read, so a missing cipher algorithm fails construction even when a usable key exists.
     */
    public OtaManager(Context context, DownloadConfig config) throws Exception {
        this.kind = 16;
        this.second = new SecureRandom();
        String keyPreferenceName = getKeyPreferenceName();
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSecureKeyStorage", 0);
        SharedPreferences.Editor editorEdit = sharedPreferences.edit();
        String string = sharedPreferences.getString(keyPreferenceName, null);
        this.first = createCipher();
        // A stored key that unwraps is reused and construction ends here. A decode or unwrap
        // failure is only logged and falls through, so a new key is generated and its wrapped form
        // overwrites the stored entry.
        if (string != null) {
            try {
                this.third = config.unwrapKey(Base64.decode(string, 0));
                return;
            } catch (Exception e) {
                Log.e("StorageCipher18Impl", "unwrap key failed", e);
            }
        }
        // 128-bit AES key drawn from the same SecureRandom that encrypt later uses for its IVs.
        byte[] bArr = new byte[16];
        ((SecureRandom) this.second).nextBytes(bArr);
        SecretKeySpec secretKeySpec = new SecretKeySpec(bArr, "AES");
        this.third = secretKeySpec;
        // load(null) opens the platform key store, which needs no stream or password. The key pair
        // must already exist under the alias: this code only looks up its certificate, and a
        // missing certificate or public key aborts construction with a plain Exception.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String str = (String) config.value;
        Certificate certificate = keyStore.getCertificate(str);
        if (certificate == null) {
            throw new Exception(CommonUtils.concatStrings("No certificate found under alias: ", str));
        }
        PublicKey publicKey = certificate.getPublicKey();
        if (publicKey == null) {
            throw new Exception(CommonUtils.concatStrings("No key found under alias: ", str));
        }
        Cipher wrapCipher = config.getWrapCipher();
        // Mode 3 is Cipher.WRAP_MODE. The wrapping cipher and its parameter spec both come from
        // config, so they have to agree with what config.unwrapKey uses on the next start, or the
        // stored key will not unwrap.
        wrapCipher.init(3, publicKey, config.getParameterSpec());
        // apply() writes asynchronously; the key in third is usable at once, even before the
        // preference reaches disk.
        editorEdit.putString(keyPreferenceName, Base64.encodeToString(wrapCipher.wrap(secretKeySpec), 0));
        editorEdit.apply();
    }

    /**
     * Event-logger role (kind 20): logEvent later reads the transport context, the encoding and
     * the DownloadService back from the three slots.
     */
    public OtaManager(TransportContext transportContext, Encoding encoding, FallbackHelper fallbackHelper, DownloadService downloadService) {
        this.kind = 20;
        this.first = transportContext;
        this.second = encoding;
        this.third = downloadService;
    }

    /**
     * AES-CMAC role (kind 13). It validates the key length, refuses to run when FIPS mode is on,
     * and precomputes the two CMAC subkeys that transform XORs into the last message block.
     */
    public OtaManager(byte[] bArr) throws GeneralSecurityException {
        this.kind = 13;
        Validators.validateAesKeySize(bArr.length);
        SecretKeySpec secretKeySpec = new SecretKeySpec(bArr, "AES");
        this.first = secretKeySpec;
        if (!CommonUtils.isNotFipsMode(1)) {
            throw new GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.");
        }
        // ECB on a single block is the raw AES block function that CMAC chains. NoPadding requires
        // every input to be exactly 16 bytes, which both the subkey step and transform guarantee.
        Cipher cipher = EngineFactory.CIPHER.getInstance("AES/ECB/NoPadding");
        cipher.init(1, secretKeySpec);
        // CMAC subkeys derived from the encrypted zero block
        byte[] firstSubKey = AesUtil.dbl(cipher.doFinal(new byte[16]));
        this.second = firstSubKey;
        // The second subkey is the first one doubled again. transform uses second for a message
        // that ends on a full block and third for one whose last block is padded.
        this.third = AesUtil.dbl(firstSubKey);
    }

    /**
     * Builds either the OAID provider role (kind 17) or, for any other kind, a role holding the
     * native speech core. Checked exceptions raised inside are passed out through
     * rethrowUnchecked, so callers receive them even though the constructor declares no throws
     * clause.
     */
    public OtaManager(Context context, int i) {
        this.kind = i;
        try {
            switch (i) {
                case 17:
                    this.third = context;
                    try {
                        // Reflection keeps the provider optional. If the class is absent or cannot
                        // be instantiated, the exception is swallowed and first and second stay
                        // null, which isSupported and requestOaid then report.
                        Class cls = Class.forName("com.android.id.impl.IdProviderImpl");
                        this.first = cls;
                        this.second = cls.newInstance();
                    } catch (Exception unused) {
                    }
                    return;
                default:
                    this.third = context;
                    try {
                        BDSSDKLoader.b();
                    } catch (Exception e) {
                        LogUtil.f("SlotControl", e);
                        // The loader's own exception is not attached as a cause; callers only see
                        // this generic message.
                        throw new Exception("Can not load so library");
                    }
                    BDSCoreJniInterface bDSCoreJniInterface = BDSSDKLoader.a(context, "UploaderCore");
                    this.second = bDSCoreJniInterface;
                    // A null core, or a false result from the call on it below, aborts
                    // construction with an Exception naming the problem.
                    if (bDSCoreJniInterface == null) {
                        throw new Exception("ASR core support is not linked in package");
                    }
                    if (!bDSCoreJniInterface.b()) {
                        throw new Exception("Failed initialize ASR Core native layer");
                    }
                    new WeakReference<>(this);
                    return;
            }
        } catch (Throwable th) {
            // rethrowUnchecked never returns normally; the throw keyword here only satisfies the
            // compiler's check that the block cannot complete.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Model-path manager role (kind 0). first maps algorithm names to model paths: initOta and
     * checkAllLatestResVer fill it and getAllAlgVersion reads it. Both collections are
     * synchronized wrappers.
     */
    public OtaManager() {
        this.kind = 0;
        this.first = Collections.synchronizedMap(new HashMap());
        this.second = Collections.synchronizedList(new ArrayList());
    }

    /**
     * String-builder role (kind 1). second and third start at the same empty sentinel node, so
     * toString begins at the sentinel's next node and never prints the sentinel's own value.
     */
    public OtaManager(String str) {
        this.kind = 1;
        this.third = new DownloadConfig(1);
        this.second = this.third;
        this.first = str;
    }

    /**
     * Primitive-set role (kind 5), created by getPrimitive. first maps output prefixes to entry
     * lists, second holds the primary entry and third the monitoring annotations.
     */
    public OtaManager(ConcurrentHashMap concurrentHashMap, ArrayList arrayList, KeysetEntry keysetEntry, MonitoringAnnotations keysetEntries, Class cls) {
        this.kind = 5;
        this.first = concurrentHashMap;
        this.second = keysetEntry;
        this.third = keysetEntries;
    }

    /**
     * Keyset role (kind 4). The list must hold one slot per key, in keyset order, with null where
     * parsing failed, because getPrimitive reads it by the same index it passes to keyset.getKey.
     */
    public OtaManager(Keyset keyset, List list) {
        this.kind = 4;
        this.first = keyset;
        this.second = list;
        this.third = MonitoringAnnotations.EMPTY;
    }

    /**
     * Clears the stored OTA event name and parameter, so checkAllLatestResVer does not replay a
     * revert or update on the next start. Empty strings are written rather than the keys removed;
     * the readers default to empty anyway.
     */
    public static void resetCallbackData(Context context) {
        LogUtil.e("b", "resetCallbackData start");
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editorEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editorEdit.putString("ota_event_name", "");
        editorEdit.putString("ota_event_param", "");
        editorEdit.apply();
    }

    /**
     * Copies the regular files directly inside srcDir into dstDir, without descending into
     * subdirectories. Returns -1 when dstDir cannot be created, -2 when srcDir cannot be listed or
     * a copy throws, and 0 otherwise, which includes an empty srcDir.
     */
    public static int copyFromModelPool(String str, String str2) {
        LogUtil.b("b", "ota copyFromModelPool srcDir=" + str + ", dstDir=" + str2);
        File file = new File(str2);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return -1;
            }
            // Passing false as the owner-only flag grants read, write and execute to every user.
            // This is done only for a directory this call has just created.
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);
        }
        File file2 = new File(str);
        FileOutputStream fileOutputStream = null;
        File[] fileArrListFiles = file2.listFiles();
        // listFiles returns null when the source is not a directory or cannot be read.
        if (fileArrListFiles == null) {
            return -2;
        }
        if (fileArrListFiles.length < 1) {
            LogUtil.b("b", CommonUtils.concatThreeStrings("ota copyFromModelPool srcDir:", str, " have no file"));
        }
        InputStream inputStream = null;
        try {
            try {
                int length = fileArrListFiles.length;
                int i = 0;
                int i2 = 0;
                while (i < length) {
                    File file3 = fileArrListFiles[i];
                    if (file3.isFile()) {
                        // The file name is appended to dstDir with no separator added, so dstDir
                        // must end in a slash; checkAllLatestResVer passes otaUpdatePath followed
                        // by "/".
                        String str3 = str2 + file3.getName();
                        LogUtil.b("b", "copyFromModelPool destModelPath = " + str3 + ", isFile: " + file3.isFile());
                        inputStream = new FileInputStream(file3);
                        fileOutputStream = new FileOutputStream(str3);
                        // Streams each file in 1 KB chunks until read returns -1.
                        byte[] bArr = new byte[1024];
                        while (true) {
                            int i3 = inputStream.read(bArr, 0, 1024);
                            if (i3 < 0) {
                                break;
                            }
                            fileOutputStream.write(bArr, 0, i3);
                        }
                        fileOutputStream.close();
                        inputStream.close();
                        File file4 = new File(str3);
                        file4.setReadable(true, false);
                        file4.setWritable(true, false);
                        file4.setExecutable(true, false);
                        i2 = 0;
                    }
                    i++;
                }
                // Each file's streams are closed right after its copy, so nothing is left open here.
                return i2;
            } catch (Exception e3) {
                // A failure midway leaves a partial destination file, plus the files already
                // copied. Only the streams of the file in progress are closed here.
                e3.printStackTrace();
                LogUtil.f("b", e3);
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e4) {
                        e4.printStackTrace();
                        LogUtil.f("b", e4);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                        LogUtil.f("b", e5);
                    }
                }
                return -2;
            }
        } catch (Throwable th) {
            // Errors that are not Exceptions skip the catch above and land here. The streams of
            // the file in progress are closed before the Error is rethrown.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e6) {
                    e6.printStackTrace();
                    LogUtil.f("b", e6);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e7) {
                    e7.printStackTrace();
                    LogUtil.f("b", e7);
                }
            }
            throw th;
        }
    }

    /**
     * Recursively deletes the files under a directory but leaves the directory and its
     * subdirectories in place, because delete is only called on non-directories. An argument that
     * is not a directory, or cannot be listed, returns without deleting anything.
     */
    public static void deleteDirectory(File file) {
        if (!file.isDirectory()) {
            LogUtil.c("b", "delete directory is null or is not directory");
            return;
        }
        LogUtil.e("b", "delete directory:" + file.getAbsolutePath());
        File[] fileArrListFiles = file.listFiles();
        if (fileArrListFiles == null) {
            LogUtil.c("b", file.getAbsolutePath() + " have no children files");
            return;
        }
        for (File file2 : fileArrListFiles) {
            if (file2.isDirectory()) {
                LogUtil.e("b", "delete file is directory:" + file.getAbsolutePath());
                deleteDirectory(file2);
            } else {
                LogUtil.e("b", "delete file:" + file2.getAbsolutePath() + ":" + file2.delete());
            }
        }
    }

    /**
     * Parses every key of a keyset into the library's key objects and wraps the keyset and that
     * list in a kind 4 instance. A key whose serialization cannot be built fails the whole call. A
     * key that fails to parse becomes a null slot instead, which keeps each list index equal to
     * the key's position.
     */
    public static final OtaManager fromKeyset(Keyset keyset) throws GeneralSecurityException {
        if (keyset.getKeyCount() <= 0) {
            throw new GeneralSecurityException("empty keyset");
        }
        int keyCount = keyset.getKeyCount();
        ArrayList arrayList = new ArrayList(keyCount);
        for (Keyset.Key keysetKey : (List<Keyset.Key>) keyset.getKeyList()) {
            int keyId = keysetKey.getKeyId();
            // RAW keys carry no ID requirement; every other prefix type uses the key's ID.
            Integer idRequirement = keysetKey.getOutputPrefixType() == OutputPrefixType.RAW ? null : Integer.valueOf(keyId);
            ProtoKeySerialization serialization;
            try {
                serialization = ProtoKeySerialization.create(keysetKey.getKeyData().getTypeUrl(), keysetKey.getKeyData().getValue(), keysetKey.getKeyData().getKeyMaterialType(), keysetKey.getOutputPrefixType(), idRequirement);
            } catch (GeneralSecurityException e) {
                throw new KeySerializationException("Creating a protokey serialization failed", e);
            }
            try {
                com.google.crypto.tink.Key parsedKey = MutableSerializationRegistry.globalInstance().parseKeyWithLegacyFallback(serialization, InsecureSecretKeyAccess.get());
                int iOrdinal = keysetKey.getStatus().ordinal();
                // Status is checked after parsing, and the GeneralSecurityException thrown here is
                // caught just below, so a status ordinal outside 1 to 3 also yields a null slot
                // rather than an error.
                if (iOrdinal != 1 && iOrdinal != 2 && iOrdinal != 3) {
                    throw new GeneralSecurityException("Unknown key status");
                }
                arrayList.add(new KeyEntry(parsedKey));
            } catch (GeneralSecurityException unused) {
                arrayList.add(null);
            }
        }
        // Unmodifiable, so later edits cannot break the index alignment with the keyset.
        List listUnmodifiableList = Collections.unmodifiableList(arrayList);
        return new OtaManager(keyset, listUnmodifiableList);
    }

    /**
     * Reads the first 100 bytes of a model file and extracts its version text, with the parsing
     * rule chosen by the algorithm name. An empty path, an unrecognised name, or any open or read
     * failure yields an empty string; failures are printed.
     */
    public static String getVersion(String str, String str2) {
        LogUtil.g("b", "getVersion name = " + str + ", path = " + str2);
        if (TextUtils.isEmpty(str2)) {
            return "";
        }
        String str3 = "";
        InputStream inputStream = null;
        try {
            byte[] bArr = new byte[100];
            Matcher matcher = Pattern.compile("(.*?)://(.*)").matcher(str2);
            if (matcher.find()) {
                String strGroup = matcher.group(1);
                String strGroup2 = matcher.group(2);
                LogUtil.g("b", "getVersion file = " + strGroup2);
                if (strGroup.equalsIgnoreCase("file")) {
                    inputStream = new FileInputStream(strGroup2);
                } else if (strGroup.equalsIgnoreCase("asset") || strGroup.equalsIgnoreCase("assets")) {
                    String str4 = strGroup2.startsWith("/") ? "" : "/";
                    inputStream = OtaManager.class.getResourceAsStream("/assets" + str4 + strGroup2);
                } else if (strGroup.equalsIgnoreCase("res")) {
                    inputStream = OtaManager.class.getResourceAsStream(strGroup2);
                }
                // An unrecognised scheme leaves the stream null, and this IOException sends
                // control to the catch, so the version comes back empty.
                if (inputStream == null) {
                    throw new IOException("bad data source");
                }
            } else {
                inputStream = new FileInputStream(str2);
            }
            // A single read of up to 100 bytes. Bytes it does not fill stay zero, and zero lies
            // outside the printable range at which both parsers stop.
            inputStream.read(bArr, 0, 100);
            char[] chars = Logger2.toChars(bArr);
            StringBuffer stringBuffer = new StringBuffer();
            if (str.equals("aks") || str.equals("vad") || str.equals("aec") || str.equals("wak")) {
                // the version is the fourth space-separated field of the header
                int i2 = 0;
                // Trace for a header "M 1 X 2.0" followed by a newline. The third space lifts the
                // counter to 3, then '2', '.' and '0' are appended, and the newline, being below '
                // ', ends the loop with "2.0". Before the third space even non-printable bytes are
                // skipped over. A fourth space stops appending without ending the loop.
                for (int i3 = 0; i3 < chars.length; i3++) {
                    char c = chars[i3];
                    if (i2 >= 3 && (c < ' ' || c > '~')) {
                        break;
                    }
                    if (i2 == 3 && c != ' ') {
                        stringBuffer.append(c);
                    }
                    if (chars[i3] == ' ') {
                        i2++;
                    }
                }
            } else if (str.equals("nnns") || str.equals("offline_asr")) {
                // Takes the leading run of characters from '!' to '~', so the first space, control
                // byte or zero byte ends it; "v1.2 build" gives "v1.2".
                int length = chars.length;
                for (int i4 = 0; i4 < length; i4++) {
                    char c2 = chars[i4];
                    if (c2 < '!' || c2 > '~') {
                        break;
                    }
                    stringBuffer.append(c2);
                }
            }
            str3 = stringBuffer.toString();
            LogUtil.g("b", "getVersion algorithm name: " + str + " , version: " + str3);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.f("b", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    LogUtil.f("b", e2);
                }
            }
        }
        return str3;
    }

    /**
     * Reads an encrypted keyset, decrypts it with the given AEAD using empty associated data, and
     * hands the result to fromKeyset. The source stream must be a ByteArrayInputStream, or the
     * cast throws; it is closed even when parsing fails.
     */
    public static final OtaManager readEncrypted(KeysetSource keysetSource, Aead aead) throws IOException, GeneralSecurityException {
        byte[] bArr = new byte[0];
        ByteArrayInputStream inputStream = (ByteArrayInputStream) keysetSource.stream;
        EncryptedKeyset encryptedKeyset;
        try {
            encryptedKeyset = EncryptedKeyset.parseFrom(inputStream, ExtensionRegistryLite.getEmptyRegistry());
        } finally {
            inputStream.close();
        }
        // An EncryptedKeyset with no ciphertext is rejected before decryption is tried. A
        // decryption failure from the AEAD propagates as its own GeneralSecurityException.
        if (encryptedKeyset.getEncryptedKeyset().size() == 0) {
            throw new GeneralSecurityException("empty keyset");
        }
        Keyset keyset;
        try {
            keyset = Keyset.parseFrom(aead.decrypt(encryptedKeyset.getEncryptedKeyset().toByteArray(), bArr), ExtensionRegistryLite.getEmptyRegistry());
            if (keyset.getKeyCount() <= 0) {
                throw new GeneralSecurityException("empty keyset");
            }
        } catch (InvalidProtocolBufferException e) {
            throw new GeneralSecurityException("invalid keyset, corrupted key material");
        }
        return fromKeyset(keyset);
    }

    /**
     * Drops OTA-updated models. It empties the update directory, deletes the model pool directory
     * named in the JSON parameter, clears the three static model paths and clears the pending
     * callback data. It is synchronized on the instance, like the path selection in
     * checkAllLatestResVer, so a revert cannot interleave with choosing paths on the same object.
     */
    public synchronized void otaRevert(Context context, String str) {
        if (context == null) {
            return;
        }
        LogUtil.e("b", "otaRevert start");
        File file = new File(SpeechUtils.otaUpdatePath);
        LogUtil.e("b", "otaRevert updateFile: " + file.getAbsolutePath() + ", exists: " + file.exists());
        if (file.exists()) {
            deleteDirectory(file);
        }
        try {
            // optString returns an empty string when ota_file_path is absent, which skips the pool
            // deletion. Malformed JSON is printed, and the statics are still cleared below.
            String strOptString = new JSONObject(str).optString("ota_file_path");
            app.ota2.OtaManager.getInstance();
            if (!strOptString.isEmpty()) {
                app.ota2.OtaManager.deleteDirectory(new File(strOptString));
            }
            LogUtil.e("b", "otaRevert delete ota dir: ".concat(strOptString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared so the paths into the update directory, whose files were just deleted, are not
        // used again.
        SpeechUtils.otaVadModelPath = "";
        SpeechUtils.otaAecModelPath = "";
        SpeechUtils.otaWakModelPath = "";
        resetCallbackData(context);
    }

    @Override
    public void executeRevert(Context context) {
        if (context != null) {
            try {
                JSONObject jSONObject = new JSONObject();
                app.ota2.OtaManager.getInstance();
                String modelPoolPath;
                if (!app.ota2.OtaManager.initialized) {
                    Logger2.debug("a", "Not initialized");
                    modelPoolPath = "";
                } else {
                    modelPoolPath = OtaServiceJNI.nativeGetModelPoolPath();
                }
                jSONObject.put("ota_file_path", modelPoolPath);
                String string = jSONObject.toString();
                LogUtil.b("b", "executeSdkRevert strJson: " + string);
                otaRevert(context, string);
            } catch (JSONException e) {
                LogUtil.c("b", "executeSdkRevert error: " + e);
            }
        }
    }

    /**
     * Wraps an event into an EventInternal stamped by both clocks of the DownloadService and
     * queues it on the service's scheduler executor at DEFAULT priority. The scheduler must be a
     * DefaultJobRunner, or the cast throws ClassCastException.
     */
    public void logEvent(Event event) {
        TransportContext transportContext = (TransportContext) this.first;
        Encoding encoding = (Encoding) this.second;
        DownloadService downloadService = (DownloadService) this.third;
        Priority priority = Priority.DEFAULT;
        String backendName = transportContext.backendName;
        if (backendName == null) {
            throw new NullPointerException("Null backendName");
        }
        // The new context copies the backend name and extras but forces DEFAULT priority. A null
        // backend name fails here, before any work is queued.
        TransportContext prioritizedContext = new TransportContext(backendName, transportContext.extras, priority);
        EventInternal builder = new EventInternal();
        builder.metadata = new HashMap<>();
        builder.eventMillis = downloadService.eventClock.getTime();
        builder.uptimeMillis = downloadService.uptimeClock.getTime();
        builder.transportName = "PLAY_BILLING_LIBRARY";
        builder.payload = new EncodedPayload(encoding, event.payload.zzM());
        builder.code = null;
        EventInternal eventInternal = builder.build();
        DefaultJobRunner scheduler = (DefaultJobRunner) downloadService.scheduler;
        // the scheduler's task files the event in its store for the backend
        Runnable task = () -> scheduler.handler.persist(prioritizedContext, eventInternal);
        // The persist call runs later on the executor's thread, so logEvent returns before the
        // event is stored.
        scheduler.executor.execute(task);
    }

    /**
     * Accepts only 16 or 32 bytes and stores the value, boxed, in first for
     * buildAesCmacParameters. The message reports bits, so 24 yields "Invalid key size 192".
     */
    public void setKeySize(int i) throws InvalidAlgorithmParameterException {
        if (i != 16 && i != 32) {
            throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 128-bit and 256-bit AES keys are supported", Integer.valueOf(i * 8)));
        }
        this.first = i;
    }

    @Override
    public byte[] transform(int i, byte[] bArr) throws GeneralSecurityException {
        byte[] bArrI0;
        byte[] bArrJ0;
        // A length above 16 is rejected here; a negative one reaches Arrays.copyOf and throws
        // NegativeArraySizeException.
        if (i > 16) {
            throw new InvalidAlgorithmParameterException("outputLength too large, max is 16 bytes");
        }
        if (!CommonUtils.isNotFipsMode(1)) {
            throw new GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.");
        }
        Cipher cipherI = EngineFactory.CIPHER.getInstance("AES/ECB/NoPadding");
        cipherI.init(1, (SecretKeySpec) this.first);
        // Block count, at least 1 so that an empty message still has a last block: 0 or 16 bytes
        // give 1, while 20 or 32 bytes give 2.
        int iMax = Math.max(1, (int) Math.ceil(((double) bArr.length) / 16.0d));
        // Bytes missing from the last block: 0 for 16 or 32 bytes, 12 for 20 bytes, 16 for an
        // empty message.
        int length = (iMax * 16) - bArr.length;
        if (length == 0) {
            // A full last block is XORed with the first subkey straight from the message, at
            // offset (blocks - 1) * 16.
            bArrJ0 = com.google.crypto.tink.subtle.Bytes.xor(bArr, (iMax - 1) * 16, (byte[]) this.second, 0, 16);
        } else {
            byte[] bArrCopyOfRange = Arrays.copyOfRange(bArr, (iMax - 1) * 16, bArr.length);
            if (bArrCopyOfRange.length >= 16) {
                throw new IllegalArgumentException("x must be smaller than a block.");
            }
            // A partial last block is padded with 0x80 and then zeros. For 20 bytes, the last 4
            // bytes are copied, index 4 becomes 0x80, and the second subkey is XORed in. An empty
            // message gives 0x80 followed by 15 zeros.
            byte[] bArrCopyOf = Arrays.copyOf(bArrCopyOfRange, 16);
            bArrCopyOf[bArrCopyOfRange.length] = Byte.MIN_VALUE;
            bArrJ0 = com.google.crypto.tink.subtle.Bytes.xor(bArrCopyOf, (byte[]) this.third);
        }
        byte[] bArr2 = new byte[16];
        // Runs blocks - 1 times. For 20 bytes it encrypts the first block XORed with the zero
        // start; for up to 16 bytes it does not run at all.
        for (int i2 = 0; i2 < iMax - 1; i2++) {
            bArrI0 = com.google.crypto.tink.subtle.Bytes.xor(bArr2, 0, bArr, i2 * 16, 16);
            bArr2 = cipherI.doFinal(bArrI0);
        }
        // The adjusted last block is XORed with the chain value and encrypted once; copyOf then
        // keeps the first outputLength bytes.
        byte[] bArrDoFinal = cipherI.doFinal(com.google.crypto.tink.subtle.Bytes.xor(bArrJ0, bArr2));
        return Arrays.copyOf(bArrDoFinal, i);
    }

    /**
     * Checks the builder inputs: parameters in first, key material in second whose Bytes size must
     * match the parameter key size, and an ID requirement in third. The ID must be present exactly
     * when the variant is not NO_PREFIX. Missing parameters or material throw
     * GeneralSecurityException.
     */
    public AesEaxKey buildAesEaxKey() throws GeneralSecurityException {
        AesEaxParameters parameters = (AesEaxParameters) this.first;
        if (parameters != null) {
            KeyData keyData = (KeyData) this.second;
            if (keyData != null) {
                int length = ((Bytes) keyData.value).size();
                if (parameters.keySizeBytes != length) {
                    throw new GeneralSecurityException("Key size mismatch");
                }
                Variant noPrefix = Variant.EAX_NO_PREFIX;
                Variant variant = parameters.variant;
                if (variant != noPrefix && (Integer) this.third == null) {
                    throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
                }
                if (variant == noPrefix && (Integer) this.third != null) {
                    throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
                }
                // The branches compute a 5-byte prefix of a marker byte and the big-endian ID,
                // 0x00 for CRUNCHY and 0x01 for TINK, so ID 0x01020304 under TINK gives 01 01 02
                // 03 04. Any other variant throws IllegalStateException.
                if (variant == noPrefix) {
                    Bytes.copyFrom(new byte[0]);
                } else if (variant == Variant.EAX_CRUNCHY) {
                    Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 0).putInt(((Integer) this.third).intValue()).array());
                } else {
                    if (variant != Variant.EAX_TINK) {
                        throw new IllegalStateException("Unknown AesEaxParameters.Variant: " + ((AesEaxParameters) this.first).variant);
                    }
                    Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 1).putInt(((Integer) this.third).intValue()).array());
                }
                return new AesEaxKey();
            }
        }
        throw new GeneralSecurityException("Cannot build without parameters and/or key material");
    }

    @Override
    public void requestOaid(IdCallback idCallback) {
        Context context = (Context) this.third;
        if (context != null) {
            Class cls = (Class) this.first;
            if (cls != null) {
                Object idProvider = this.second;
                if (idProvider != null) {
                    try {
                        // getMethod finds public methods only. An exception thrown by the provider
                        // arrives wrapped in InvocationTargetException and reaches the callback as
                        // that wrapper.
                        String str = (String) cls.getMethod("getOAID", Context.class).invoke(idProvider, context);
                        if (str == null || str.length() == 0) {
                            throw new IdFailure("OAID query failed");
                        }
                        idCallback.onOAIDGetComplete(str);
                        return;
                    } catch (Exception e) {
                        idCallback.onOAIDGetError(e);
                        return;
                    }
                }
            }
            idCallback.onOAIDGetError(new IdFailure("Xiaomi IdProvider not exists"));
        }
    }

    /**
     * Same checks as buildAesEaxKey, applied to AES-GCM parameters and the GCM variants.
     */
    public AesGcmKey buildAesGcmKey() throws GeneralSecurityException {
        AesGcmParameters parameters = (AesGcmParameters) this.first;
        if (parameters != null) {
            KeyData keyData = (KeyData) this.second;
            if (keyData != null) {
                int length = ((Bytes) keyData.value).size();
                if (parameters.keySizeBytes != length) {
                    throw new GeneralSecurityException("Key size mismatch");
                }
                Variant noPrefix = Variant.GCM_NO_PREFIX;
                Variant variant = parameters.variant;
                if (variant != noPrefix && (Integer) this.third == null) {
                    throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
                }
                if (variant == noPrefix && (Integer) this.third != null) {
                    throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
                }
                // The prefix marker is 0x00 for GCM_CRUNCHY and 0x01 for GCM_TINK, each followed
                // by the big-endian ID; an unknown variant throws IllegalStateException.
                if (variant == noPrefix) {
                    Bytes.copyFrom(new byte[0]);
                } else if (variant == Variant.GCM_CRUNCHY) {
                    Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 0).putInt(((Integer) this.third).intValue()).array());
                } else {
                    if (variant != Variant.GCM_TINK) {
                        throw new IllegalStateException("Unknown AesGcmParameters.Variant: " + ((AesGcmParameters) this.first).variant);
                    }
                    Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 1).putInt(((Integer) this.third).intValue()).array());
                }
                return new AesGcmKey();
            }
        }
        throw new GeneralSecurityException("Cannot build without parameters and/or key material");
    }

    /**
     * Same checks as buildAesEaxKey, applied to AES-GCM-SIV parameters and its variants.
     */
    public AesGcmSivKey buildAesGcmSivKey() throws GeneralSecurityException {
        AesGcmSivParameters parameters = (AesGcmSivParameters) this.first;
        if (parameters != null) {
            KeyData keyData = (KeyData) this.second;
            if (keyData != null) {
                int length = ((Bytes) keyData.value).size();
                if (parameters.keySizeBytes != length) {
                    throw new GeneralSecurityException("Key size mismatch");
                }
                Variant noPrefix = Variant.GCM_SIV_NO_PREFIX;
                Variant variant = parameters.variant;
                if (variant != noPrefix && (Integer) this.third == null) {
                    throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
                }
                if (variant == noPrefix && (Integer) this.third != null) {
                    throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
                }
                if (variant == noPrefix) {
                    Bytes.copyFrom(new byte[0]);
                } else if (variant == Variant.GCM_SIV_CRUNCHY) {
                    Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 0).putInt(((Integer) this.third).intValue()).array());
                } else {
                    if (variant != Variant.GCM_SIV_TINK) {
                        throw new IllegalStateException("Unknown AesGcmSivParameters.Variant: " + ((AesGcmSivParameters) this.first).variant);
                    }
                    Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 1).putInt(((Integer) this.third).intValue()).array());
                }
                return new AesGcmSivKey();
            }
        }
        throw new GeneralSecurityException("Cannot build without parameters and/or key material");
    }

    /**
     * Same checks as the other AES builders, except that missing parameters or key material throw
     * IllegalArgumentException rather than GeneralSecurityException.
     */
    public AesSivKey buildAesSivKey() throws GeneralSecurityException {
        AesSivParameters parameters = (AesSivParameters) this.first;
        if (parameters != null) {
            KeyData keyData = (KeyData) this.second;
            if (keyData != null) {
                int length = ((Bytes) keyData.value).size();
                if (parameters.keySizeBytes != length) {
                    throw new GeneralSecurityException("Key size mismatch");
                }
                SivVariant noPrefix = SivVariant.NO_PREFIX;
                SivVariant variant = parameters.variant;
                if (variant != noPrefix && (Integer) this.third == null) {
                    throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
                }
                if (variant == noPrefix && (Integer) this.third != null) {
                    throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
                }
                if (variant == noPrefix) {
                    Bytes.copyFrom(new byte[0]);
                } else if (variant == SivVariant.CRUNCHY) {
                    Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 0).putInt(((Integer) this.third).intValue()).array());
                } else {
                    if (variant != SivVariant.TINK) {
                        throw new IllegalStateException("Unknown AesSivParameters.Variant: " + ((AesSivParameters) this.first).variant);
                    }
                    Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 1).putInt(((Integer) this.third).intValue()).array());
                }
                return new AesSivKey();
            }
        }
        throw new IllegalArgumentException("Cannot build without parameters and/or key material");
    }

    /**
     * Same validation as the AES builders, after which the parameters and the computed output
     * prefix are passed to the key: empty for NO_PREFIX, 0x00 plus the big-endian ID for LEGACY
     * and CRUNCHY, and 0x01 plus the ID for TINK.
     */
    public AesCmacKey buildAesCmacKey() throws GeneralSecurityException {
        AesCmacParameters parameters = (AesCmacParameters) this.first;
        if (parameters != null) {
            KeyData keyData = (KeyData) this.second;
            if (keyData != null) {
                int length = ((Bytes) keyData.value).size();
                if (parameters.keySizeBytes != length) {
                    throw new GeneralSecurityException("Key size mismatch");
                }
                HashType noPrefix = HashType.CMAC_NO_PREFIX;
                HashType variant = parameters.variant;
                if (variant != noPrefix && (Integer) this.third == null) {
                    throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
                }
                if (variant == noPrefix && (Integer) this.third != null) {
                    throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
                }
                Bytes outputPrefix;
                if (variant == noPrefix) {
                    outputPrefix = Bytes.copyFrom(new byte[0]);
                } else if (variant != HashType.CMAC_LEGACY && variant != HashType.CMAC_CRUNCHY) {
                    if (variant != HashType.CMAC_TINK) {
                        throw new IllegalStateException("Unknown AesCmacParametersParameters.Variant: " + ((AesCmacParameters) this.first).variant);
                    }
                    outputPrefix = Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 1).putInt(((Integer) this.third).intValue()).array());
                } else {
                    outputPrefix = Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 0).putInt(((Integer) this.third).intValue()).array());
                }
                return new AesCmacKey((AesCmacParameters) this.first, outputPrefix);
            }
        }
        throw new GeneralSecurityException("Cannot build without parameters and/or key material");
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 21:
                FallbackHelper eventClock = new FallbackHelper(1);
                FallbackHelper uptimeClock = new FallbackHelper(0);
                JobRunner jobRunner = (JobRunner) ((Provider2) this.first).get();
                WorkScheduler workScheduler = (WorkScheduler) ((Provider2) this.second).get();
                Engine engine = (Engine) ((Provider2) this.third).get();
                return new DownloadService(eventClock, uptimeClock, jobRunner, workScheduler, engine);
            default:
                Context context = (Context) ((KeyData) this.first).value;
                ResultHandler resultHandler = (ResultHandler) ((Provider2) this.second).get();
                SchedulerConfig schedulerConfig = (SchedulerConfig) ((Provider2) this.third).get();
                return new Decoder(context, resultHandler, schedulerConfig);
        }
    }

    /**
     * Requires the key size in first (set by setKeySize), the tag size in second and the variant
     * in third, and each missing one fails with its own message. Beyond these null checks the
     * values are passed on as they are.
     */
    public AesCmacParameters buildAesCmacParameters() throws GeneralSecurityException {
        Integer keySize = (Integer) this.first;
        if (keySize == null) {
            throw new GeneralSecurityException("key size not set");
        }
        if ((Integer) this.second == null) {
            throw new GeneralSecurityException("tag size not set");
        }
        if ((HashType) this.third == null) {
            throw new GeneralSecurityException("variant not set");
        }
        return new AesCmacParameters(keySize, (Integer) this.second, (HashType) this.third);
    }

    @Override
    public boolean isSupported() {
        return this.second != null;
    }

    /**
     * Same checks and prefix scheme as buildAesCmacKey, applied to HmacParams and the HMAC
     * variants; LEGACY and CRUNCHY both get the 0x00 marker.
     */
    public HmacKey buildHmacKey() throws GeneralSecurityException {
        HmacParams parameters = (HmacParams) this.first;
        if (parameters != null) {
            KeyData keyData = (KeyData) this.second;
            if (keyData != null) {
                int length = ((Bytes) keyData.value).size();
                if (parameters.keySizeBytes != length) {
                    throw new GeneralSecurityException("Key size mismatch");
                }
                HashType noPrefix = HashType.HMAC_NO_PREFIX;
                HashType variant = parameters.variant;
                if (variant != noPrefix && (Integer) this.third == null) {
                    throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
                }
                if (variant == noPrefix && (Integer) this.third != null) {
                    throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
                }
                Bytes outputPrefix;
                if (variant == noPrefix) {
                    outputPrefix = Bytes.copyFrom(new byte[0]);
                } else if (variant != HashType.HMAC_LEGACY && variant != HashType.HMAC_CRUNCHY) {
                    if (variant != HashType.HMAC_TINK) {
                        throw new IllegalStateException("Unknown HmacParameters.Variant: " + ((HmacParams) this.first).variant);
                    }
                    outputPrefix = Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 1).putInt(((Integer) this.third).intValue()).array());
                } else {
                    outputPrefix = Bytes.copyFrom(ByteBuffer.allocate(5).put((byte) 0).putInt(((Integer) this.third).intValue()).array());
                }
                return new HmacKey((HmacParams) this.first, outputPrefix);
            }
        }
        throw new GeneralSecurityException("Cannot build without parameters and/or key material");
    }

    /**
     * Settles the model paths. A changed SDK version wipes the update and built-in model
     * directories and the module directory under the OTA root. Otherwise a pending event left by
     * the OTA client is applied: either a revert, or the copy of a readied model pool into the
     * update directory. Then every model path is chosen from one source and recorded in the
     * statics and in the map in first.
     */
    public void checkAllLatestResVer(Context context) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        if (context != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String string = defaultSharedPreferences.getString("asr_sdk_version", "");
            LogUtil.b("b", CommonUtils.concatThreeStrings("otaPrepare oldVersion = ", string, " curVersion = 4.8.3.302_1"));
            // A missing stored version reads as the empty string, so first runs take this branch
            // as well as upgrades.
            if (!"4.8.3.302_1".equals(string)) {
                // SDK version changed: drop previously updated and built-in resources
                deleteDirectory(new File(SpeechUtils.otaUpdatePath));
                deleteDirectory(new File(SpeechUtils.otaBuildinPath));
                // The root gets a trailing slash only when it is non-empty and lacks one, so
                // "/data/ota" and "/data/ota/" give the same base before "speech-asr" is joined.
                String str = CommonUtils.joinStrings(!SpeechUtils.otaRootPath.endsWith("/") && SpeechUtils.otaRootPath.length() > 0
                        ? CommonUtils.appendAndBuild(new StringBuilder(), SpeechUtils.otaRootPath, "/") : SpeechUtils.otaRootPath, "speech-asr");
                app.ota2.OtaManager.getInstance();
                if (!str.isEmpty()) {
                    app.ota2.OtaManager.deleteDirectory(new File(str));
                }
                SharedPreferences.Editor editorEdit = defaultSharedPreferences.edit();
                // The new version is stored only after the directories are wiped, so a start
                // interrupted midway repeats the wipe next time.
                editorEdit.putString("asr_sdk_version", "4.8.3.302_1");
                editorEdit.apply();
                resetCallbackData(context);
            } else {
                String string1 = defaultSharedPreferences.getString("ota_event_name", "");
                LogUtil.b("b", CommonUtils.concatStrings("checkVersion name = ", string1));
                // A revert takes precedence over an update. The event name and parameter are read
                // again from the same preferences before acting.
                if ("ota.revert".equals(string1)) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String eventName = sharedPreferences.getString("ota_event_name", "");
                    String eventParam = sharedPreferences.getString("ota_event_param", "");
                    LogUtil.e("b", "otaRevert start name: " + eventName + " params: " + eventParam);
                    if ("ota.revert".equals(eventName)) {
                        otaRevert(context, eventParam);
                        LogUtil.e("b", "otaRevert finish");
                    }
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String eventName = sharedPreferences.getString("ota_event_name", "");
                    String eventParam = sharedPreferences.getString("ota_event_param", "");
                    LogUtil.e("b", "otaUpdate start name: " + eventName + " params: " + eventParam);
                    // An update needs the ota.ready event together with a non-empty JSON parameter
                    // naming the pool directory.
                    if ("ota.ready".equals(eventName) && !TextUtils.isEmpty(eventParam)) {
                        try {
                            String otaFilePath = new JSONObject(eventParam).optString("ota_file_path");
                            // The pool is deleted and the event cleared only when the copy returns
                            // 0. After a failed copy the event stays stored, so the next start
                            // tries again.
                            if (!otaFilePath.isEmpty() && copyFromModelPool(otaFilePath, SpeechUtils.otaUpdatePath + "/") == 0) {
                                LogUtil.e("b", "ota deleteFilesInDirectory otaFilePath:".concat(otaFilePath));
                                app.ota2.OtaManager.getInstance();
                                if (!otaFilePath.isEmpty()) {
                                    app.ota2.OtaManager.deleteDirectory(new File(otaFilePath));
                                }
                                resetCallbackData(context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LogUtil.e("b", "otaUpdate finish");
                    }
                }
            }
        }
        HashMap modelNames = AlgorithmResources.modelNames;
        synchronized (this) {
            // A null or empty model map skips path selection entirely and leaves the statics as
            // they were.
            if (context != null && modelNames != null && modelNames.size() != 0) {
                // updated resources are used only when every model exists in the update directory
                Iterator iterator = modelNames.keySet().iterator();
                boolean z;
                while (true) {
                    // The loop ends with true only when no model file is missing from the update
                    // directory. A single missing file sends every model to its built-in path, so
                    // updated and built-in models are never mixed.
                    if (!iterator.hasNext()) {
                        z = true;
                        break;
                    }
                    String str = (String) modelNames.get((String) iterator.next());
                    if (!new File(SpeechUtils.otaUpdatePath, str).exists()) {
                        z = false;
                        break;
                    }
                }
                LogUtil.b("b", "checkLatestResVer isUsingUpdate: " + z);
                for (String str : (Set<String>) modelNames.keySet()) {
                    String str2 = (String) modelNames.get(str);
                    File file = new File(SpeechUtils.otaBuildinPath, str2);
                    File file2 = new File(SpeechUtils.otaUpdatePath, str2);
                    String absolutePath;
                    if (z) {
                        absolutePath = file2.getAbsolutePath();
                    } else {
                        absolutePath = file.getAbsolutePath();
                        // A missing built-in file is copied from the app assets first. If it still
                        // does not exist, the default path configured for that model is used
                        // instead.
                        if (!file.exists()) {
                            SpeechUtils.copyAsset(context, str2, absolutePath);
                        }
                        LogUtil.b("b", "checkLatestResVer buildinResFile.exists: " + file.exists() + ", usingPath: ");
                        if (!file.exists()) {
                            absolutePath = (String) AlgorithmResources.defaultPaths.get(str);
                        }
                    }
                    // Only vad, aec and wak have static fields. Every name, including any others,
                    // is also stored in the map in first for getAllAlgVersion.
                    switch (str) {
                        case "vad":
                            SpeechUtils.otaVadModelPath = absolutePath;
                            break;
                        case "aec":
                            SpeechUtils.otaAecModelPath = absolutePath;
                            break;
                        case "wak":
                            SpeechUtils.otaWakModelPath = absolutePath;
                            break;
                        default:
                            break;
                    }
                    ((Map) this.first).put(str, absolutePath);
                    Log.d("b", "checkLatestResVer key:" + str + ", name: " + str2 + ", usingPath: " + absolutePath);
                }
            }
        }
        LogUtil.e("b", "checkAllLatestResVer finish elapsed time: " + (System.currentTimeMillis() - jCurrentTimeMillis));
    }

    /**
     * Serialises a TransportEvent into the stream through a ProtoEncoderContext built from the two
     * encoder maps and the fallback encoder in the slots. If no encoder is registered for
     * TransportEvent, the call fails before anything is written.
     */
    public void encode(TransportEvent transportEvent, ByteArrayOutputStream stream) throws IOException {
        HashMap fallbackEncoders = (HashMap) this.second;
        HashMap objectEncoders = (HashMap) this.first;
        FallbackEncoder fallbackEncoder = (FallbackEncoder) this.third;
        ProtoEncoderContext encoderContext = new ProtoEncoderContext(stream, objectEncoders, fallbackEncoders, fallbackEncoder);
        Encoder encoder = (ObjectEncoder) objectEncoders.get(TransportEvent.class);
        if (encoder == null) {
            throw new EncodingException("No encoder for " + String.valueOf(TransportEvent.class));
        }
        encoder.encode(transportEvent, encoderContext);
    }

    /**
     * Encrypts with the kind 16 cipher and key under a fresh random IV on every call. A decrypter
     * takes the first getIvSize bytes as the IV. With the default 16-byte IV and PKCS7 padding, 20
     * plaintext bytes become 32 ciphertext bytes, 48 bytes in all.
     */
    public byte[] encrypt(byte[] bArr) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        int ivSize = getIvSize();
        byte[] bArr2 = new byte[ivSize];
        ((SecureRandom) this.second).nextBytes(bArr2);
        AlgorithmParameterSpec algorithmParameterSpecMakeIvSpec = makeIvSpec(bArr2);
        Key key = (Key) this.third;
        Cipher cipher = (Cipher) this.first;
        // Mode 1 is ENCRYPT_MODE. Re-initialising per call resets the cipher with the new IV, so
        // one IV is never reused for a second message.
        cipher.init(1, key, algorithmParameterSpecMakeIvSpec);
        byte[] bArrDoFinal = cipher.doFinal(bArr);
        // output layout: IV followed by ciphertext
        byte[] bArr3 = new byte[bArrDoFinal.length + ivSize];
        System.arraycopy(bArr2, 0, bArr3, 0, ivSize);
        System.arraycopy(bArrDoFinal, 0, bArr3, ivSize, bArrDoFinal.length);
        return bArr3;
    }

    /**
     * Fixed preference key for the wrapped AES key. The constructor reads it, so a subclass
     * returning another name finds no stored key and causes a new key to be generated and stored.
     */
    public String getKeyPreferenceName() {
        return "VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK";
    }

    /**
     * Formats every name and path pair in first as "name: version; " using getVersion, so an
     * unreadable version gives "vad: 2.0; aec: ; ". Entry order follows the HashMap and is not
     * defined. An empty or null map gives an empty string.
     */
    public String getAllAlgVersion() {
        Map map = (Map) this.first;
        if (map != null && map.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (String str : (Set<String>) map.keySet()) {
                String version = getVersion(str, (String) map.get(str));
                sb.append(str);
                sb.append(": ");
                sb.append(version);
                sb.append("; ");
            }
            String string = sb.toString();
            LogUtil.e("b", CommonUtils.concatStrings("getAllAlgVersion: ", string));
            return string;
        }
        return "";
    }

    @Override
    public String getVersion() {
        // The files are read on every call; nothing is cached.
        return getAllAlgVersion();
    }

    /**
     * With OTA set up, keeps the application context and settles the model files to use, so a
     * model the OTA client readied since the last start is taken in.
     */
    @Override
    public void init(Context context) {
        if (context != null && SpeechUtils.enableOta && !TextUtils.isEmpty(SpeechUtils.otaUpdatePath)) {
            // Stored in third, where onAecInitFailed reads it; the application context outlives
            // the one passed in.
            this.third = context.getApplicationContext();
            checkAllLatestResVer(context);
        }
    }

    /** The OTA client is told the error code, and the OTA models are dropped for the built-in ones. */
    @Override
    public void onAecInitFailed(int code) {
        app.ota2.OtaManager.setErrorCode(code);
        // If neither init nor initOta has stored a context, third is null and executeRevert does
        // nothing.
        executeRevert((Context) this.third);
    }

    /**
     * Overridable factory, called from the constructor before any key is loaded. Its CBC mode is
     * the reason encrypt needs a 16-byte IV.
     */
    public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/CBC/PKCS7Padding");
    }

    public int getIvSize() {
        // AES block size, the IV length that CBC requires; encrypt sizes and prefixes the IV by
        // this value.
        return 16;
    }

    @Override
    public String toString() {
        // Kind 1 prints the label and the node values, kind 4 a summary built by
        // KeysetInfoBuilder, and every other kind the default Object form.
        switch (this.kind) {
            case 1:
                StringBuilder sb = new StringBuilder(32);
                sb.append((String) this.first);
                sb.append('{');
                DownloadConfig node = (DownloadConfig) ((DownloadConfig) this.second).next;
                String separator = "";
                while (node != null) {
                    Object obj = node.value;
                    sb.append(separator);
                    // Wrapping an array in Object[] lets deepToString print any element type, and
                    // the outer brackets are then cut. An int[] of 1 and 2 gives "[1, 2]", so the
                    // whole result reads like "name{a, [1, 2]}".
                    if (obj != null && obj.getClass().isArray()) {
                        String strDeepToString = Arrays.deepToString(new Object[]{obj});
                        sb.append(strDeepToString, 1, strDeepToString.length() - 1);
                    } else {
                        sb.append(obj);
                    }
                    node = (DownloadConfig) node.next;
                    separator = ", ";
                }
                return sb.append('}').toString();
            case 4:
                return KeysetInfoBuilder.build((Keyset) this.first).toString();
            default:
                return super.toString();
        }
    }

    public AlgorithmParameterSpec makeIvSpec(byte[] bArr) {
        // Overridable hook paired with getIvSize; encrypt passes it the random IV bytes.
        return new IvParameterSpec(bArr);
    }

    /**
     * Turns the kind 4 keyset into a primitive of the requested class. It checks the keyset,
     * builds a kind 5 primitive set holding a primitive for every enabled key, and lets the
     * registered wrapper for cls combine them. Each key may supply a legacy primitive from the
     * registry and a full primitive from its parsed key, and at least one of the two must exist.
     */
    public Object getPrimitive(Class cls) throws GeneralSecurityException {
        Class cls2 = null;
        try {
            // Lookup errors are swallowed, so an unknown class ends in one uniform "No wrapper
            // found" error.
            cls2 = PrimitiveRegistry.INSTANCE.inputPrimitive(cls);
        } catch (GeneralSecurityException unused) {
        }
        if (cls2 == null) {
            throw new GeneralSecurityException("No wrapper found for ".concat(cls.getName()));
        }
        Keyset keyset = (Keyset) this.first;
        int primaryKeyId = keyset.getPrimaryKeyId();
        Iterator it = keyset.getKeyList().iterator();
        int i2 = 0;
        int i3 = 1;
        boolean z = false;
        // Counts enabled keys, makes sure the primary ID appears at most once among them, and
        // clears the public-only flag when any enabled key is not an asymmetric public key.
        // Disabled keys are skipped before any check.
        while (it.hasNext()) {
            Keyset.Key keysetKey = (Keyset.Key) it.next();
            if (keysetKey.getStatus() != KeyStatusType.ENABLED) {
                continue;
            }
            if (!keysetKey.hasKeyData()) {
                throw new GeneralSecurityException(String.format("key %d has no key data", Integer.valueOf(keysetKey.getKeyId())));
            }
            if (keysetKey.getOutputPrefixType() == OutputPrefixType.UNKNOWN_PREFIX) {
                throw new GeneralSecurityException(String.format("key %d has unknown prefix", Integer.valueOf(keysetKey.getKeyId())));
            }
            if (keysetKey.getStatus() == KeyStatusType.UNKNOWN_STATUS) {
                throw new GeneralSecurityException(String.format("key %d has unknown status", Integer.valueOf(keysetKey.getKeyId())));
            }
            if (keysetKey.getKeyId() == primaryKeyId) {
                if (z) {
                    throw new GeneralSecurityException("keyset contains multiple primary keys");
                }
                z = true;
            }
            if (keysetKey.getKeyData().getKeyMaterialType() != com.google.crypto.tink.proto.KeyData.KeyMaterialType.ASYMMETRIC_PUBLIC) {
                i3 = 0;
            }
            i2++;
        }
        if (i2 == 0) {
            throw new GeneralSecurityException("keyset must contain at least one ENABLED key");
        }
        // A primary is required unless every enabled key is a public key: two public keys with no
        // primary pass, while one symmetric key that is not the primary fails.
        if (!z && i3 == 0) {
            throw new GeneralSecurityException("keyset doesn't contain a valid primary key");
        }
        WpErrorEvent wpErrorEvent = new WpErrorEvent();
        wpErrorEvent.entries = new ConcurrentHashMap<>();
        wpErrorEvent.entryList = new ArrayList<>();
        wpErrorEvent.primitiveClass = cls2;
        wpErrorEvent.annotations = MonitoringAnnotations.EMPTY;
        if ((ConcurrentHashMap) wpErrorEvent.entries == null) {
            throw new IllegalStateException("setAnnotations cannot be called after build");
        }
        wpErrorEvent.annotations = (MonitoringAnnotations) this.third;
        for (int i4 = 0; i4 < keyset.getKeyCount(); i4++) {
            Keyset.Key keysetKey = keyset.getKey(i4);
            if (keysetKey.getStatus().equals(KeyStatusType.ENABLED)) {
                Object legacyPrimitive;
                try {
                    com.google.crypto.tink.proto.KeyData keyData = keysetKey.getKeyData();
                    // Only missing-key-manager and unsupported-key-type errors are tolerated, as a
                    // null legacy primitive; any other registry error aborts the call.
                    legacyPrimitive = Registry.getPrimitive(keyData.getTypeUrl(), keyData.getValue(), cls2);
                } catch (GeneralSecurityException e) {
                    if (!e.getMessage().contains("No key manager found for key type ") && !e.getMessage().contains(" not supported by key manager of type ")) {
                        throw e;
                    }
                    legacyPrimitive = null;
                }
                List entries = (List) this.second;
                Object fullPrimitive;
                // The parsed-key list is read by the same index as keyset.getKey, which is why
                // fromKeyset keeps null slots. A null slot, or a failing registry lookup, leaves
                // only the legacy primitive.
                if (entries.get(i4) != null) {
                    com.google.crypto.tink.Key parsedKey = ((KeyEntry) entries.get(i4)).key;
                    try {
                        fullPrimitive = MutablePrimitiveRegistry.globalInstance().getPrimitive(parsedKey, cls2);
                    } catch (GeneralSecurityException e) {
                        fullPrimitive = null;
                    }
                } else {
                    fullPrimitive = null;
                }
                if (fullPrimitive == null && legacyPrimitive == null) {
                    throw new GeneralSecurityException("Unable to get primitive " + cls2 + " for key of type " + keysetKey.getKeyData().getTypeUrl());
                }
                if (keysetKey.getKeyId() == keyset.getPrimaryKeyId()) {
                    wpErrorEvent.addEntry(fullPrimitive, legacyPrimitive, keysetKey, true);
                } else {
                    wpErrorEvent.addEntry(fullPrimitive, legacyPrimitive, keysetKey, false);
                }
            }
        }
        ConcurrentHashMap concurrentHashMap = (ConcurrentHashMap) wpErrorEvent.entries;
        if (concurrentHashMap == null) {
            throw new IllegalStateException("build cannot be called twice");
        }
        Class primitiveClass;
        // The new kind 5 set takes over the builder's entries. The builder's map is then nulled,
        // so building from it a second time would throw.
        OtaManager primitiveSet = new OtaManager(concurrentHashMap, (ArrayList) wpErrorEvent.entryList, (KeysetEntry) wpErrorEvent.primary, (MonitoringAnnotations) wpErrorEvent.annotations, primitiveClass = (Class) wpErrorEvent.primitiveClass);
        wpErrorEvent.entries = null;
        HashMap wrappers = ((PrimitiveMap) PrimitiveRegistry.INSTANCE.current.get()).wrappers;
        if (!wrappers.containsKey(cls)) {
            throw new GeneralSecurityException("No wrapper found for " + cls);
        }
        PrimitiveWrapper primitiveWrapper = (PrimitiveWrapper) wrappers.get(cls);
        // The wrapper's input class must equal the class the entries were created for, which ties
        // the registry lookup at the start to the wrapper map used here.
        if (!primitiveClass.equals(primitiveWrapper.getInputPrimitiveClass()) || !primitiveWrapper.getInputPrimitiveClass().equals(primitiveClass)) {
            throw new GeneralSecurityException("Input primitive type of the wrapper doesn't match the type of primitives in the provided PrimitiveSet");
        }
        return primitiveWrapper.createPrimitive(primitiveSet);
    }

    /**
     * Looks up entries in the kind 5 prefix map by output prefix bytes, for example 01 00 00 00 07
     * for a TINK key with ID 7. Bytes compares by content, and an unknown prefix gives an empty
     * list rather than null.
     */
    public List getPrimitivesByPrefix(byte[] bArr) {
        Bytes prefixKey = Bytes.copyFrom(bArr);
        List list = (List) ((ConcurrentHashMap) this.first).get(prefixKey);
        return list != null ? list : Collections.emptyList();
    }

    /**
     * Configures the OTA client from the parameter map and prepares the model files; with OTA
     * switched off it does nothing and returns 0. It returns -1 for an empty map, -3 when pid,
     * ota_url or ota_root is missing, -11 or -22 when the update or built-in directory cannot be
     * created, -5 when configuration fails, and 0 otherwise. On success it sets the interval,
     * module info and external values, verifies built-in models, selects paths and starts a
     * request.
     */
    public int initOta(Context context, HashMap hashMap, HashMap hashMap2, HashMap hashMap3) {
        if (SpeechUtils.enableOta) {
            if (hashMap == null || hashMap.size() == 0) {
                return -1;
            }
            if (!hashMap.containsKey("pid") || !hashMap.containsKey("ota_url") || !hashMap.containsKey("ota_root")) {
                LogUtil.c("b", "can't find key params: " + hashMap.toString());
                return -3;
            }
            int ret = 0;
            checkEnv:
            {
                if (hashMap.size() == 0) {
                    ret = -33;
                    break checkEnv;
                }
                // The statics are set before the directories are checked, so they point at the new
                // paths even when creation fails. ota_update_path and ota_buildin_path must be
                // present, because new File(null) throws NullPointerException.
                SpeechUtils.otaBuildinPath = (String) hashMap.get("ota_buildin_path");
                SpeechUtils.otaUpdatePath = (String) hashMap.get("ota_update_path");
                SpeechUtils.otaRootPath = (String) hashMap.get("ota_root");
                File file = new File(SpeechUtils.otaUpdatePath);
                if (!file.exists()) {
                    boolean mkdirs = file.mkdirs();
                    if (!mkdirs) {
                        Log.d("b", "initSDK initOta create filePath: " + SpeechUtils.otaUpdatePath + " failed");
                        ret = -11;
                        break checkEnv;
                    }
                    Log.d("b", "initSDK initOta create ota=" + mkdirs + ", path=" + file.getPath());
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    file.setExecutable(true, false);
                }
                File file2 = new File(SpeechUtils.otaBuildinPath);
                if (!file2.exists()) {
                    boolean mkdirs = file2.mkdirs();
                    if (!mkdirs) {
                        Log.d("b", "initSDK initOta create filePath: " + SpeechUtils.otaBuildinPath + " failed");
                        // Unlike the update directory, a failed built-in directory does not break
                        // out of the block, but ret is negative all the same, so the call returns
                        // -22.
                        ret = -22;
                    } else {
                        Log.d("b", "initSDK initOta create ota=" + mkdirs + ", path=" + file2.getPath());
                        file2.setReadable(true, false);
                        file2.setWritable(true, false);
                        file2.setExecutable(true, false);
                    }
                }
            }
            if (ret < 0) {
                Log.d("b", "checkOtaEnv ret" + ret);
                return ret;
            }
            Map algResMap;
            // A caller's map is filled in place with default paths for the models it does not
            // name; a null map is replaced by a new one.
            if (hashMap2 == null) {
                algResMap = new HashMap<>();
            } else {
                algResMap = hashMap2;
            }
            for (String str : (Set<String>) AlgorithmResources.modelNames.keySet()) {
                String str2 = (String) AlgorithmResources.defaultPaths.get(str);
                if (!algResMap.containsKey(str) && str2 != null) {
                    algResMap.put(str, str2);
                }
            }
            // The module defaults to speech-asr, the same name checkAllLatestResVer uses for the
            // directory it wipes after a version change.
            if (!hashMap.containsKey("ota_module")) {
                hashMap.put("ota_module", "speech-asr");
            }
            this.third = context.getApplicationContext();
            LogUtil.b("b", "initOta switch: " + SpeechUtils.enableOta + ", paramMap: " + hashMap + ", algResMap: " + algResMap + ", externalMap: " + hashMap3);
            // The JSON is built after the ota_module default is added, so it carries that value.
            JSONObject jSONObject = new JSONObject(hashMap);
            if (algResMap.size() > 0) {
                try {
                    JSONArray jSONArray = new JSONArray();
                    for (String str : (Set<String>) algResMap.keySet()) {
                        String str2 = (String) algResMap.get(str);
                        // Each version is read from its file now and sent along with its name, and
                        // the name to path pair also goes into first. A failure on any entry skips
                        // the put below, so the whole ota_algorithms array is dropped.
                        String version = getVersion(str, str2);
                        JSONObject algorithm = new JSONObject();
                        algorithm.put("name", str);
                        algorithm.put("version", version);
                        jSONArray.put(algorithm);
                        ((Map) this.first).put(str, str2);
                    }
                    jSONObject.put("ota_algorithms", jSONArray);
                } catch (Exception e) {
                    LogUtil.c("b", "gen alg res info error!");
                    LogUtil.f("b", e);
                }
            }
            LogUtil.b("b", "initOta init param=" + jSONObject);
            app.ota2.OtaManager otaClient = app.ota2.OtaManager.getInstance();
            Logger2.info("a", "params=" + jSONObject.toString());
            otaClient.context = context;
            try {
                try {
                    // A load failure is wrapped twice and reaches the outer catch with the message
                    // "init ota failed". There it goes only to Logger2.error, nativeInitNetwork is
                    // skipped, and configuration continues.
                    System.loadLibrary("BaiduSpeechAlgOTA");
                } catch (Throwable th) {
                    try {
                        th.printStackTrace();
                        throw new IOException("Can not load BaiduSpeechSDKAlgOTA library");
                    } catch (Throwable th2) {
                        throw new IOException("init ota failed");
                    }
                }
                OtaServiceJNI.nativeInitNetwork();
            } catch (Throwable th3) {
                Logger2.error("a", "error=" + th3.getMessage());
                th3.printStackTrace();
            }
            Logger2.info("a", "ota config");
            boolean configured = false;
            try {
                // app_version is always set, as an empty string when absent; location is set only
                // when it is non-empty.
                String appVersion = jSONObject.optString("app_version");
                JSONObject config = otaClient.externalParams;
                config.put("app_version", appVersion);
                String location = jSONObject.optString("location");
                if (!location.isEmpty()) {
                    config.put("location", location);
                }
                String otaRoot = jSONObject.optString("ota_root");
                String otaModule = jSONObject.optString("ota_module");
                String pid = String.valueOf(jSONObject.optInt("pid"));
                configDone:
                {
                    if (!otaRoot.isEmpty() && !otaModule.isEmpty() && !pid.isEmpty()) {
                        Logger2.debug("a", "ota--------------------------------------------ota root path:".concat(otaRoot));
                        // Trace: root "/sdcard/ota", module speech-asr and pid 123 give
                        // "/sdcard/ota/speech-asr" and then "/sdcard/ota/speech-asr/123/" as
                        // rootPath. Both levels are created world-accessible when missing.
                        otaClient.rootPath = !otaRoot.endsWith("/") && otaRoot.length() > 0 ? otaRoot.concat("/") : otaRoot;
                        String modulePath = otaClient.rootPath + otaModule;
                        File moduleDir = new File(modulePath);
                        if (!moduleDir.exists()) {
                            if (!moduleDir.mkdirs()) {
                                Logger2.debug("a", "make root directory failed: " + modulePath);
                                break configDone;
                            }
                            moduleDir.setReadable(true, false);
                            moduleDir.setWritable(true, false);
                            moduleDir.setExecutable(true, false);
                        }
                        otaClient.rootPath = modulePath + "/" + pid + "/";
                        File pidDir = new File(otaClient.rootPath);
                        if (!pidDir.exists()) {
                            boolean mkdirs = pidDir.mkdirs();
                            if (!mkdirs) {
                                Logger2.debug("a", "create filePath: " + otaClient.rootPath + " failed");
                                break configDone;
                            }
                            Logger2.debug("a", "ota--------------------------create ota=" + mkdirs + ", path=" + pidDir.getPath());
                            pidDir.setReadable(true, false);
                            pidDir.setWritable(true, false);
                            pidDir.setExecutable(true, false);
                        }
                        // The native setters run only when the native layer accepts the path.
                        // getInt throws for a non-integer pid, and the JSONException catch below
                        // turns that into a failed configuration.
                        if (OtaServiceJNI.nativeSetPath(otaClient.rootPath) == 0) {
                            OtaServiceJNI.nativeSetPid(jSONObject.getInt("pid"));
                            OtaServiceJNI.nativeSetModule(jSONObject.optString("ota_module"));
                            OtaServiceJNI.nativeSetUrl(jSONObject.optString("ota_url", "https://upl.baidu.com/ota/update"));
                            // An empty or absent device_id falls back to the identifier from
                            // AppIdentity.getCuid.
                            if ((otaClient.cuid = jSONObject.optString("device_id", "")).isEmpty()) {
                                otaClient.cuid = AppIdentity.getCuid(otaClient.context);
                            }
                            OtaServiceJNI.nativeSetCuid(otaClient.cuid);
                            OtaServiceJNI.nativeSetPlat("Android");
                            if (jSONObject.has("log_level")) {
                                app.ota2.OtaManager.setLogLevel(jSONObject.optInt("log_level"));
                            }
                            JSONArray algorithms = jSONObject.optJSONArray("ota_algorithms");
                            if (algorithms != null) {
                                for (int i = 0; i < algorithms.length(); i++) {
                                    JSONObject algorithm = algorithms.optJSONObject(i);
                                    String name = algorithm.optString("name");
                                    String version = algorithm.optString("version");
                                    Logger2.info("a", "algorithm, name = " + name + ", version = " + version);
                                    Logger2.debug("a", "setAlgType, name: " + name + ", version: " + version);
                                    // A non-zero result for any algorithm stops configuration
                                    // while configured is still false.
                                    if (OtaServiceJNI.setAlgType(name, version) != 0) {
                                        break configDone;
                                    }
                                }
                            }
                            configured = true;
                            break configDone;
                        }
                        Logger2.info("a", "setPath failed");
                    } else {
                        Logger2.debug("a", "ota--------------------------------------------necessary path invalid");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                configured = false;
            }
            if (!configured) {
                Logger2.info("a", "config alg failed");
            } else {
                if (Logger2.useSolteto) {
                    SoltetoManager soltetoLoader = SoltetoManager.getInstance();
                    String cuid = otaClient.cuid;
                    Logger2.info("b", "cuid = " + cuid);
                    soltetoLoader.appCuid = cuid;
                    SoltetoManager.getInstance().init(otaClient.context);
                }
                try {
                    // Only the host part of the update URL is kept in OtaHost.host. A malformed
                    // URL is printed and leaves the host field unchanged.
                    OtaHost.host = new URL(jSONObject.optString("ota_url", "https://upl.baidu.com/ota/update")).getHost();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (Logger2.useSolteto) {
                    SoltetoManager soltetoLoader = SoltetoManager.getInstance();
                    Object engine;
                    synchronized (soltetoLoader) {
                        engine = soltetoLoader.engine;
                    }
                    // When the loader ends up with no engine, the global flag is switched off, so
                    // later requests take the default network path.
                    if (engine == null) {
                        Logger2.debug("a", "solteto\u52a0\u8f7d\u5931\u8d25, \u4f7f\u7528\u9ed8\u8ba4okhttp");
                        Logger2.useSolteto = false;
                    }
                }
                if (!Logger2.useSolteto) {
                    Logger2.debug("a", "\u5f00\u5173\u5173\u95edturbonet, \u4f7f\u7528\u9ed8\u8ba4okhttp");
                }
                // initialized is set only here, and the interval, module info and request steps
                // below all check it.
                app.ota2.OtaManager.initialized = true;
                configured = true;
            }
            if (!configured) {
                return -5;
            }
            int parseInt;
            try {
                // The interval is in seconds. A missing, non-numeric, zero or negative value
                // becomes 360, and "60" gives a timeout of 60000 ms. A value above 2147483
                // overflows the int product.
                parseInt = Integer.parseInt((String) hashMap.get("ota_request_interval"));
            } catch (Exception e) {
                LogUtil.c("b", "get interval error, default interval: 0");
                LogUtil.f("b", e);
                parseInt = 0;
            }
            if (parseInt <= 0) {
                parseInt = 360;
            }
            LogUtil.b("b", CommonUtils.concatIntString(parseInt, "current interval: "));
            if (parseInt > 0) {
                app.ota2.OtaManager.getInstance();
                Logger2.debug("a", "setRequestTimer");
                if (!app.ota2.OtaManager.initialized) {
                    Logger2.debug("a", "Not initialized");
                } else {
                    if (parseInt < 1) {
                        Logger2.error("a", CommonUtils.concatIntStrings(parseInt, "Invalid interval: ", ", must >= 1"));
                    }
                    app.ota2.OtaManager.timeoutMs = parseInt * 1000;
                }
            }
            HashMap moduleInfo = new HashMap<>();
            moduleInfo.put("module", "speech-asr");
            moduleInfo.put("sdk_version", "4.8.3.302_1");
            app.ota2.OtaManager moduleClient = app.ota2.OtaManager.getInstance();
            Logger2.debug("a", "setModuleInfo, map: " + moduleInfo);
            if (!app.ota2.OtaManager.initialized) {
                Logger2.debug("a", "Not initialized");
            } else if (moduleInfo.size() > 0) {
                // The module name and SDK version are queued only when the client is initialized,
                // which holds after a successful configuration.
                moduleClient.pending.putAll(moduleInfo);
            }
            if (hashMap3 != null && hashMap3.size() > 0) {
                for (String str : (Set<String>) hashMap3.keySet()) {
                    String str2 = (String) hashMap3.get(str);
                    try {
                        // Each external pair is set on its own, so one failing entry is printed
                        // and the rest are still applied.
                        app.ota2.OtaManager.getInstance().setExternal(str, str2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.f("b", e);
                    }
                }
            }
            if (SpeechUtils.enableOta) {
                Context appContext = (Context) this.third;
                ModelNameMap modelNames = AlgorithmResources.modelNames;
                if (appContext != null && modelNames.size() != 0) {
                    long jCurrentTimeMillis = System.currentTimeMillis();
                    // Every built-in model is verified before selection. A missing file is copied
                    // from the assets; the file is then copied again when its MD5 differs from the
                    // asset's, or when hashing fails, since isNeedReCopy stays true on any
                    // exception. Entries with an empty file name are skipped.
                    for (String str : (Set<String>) modelNames.keySet()) {
                        String str2 = (String) modelNames.get(str);
                        if (TextUtils.isEmpty(str2)) {
                            continue;
                        }
                        File file = new File(SpeechUtils.otaBuildinPath, str2);
                        String absolutePath = file.getAbsolutePath();
                        if (!file.exists()) {
                            SpeechUtils.copyAsset(appContext, str2, absolutePath);
                        }
                        // re-copy the built-in model when its MD5 differs from the asset
                        boolean isNeedReCopy = true;
                        try {
                            InputStream fileInputStream = new FileInputStream(file);
                            byte[] bArr = new byte[1024];
                            MessageDigest digest;
                            while (true) {
                                int read = fileInputStream.read(bArr);
                                // Md5Util.DIGEST is one shared digest; digest() resets it, so the
                                // asset hash below starts from a clean state.
                                digest = Md5Util.DIGEST;
                                if (read <= 0) {
                                    break;
                                }
                                digest.update(bArr, 0, read);
                            }
                            fileInputStream.close();
                            String md5BuildIn = Md5Util.toHex(digest.digest());
                            // A missing asset makes open throw an IOException, which counts as
                            // needing a recopy.
                            InputStream assetStream = appContext.getResources().getAssets().open(str2);
                            String md5AssetFile;
                            if (assetStream != null) {
                                byte[] bArr2 = new byte[1024];
                                MessageDigest assetDigest;
                                while (true) {
                                    int read = assetStream.read(bArr2);
                                    assetDigest = Md5Util.DIGEST;
                                    if (read <= 0) {
                                        break;
                                    }
                                    assetDigest.update(bArr2, 0, read);
                                }
                                assetStream.close();
                                md5AssetFile = Md5Util.toHex(assetDigest.digest());
                            } else {
                                md5AssetFile = "";
                            }
                            isNeedReCopy = !md5BuildIn.equals(md5AssetFile);
                            LogUtil.b("b", "checkFileAndMd5 otaModelKey: " + str + " isNeedReCopy: " + isNeedReCopy
                                    + " md5BuildIn: " + md5BuildIn + ", md5AssetFile: " + md5AssetFile);
                        } catch (Exception e) {
                            LogUtil.c("b", "checkMd5 error: " + e.getMessage());
                        }
                        if (isNeedReCopy) {
                            SpeechUtils.copyAsset(appContext, str2, absolutePath);
                        }
                    }
                    LogUtil.b("b", "checkFileAndMd5 elapsed:" + (System.currentTimeMillis() - jCurrentTimeMillis));
                }
                // Path selection runs only after the MD5 check, so the built-in copies it may
                // choose are current.
                AlgorithmHolder.instance.checkAllLatestResVer((Context) this.third);
                LogUtil.b("b", "ota startOtaRequest");
                if (SpeechUtils.enableOta) {
                    app.ota2.OtaManager requestClient = app.ota2.OtaManager.getInstance();
                    Logger2.debug("a", "startRequest");
                    if (!app.ota2.OtaManager.initialized) {
                        Logger2.debug("a", "Not initialized");
                    } else {
                        WorkQueue requestTask = requestClient.workQueue;
                        // The request task starts now, and the delayed handler message is timed by
                        // the interval set above.
                        requestClient.executor.execute(requestTask);
                        requestClient.handler.sendEmptyMessageDelayed(100001, app.ota2.OtaManager.timeoutMs);
                    }
                }
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
