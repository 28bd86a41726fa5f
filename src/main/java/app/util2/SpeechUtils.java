/*
 * Gathers unrelated static helpers: lenient string formatting, hex conversion, overflow-aware long
 * arithmetic, HMAC algorithm names, zip extraction and file deletion, Parcel presence flags,
 * channel construction by capacity code, building a speech event manager from a short name, and
 * choosing a device identifier provider. The static methods share one piece of state,
 * cachedRomHelper. detectRomHelper fills it on its first call and returns it on every later call,
 * whatever context is passed. The abstract instance methods are implemented by subclasses. Only
 * matches builds on one of them.
 */
package app.util2;

import app.speech.event.StreamingEventChannel;
import event.AsrEngine;
import event.WpEngine;
import event.WpErrorEvent;

import holder.BooleanHolder;
import holder.IntHolder;
import holder.ObjectHolder;

import channel.ChannelFactory;
import channel.ChannelImpl;
import channel.ChannelType;
import channel.ConflatedChannelImpl;

import com.google.crypto.tink.proto.HashType;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.S_2;
import com.baidu.speech.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlinx.coroutines.channels.BufferOverflow;

import device.DeviceUtils;
import device.IdProvider;

import adid.AdIdFetcher;
import adid.HuaweiAdIdFetcher;
import provider.BinderService;
import provider.OppoIdProvider;
import provider.SystemIdProvider;
import provider.VendorIdProvider;

import future.ListenerNode;
import future.WaiterNode;

import app.core.SpeechHub;
import app.ota.OtaManager;
import app.support.FallbackHelper;
import app.util.CommonUtils;
import config.DownloadConfig;
import speech.asr.EventSource;
import checks.Checks;
import futures.Result2;

public abstract class SpeechUtils {
    /**
     * Written only by detectRomHelper. Once it holds a provider, detection and the fallback chain
     * are skipped for good.
     */
    public static IdProvider cachedRomHelper;
    public static String emptyValue = "";

    /**
     * Converts every argument to a string in place, so the caller's array ends up holding strings.
     * It then fills each "%s" in order. Unmatched "%s" stay literal and extra arguments are
     * appended in brackets, e.g. ("a %s b %s", 1) gives "a 1 b %s" and ("x=%s", 1, 2) gives "x=1
     * [2]".
     */
    public static String lenientFormat(String str, Object... args) {
        Object valueOf;
        for (int i = 0; i < args.length; i++) {
            Object obj = args[i];
            if (obj == null) {
                valueOf = "null";
            } else {
                // If an argument's toString throws, the exception is logged and the argument is
                // rendered as "<ClassName@identityHash threw ExceptionClass>" instead, so
                // formatting never fails because of one bad argument.
                try {
                    valueOf = obj.toString();
                } catch (Exception e) {
                    String name = obj.getClass().getName();
                    String hexString = Integer.toHexString(System.identityHashCode(obj));
                    Logger.getLogger("com.google.common.base.Strings").log(Level.WARNING, "Exception during lenientFormat for " + name + "@" + hexString, e);
                    valueOf = CommonUtils.newBuilderFromThreeStrings("<", name + "@" + hexString, " threw ").append(e.getClass().getName()).append(">").toString();
                }
            }
            args[i] = valueOf;
        }
        // Reserves about 16 chars per argument on top of the template length, so typical results
        // need no regrowth.
        StringBuilder sb = new StringBuilder((args.length * 16) + str.length());
        int i2 = 0;
        int i3 = 0;
        while (i2 < args.length) {
            // The search resumes just past the previous placeholder (i3 = indexOf + 2), so text
            // that an argument produced is never searched for placeholders.
            int indexOf = str.indexOf("%s", i3);
            if (indexOf == -1) {
                break;
            }
            sb.append(str, i3, indexOf);
            sb.append(args[i2]);
            i2++;
            i3 = indexOf + 2;
        }
        sb.append((CharSequence) str, i3, str.length());
        // Arguments left over after the placeholders run out are appended as " [x, y]" rather than
        // being dropped.
        if (i2 < args.length) {
            sb.append(" [");
            sb.append(args[i2]);
            for (int i4 = i2 + 1; i4 < args.length; i4++) {
                sb.append(", ");
                sb.append(args[i4]);
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Alternates characters, starting with str. str must be as long as str2 or exactly one longer,
     * otherwise it throws. Example: ("ace", "bd") gives "abcde".
     */
    public static String interleave(String str, String str2) {
        int length = str.length() - str2.length();
        if (length < 0 || length > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(str.length() + str2.length());
        for (int i = 0; i < str.length(); i++) {
            sb.append(str.charAt(i));
            if (str2.length() > i) {
                sb.append(str2.charAt(i));
            }
        }
        return sb.toString();
    }

    public static ObjectHolder wrapObject(Object obj, String str) {
        ObjectHolder holder = new ObjectHolder();
        holder.value = obj;
        return holder;
    }

    /**
     * Returns the exact product, or Long.MAX_VALUE / Long.MIN_VALUE when it overflows. The sign of
     * the saturated value follows the operands' signs. Example: 3 * 5 has a leading-zero sum of 62
     * + 0 + 61 + 0 = 123, so it is returned directly as 15.
     */
    public static long saturatedMultiply(long a, long b) {
        // The leading-zero count tells whether the product can overflow at all.
        int numberOfLeadingZeros = Long.numberOfLeadingZeros(a) + Long.numberOfLeadingZeros(~a) + Long.numberOfLeadingZeros(b);
        int numberOfLeadingZeros2 = Long.numberOfLeadingZeros(~b) + numberOfLeadingZeros;
        // A sum above 65 means the product fits. A sum below 64 means it surely overflows, e.g.
        // 2^32 * 2^32 sums to 62 and saturates.
        if (numberOfLeadingZeros2 > 65) {
            return a * b;
        }
        // (a ^ b) >>> 63 is 1 only when the signs differ. Adding it to MAX_VALUE wraps to
        // MIN_VALUE, so differing signs saturate negative.
        long limit = (long) (((a ^ b) >>> 63) + Long.MAX_VALUE);
        // In the 64–65 band the product is checked by dividing back. The MIN_VALUE times negative
        // case is excluded because -1 * MIN_VALUE wraps to MIN_VALUE, and MIN_VALUE / -1 ==
        // MIN_VALUE would pass the check.
        if (numberOfLeadingZeros2 >= 64 && !(b == Long.MIN_VALUE && a < 0)) {
            long product = a * b;
            if (a == 0 || product / a == b) {
                return product;
            }
        }
        return limit;
    }

    /**
     * Maps by HashType ordinal position, not by constant name, so reordering the enum's constants
     * changes the result. Ordinal 0 and any ordinal above 5 throw NoSuchAlgorithmException.
     */
    public static String getHmacAlgorithm(HashType hashType) throws NoSuchAlgorithmException {
        int ordinal = hashType.ordinal();
        if (ordinal == 1) {
            return "HmacSha1";
        }
        if (ordinal == 2) {
            return "HmacSha384";
        }
        if (ordinal == 3) {
            return "HmacSha256";
        }
        if (ordinal != 4) {
            if (ordinal == 5) {
                return "HmacSha224";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("hash unsupported for HMAC: " + ((Object) hashType));
            throw new NoSuchAlgorithmException(sb.toString());
        }
        return "HmacSha512";
    }

    /**
     * Extracts every file entry under the target directory and creates the directory and any
     * parent folders as needed. Existing files are overwritten, because FileOutputStream truncates
     * them.
     */
    public static void unzipTo(File file, String str) throws IOException {
        File file2 = new File(str);
        if (!file2.exists()) {
            file2.mkdirs();
        }
        String absolutePath = file2.getAbsolutePath();
        // The canonical base resolves symlinks and "..". Each entry's canonical path must start
        // with it plus a separator, so a name like "../x" makes the whole call throw IOException.
        // Files already written stay in place.
        String canonicalBase = file2.getCanonicalPath();
        ZipFile zipFile = new ZipFile(file);
        try {
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                String name = zipEntry.getName();
                // Entries that are directories, or "." and "./", are skipped. Their folders appear
                // implicitly when a file inside them is written.
                if (!"./".equals(name) && !".".equals(name) && !name.endsWith("/")) {
                    String outPath = CommonUtils.appendTwoStrings(new StringBuilder(absolutePath), File.separator, name);
                    File file3 = new File(outPath);
                    if (!file3.getCanonicalPath().startsWith(canonicalBase + File.separator)) {
                        throw new IOException("Entry is outside of the target dir: " + name);
                    }
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    try {
                        if (!file3.exists()) {
                            File parentFile = file3.getParentFile();
                            if (!parentFile.exists()) {
                                parentFile.mkdirs();
                            }
                            file3.createNewFile();
                        }
                        OutputStream fileOutputStream = new FileOutputStream(file3);
                        try {
                            // Copies in 10 KB chunks until read reports end of stream. The finally
                            // blocks close the output, then the entry stream, then the zip, even
                            // when a write fails.
                            byte[] bArr = new byte[10240];
                            while (true) {
                                int read = inputStream.read(bArr);
                                if (read <= 0) {
                                    break;
                                }
                                fileOutputStream.write(bArr, 0, read);
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Writes a presence flag (0 for null, 1 otherwise) before the payload. readParcelable and
     * readNullableParcelable expect exactly this layout. Writing flags 0 drops any write flags;
     * writeParcelableWithFlags passes them through.
     */
    public static void writeParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, 0);
    }

    /**
     * Picks a channel implementation from a capacity code. A set bit 2 in i2 replaces the given
     * overflow policy with SUSPEND. Example: (10, DROP_OLDEST, 0) gives ConflatedChannelImpl(10,
     * DROP_OLDEST), while (10, DROP_OLDEST, 2) gives ChannelImpl(10).
     */
    public static ChannelImpl createChannel(int i, BufferOverflow overflow, int i2) {
        BufferOverflow bufferOverflow = overflow;
        if ((i2 & 2) != 0) {
            bufferOverflow = BufferOverflow.SUSPEND;
        }
        // -1 is the CONFLATED code. Combined with SUSPEND it becomes a one-slot DROP_OLDEST
        // channel, and any other overflow policy throws.
        if (i != -2) {
            if (i != -1) {
                // Capacity 0 with a dropping policy cannot hold zero elements, so it becomes a
                // one-slot conflated channel instead.
                if (i != 0) {
                    // Integer.MAX_VALUE always gives an unbounded ChannelImpl, whatever the
                    // overflow policy.
                    if (i != Integer.MAX_VALUE) {
                        if (bufferOverflow == BufferOverflow.SUSPEND) {
                            return new ChannelImpl(i);
                        }
                        return new ConflatedChannelImpl(i, bufferOverflow);
                    }
                    return new ChannelImpl(Integer.MAX_VALUE);
                } else if (bufferOverflow == BufferOverflow.SUSPEND) {
                    return new ChannelImpl(0);
                } else {
                    return new ConflatedChannelImpl(1, bufferOverflow);
                }
            } else if (bufferOverflow == BufferOverflow.SUSPEND) {
                return new ConflatedChannelImpl(1, BufferOverflow.DROP_OLDEST);
            } else {
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            }
        } else if (bufferOverflow == BufferOverflow.SUSPEND) {
            Object sentinel = ChannelImpl.SENTINEL;
            ChannelType.FACTORY.getClass();
            // Code -2 takes ChannelFactory.DEFAULT_CAPACITY when suspending. With a dropping
            // policy it falls to a one-slot conflated channel.
            return new ChannelImpl(ChannelFactory.DEFAULT_CAPACITY);
        } else {
            return new ConflatedChannelImpl(1, bufferOverflow);
        }
    }

    /**
     * Reads the presence flag written by writeParcelable. Any non-zero flag invokes the creator,
     * and 0 returns null without reading a payload.
     */
    public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    /**
     * Behaves identically to readParcelable.
     */
    public static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    public static void writeParcelableWithFlags(Parcel parcel, Parcelable parcelable, int i) {
        if (parcelable == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, i);
    }

    public static BooleanHolder wrapBoolean(boolean z) {
        BooleanHolder holder = new BooleanHolder();
        holder.value = z;
        return holder;
    }

    /**
     * Overflow is possible only when both operands share a sign and the sum's sign differs from
     * them. Example: Long.MAX_VALUE + 1 has (a ^ b) >= 0 and (a ^ sum) < 0, so it throws
     * ArithmeticException.
     */
    public static long checkedAdd2(long a, long b) {
        long sum = a + b;
        if (((a ^ b) < 0) | ((a ^ sum) >= 0)) {
            return sum;
        }
        throw new ArithmeticException(CommonUtils.appendLongAndString(CommonUtils.newBuilderWithLong("overflow: checkedAdd(", a, ", "), b, ")"));
    }

    /**
     * Returns null for a null context, an empty name or an unknown name. A null name throws
     * NullPointerException at equals. Each manager gets the application context rather than the
     * given one.
     */
    public static final EventSource createEventManager(Context context, String str) {
        EventSource eventSource;
        char kind;
        if (context == null || str.equals("")) {
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        // Switches on the hash first and confirms with equals, so another string sharing a hash
        // still falls to kind 65535 (unknown).
        switch (str.hashCode()) {
            case 96896:
                if (str.equals("asr")) {
                    kind = 0;
                    break;
                }
                kind = 65535;
                break;
            case 108103:
                if (str.equals("mic")) {
                    kind = 4;
                    break;
                }
                kind = 65535;
                break;
            case 3801:
                if (str.equals("wp")) {
                    kind = 1;
                    break;
                }
                kind = 65535;
                break;
            case 99284:
                if (str.equals("dcs")) {
                    kind = 2;
                    break;
                }
                kind = 65535;
                break;
            case 3533310:
                if (str.equals("slot")) {
                    kind = 3;
                    break;
                }
                kind = 65535;
                break;
            default:
                kind = 65535;
                break;
        }
        // The "asr" and "wp" managers get a synchronized listener list and a Handler on the main
        // looper, so their callbacks can be posted to the UI thread.
        if (kind == 0) {
            eventSource = new StreamingEventChannel();
            StreamingEventChannel eventManagerAsr = (StreamingEventChannel) eventSource;
            eventManagerAsr.parameters = null;
            eventManagerAsr.autoMetadata = new ArrayList();
            eventManagerAsr.transportName = applicationContext;
            eventManagerAsr.listeners = Collections.synchronizedList(new ArrayList());
            eventManagerAsr.handler = new Handler(Looper.getMainLooper());
            // An engine failure is stored in parameters and the manager is still returned. For dcs
            // and slot the failure is only logged and the engine field stays unset.
            try {
                eventManagerAsr.eventMillis = new AsrEngine(applicationContext);
                ((ArrayList) eventManagerAsr.autoMetadata).clear();
                LogUtil.b("EventManagerAsr", new String[]{"EventManagerAsr new instance: " + ((ArrayList) eventManagerAsr.autoMetadata).size()});
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.f("EventManagerAsr", e);
                eventManagerAsr.parameters = e;
            }
        } else if (kind == 1) {
            eventSource = new WpErrorEvent();
            WpErrorEvent eventManagerWp = (WpErrorEvent) eventSource;
            eventManagerWp.initError = null;
            eventManagerWp.context = applicationContext;
            eventManagerWp.listeners = Collections.synchronizedList(new ArrayList());
            eventManagerWp.handler = new Handler(Looper.getMainLooper());
            try {
                eventManagerWp.engine = new WpEngine(applicationContext);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.f("EventManagerWp", e);
                eventManagerWp.initError = e;
            }
        } else if (kind == 2) {
            eventSource = new DownloadConfig(2);
            DownloadConfig eventManagerDcs = (DownloadConfig) eventSource;
            eventManagerDcs.listeners = new ArrayList();
            new Handler(Looper.getMainLooper());
            try {
                eventManagerDcs.engine = new SpeechHub(applicationContext);
            } catch (Exception e) {
                LogUtil.f("c", e);
            }
        } else if (kind == 3) {
            eventSource = new DownloadConfig(3);
            DownloadConfig eventManagerSlot = (DownloadConfig) eventSource;
            eventManagerSlot.listeners = Collections.synchronizedList(new ArrayList());
            new Handler(Looper.getMainLooper());
            try {
                eventManagerSlot.engine = new OtaManager(applicationContext, 3);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.f("c", e);
            }
        } else if (kind != 4) {
            eventSource = null;
        } else {
            eventSource = new SpeechHub(2);
            SpeechHub eventManagerMic = (SpeechHub) eventSource;
            eventManagerMic.primary = Collections.synchronizedList(new ArrayList());
            eventManagerMic.extra = new Handler(Looper.getMainLooper());
            eventManagerMic.tertiary = null;
            try {
                OtaManager eventListener = new OtaManager(2);
                eventListener.third = applicationContext;
                eventManagerMic.secondary = eventListener;
            } catch (Exception e) {
                LogUtil.f("a", e);
                e.printStackTrace();
                eventManagerMic.tertiary = e;
            }
        }
        return eventSource;
    }

    // Picks a vendor-specific identifier provider and caches it; falls back to generic providers when unsupported.
    public static IdProvider detectRomHelper(Context context) {
        IdProvider provider;
        // Normalizes to the application context. A null context stays null, and in the final
        // branch it makes the package lookup throw, which counts as not installed.
        if (context != null && !(context instanceof Application)) {
            context = context.getApplicationContext();
        }
        // The cached provider is returned without checking isSupported again or looking at the new
        // context.
        IdProvider cached = cachedRomHelper;
        if (cached != null) {
            return cached;
        }
        // Tests manufacturer, brand, display string and vendor system properties in a fixed order,
        // and the first match wins. Properties are read with an empty default, so a missing
        // property counts as absent.
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        if (manufacturer.equalsIgnoreCase("LENOVO") || brand.equalsIgnoreCase("LENOVO") || brand.equalsIgnoreCase("ZUK") || manufacturer.equalsIgnoreCase("MOTOLORA") || brand.equalsIgnoreCase("MOTOLORA")) {
            provider = new VendorIdProvider(context, 2);
        } else if (manufacturer.equalsIgnoreCase("MEIZU") || brand.equalsIgnoreCase("MEIZU") || Build.DISPLAY.toUpperCase().contains("FLYME")) {
            provider = new SystemIdProvider(context, 2);
        } else if (manufacturer.equalsIgnoreCase("NUBIA") || brand.equalsIgnoreCase("NUBIA")) {
            provider = new SystemIdProvider(context, 3);
        } else if (manufacturer.equalsIgnoreCase("XIAOMI") || brand.equalsIgnoreCase("XIAOMI") || brand.equalsIgnoreCase("REDMI") || !TextUtils.isEmpty(DeviceUtils.getSystemProperty("ro.miui.ui.version.name", "")) || manufacturer.equalsIgnoreCase("BLACKSHARK") || brand.equalsIgnoreCase("BLACKSHARK")) {
            provider = new OtaManager(context, 17);
        } else if (manufacturer.equalsIgnoreCase("SAMSUNG") || brand.equalsIgnoreCase("SAMSUNG")) {
            provider = new VendorIdProvider(context, 4);
        } else if (manufacturer.equalsIgnoreCase("VIVO") || brand.equalsIgnoreCase("VIVO") || !TextUtils.isEmpty(DeviceUtils.getSystemProperty("ro.vivo.os.version", ""))) {
            provider = new SystemIdProvider(context, 4);
        } else if (manufacturer.equalsIgnoreCase("ASUS") || brand.equalsIgnoreCase("ASUS")) {
            provider = new VendorIdProvider(context, 0);
        } else {
            AdIdFetcher honorProvider = null;
            // On Honor devices, AdIdFetcher is tried first. If it is unsupported, the HONOR
            // brand falls into the Huawei branch below.
            if (brand.equalsIgnoreCase("HONOR")) {
                honorProvider = new AdIdFetcher(context);
            }
            if (honorProvider != null && honorProvider.isSupported()) {
                provider = honorProvider;
            } else if (manufacturer.equalsIgnoreCase("HUAWEI") || brand.equalsIgnoreCase("HUAWEI") || brand.equalsIgnoreCase("HONOR") || !TextUtils.isEmpty(DeviceUtils.getSystemProperty("ro.build.version.emui", ""))) {
                provider = new HuaweiAdIdFetcher(context);
            } else if (manufacturer.equalsIgnoreCase("OPPO") || brand.equalsIgnoreCase("OPPO") || brand.equalsIgnoreCase("REALME") || !TextUtils.isEmpty(DeviceUtils.getSystemProperty("ro.build.version.opporom", ""))) {
                BinderService binderService = new BinderService(context);
                provider = binderService.isSupported() ? binderService : new OppoIdProvider(context);
            } else if (manufacturer.equalsIgnoreCase("ONEPLUS") || brand.equalsIgnoreCase("ONEPLUS")) {
                BinderService binderService2 = new BinderService(context);
                provider = binderService2.isSupported() ? binderService2 : new OppoIdProvider(context);
            } else {
                boolean coolpadInstalled;
                try {
                    // A package lookup that throws, such as NameNotFoundException, means the
                    // package is absent and the next check is tried.
                    context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
                    coolpadInstalled = true;
                } catch (Exception unused) {
                    coolpadInstalled = false;
                }
                if (coolpadInstalled) {
                    provider = new SystemIdProvider(context);
                } else if (DeviceUtils.getSystemProperty("ro.odm.manufacturer", "").equalsIgnoreCase("PRIZE")) {
                    provider = new DownloadConfig(context, 15);
                } else if (!TextUtils.isEmpty(DeviceUtils.getSystemProperty("ro.build.freeme.label", ""))) {
                    provider = new VendorIdProvider(context, 1);
                } else {
                    if (!TextUtils.isEmpty(DeviceUtils.getSystemProperty("ro.build.uiversion", ""))) {
                        S_2 s = new S_2();
                        s.a = true;
                        s.b = context;
                        provider = s;
                    } else {
                        provider = null;
                    }
                }
            }
        }
        // The candidate is cached even before its support is known. If it is null or unsupported,
        // the fallback chain below overwrites the cache.
        cachedRomHelper = provider;
        if (provider != null && provider.isSupported()) {
            cachedRomHelper.getClass();
            return cachedRomHelper;
        }
        // Tries two generic providers in turn. The last one, FallbackHelper(29), is cached and
        // returned without a support check, so the method never returns null.
        IdProvider fallback = new VendorIdProvider(context, 3);
        if (!fallback.isSupported()) {
            fallback = new SystemIdProvider(context, 1);
            if (!fallback.isSupported()) {
                fallback = new FallbackHelper(29);
            }
        }
        cachedRomHelper = fallback;
        return fallback;
    }

    /**
     * Prefixes the tag with "TRuntime." and checks level 3 (DEBUG) first, so String.format runs
     * only when that tag is loggable at debug.
     */
    public static void logDebug(String str, String str2, Object obj) {
        String str3 = "TRuntime.".concat(str);
        if (Log.isLoggable(str3, 3)) {
            Log.d(str3, String.format(str2, obj));
        }
    }

    /**
     * Decodes pairs of hex digits, high nibble first, and accepts either letter case. Example:
     * "0aFF" gives {10, -1}. An empty string gives an empty array. Odd length or a non-hex char
     * throws IllegalArgumentException.
     */
    public static byte[] hexToBytes(String str) {
        if (str.length() % 2 == 0) {
            int length = str.length() / 2;
            byte[] bArr = new byte[length];
            int i = 0;
            while (i < length) {
                int i2 = i * 2;
                int digit = Character.digit(str.charAt(i2), 16);
                int digit2 = Character.digit(str.charAt(i2 + 1), 16);
                if (digit == -1 || digit2 == -1) {
                    throw new IllegalArgumentException("input is not hexadecimal");
                }
                bArr[i] = (byte) ((digit * 16) + digit2);
                i++;
            }
            return bArr;
        }
        throw new IllegalArgumentException("Expected a string of even length");
    }

    /**
     * Deletes children depth-first and stops at the first failure, returning false and leaving
     * what was already removed deleted. A null listing skips straight to deleting the directory
     * itself.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            String[] list = file.list();
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    if (!deleteRecursively(new File(file, list[i]))) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Deletion errors are swallowed, and the boolean from delete is ignored, so callers get no
     * sign of failure. Null or empty paths are ignored.
     */
    public static void deleteFile(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                if (new File(str).exists()) {
                    new File(str).delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Divides num by den with the given rounding. A null mode throws NullPointerException at
     * getClass. An exact division returns the quotient before the mode is looked at, so
     * UNNECESSARY only fails when there is a remainder.
     */
    public static long divideRounded(long num, long den, RoundingMode roundingMode) {
        roundingMode.getClass();
        long div = num / den;
        long j2 = num - (den * div);
        if (j2 == 0) {
            return div;
        }
        // The result is -1 when num and den have opposite signs and 1 otherwise. It is the
        // direction away from zero for adjusting the truncated quotient. Example: -7 / 2 in FLOOR
        // truncates to -3 with signum -1 and gives -4.
        int signum = (int) (((num ^ den) >> 63) | 1);
        boolean z = true;
        switch (roundingMode) {
            case UNNECESSARY:
                if (j2 == 0) {
                    z = false;
                }
                if (z) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                return div;
            case DOWN:
                return div;
            case FLOOR:
                if (signum >= 0) {
                    return div;
                }
                return div + ((long) signum);
            case UP:
                return div + ((long) signum);
            case CEILING:
                if (signum <= 0) {
                    return div;
                }
                return div + ((long) signum);
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                // Compares the remainder with what is left to the next multiple: a positive value
                // rounds away from zero, a negative one keeps the quotient, and zero is a tie.
                // Example: 7 / 2 gives 1 - (2 - 1) = 0, a tie, so HALF_UP gives 4. HALF_EVEN also
                // gives 4 because 3 is odd, while 5 / 2 stays 2.
                long abs = Math.abs(j2) - (Math.abs(den) - Math.abs(j2));
                if (abs != 0) {
                    if (abs <= 0) {
                        z = false;
                    }
                } else if (roundingMode == RoundingMode.HALF_UP || (roundingMode == RoundingMode.HALF_EVEN && (1 & div) != 0)) {
                    return div + ((long) signum);
                } else {
                    z = false;
                }
                if (z) {
                    return div + ((long) signum);
                }
                return div;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Same "TRuntime." tag scheme as logDebug, gated at level 6 (ERROR). The exception is passed
     * through so its stack trace is logged.
     */
    public static void logError(String str, String str2, Exception exc) {
        String str3 = "TRuntime.".concat(str);
        if (Log.isLoggable(str3, 6)) {
            Log.e(str3, str2, exc);
        }
    }

    /**
     * Writes lowercase hex, two digits per byte, after masking the byte to 0–255 so negative bytes
     * do not index below the table. Example: {-1, 10} gives "ff0a".
     */
    public static String toHex(byte[] bArr) {
        char[] charArray = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(bArr.length * 2);
        for (byte b : bArr) {
            int i = b & 255;
            sb.append(charArray[i / 16]);
            sb.append(charArray[i % 16]);
        }
        return sb.toString();
    }

    /**
     * Prefers the first argument and throws NullPointerException only when both are null.
     */
    public static Object firstNonNull(Object obj, Object obj2) {
        if (obj != null) {
            return obj;
        }
        if (obj2 != null) {
            return obj2;
        }
        throw new NullPointerException("Both parameters are null");
    }

    /**
     * Binary GCD that needs both arguments non-negative. It strips factors of two, repeatedly
     * replaces the larger odd value by the halved difference, then restores the shared power of
     * two. Example: gcd(12, 18) reduces to 3 and 9, then 6 becomes 3, giving 3 << min(2, 1) = 6.
     */
    public static long gcd(long a, long b) {
        Checks.checkNonNegative("a", a);
        Checks.checkNonNegative("b", b);
        if (a == 0) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        int numberOfTrailingZeros = Long.numberOfTrailingZeros(a);
        long j2 = a >> numberOfTrailingZeros;
        int numberOfTrailingZeros2 = Long.numberOfTrailingZeros(b);
        long j3 = b >> numberOfTrailingZeros2;
        while (j2 != j3) {
            long j4 = j2 - j3;
            // j5 is the difference when it is negative and 0 otherwise. So j6 becomes |j2 - j3|
            // and j3 becomes min(j2, j3), without a branch.
            long j5 = (j4 >> 63) & j4;
            long j6 = (j4 - j5) - j5;
            j3 += j5;
            j2 = j6 >> Long.numberOfTrailingZeros(j6);
        }
        return j2 << Math.min(numberOfTrailingZeros, numberOfTrailingZeros2);
    }

    public static IntHolder wrapInt(int i) {
        IntHolder holder = new IntHolder();
        holder.value = i;
        return holder;
    }

    /**
     * Null or empty paths count as not existing and never reach File.
     */
    public static boolean fileExists(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return new File(str).exists();
    }

    public abstract int compareRange(byte[] bArr, int i, int i2);

    public abstract String decodeText(byte[] bArr, int i, int i2);

    public abstract ListenerNode getDescriptor(Result2 future);

    public abstract WaiterNode getNode(Result2 future);

    /**
     * True only when the subclass's compareRange reports 0 for the given byte range.
     */
    public boolean matches(byte[] bytes, int i, int i2) {
        return compareRange(bytes, i, i2) == 0;
    }

    /**
     * The remaining abstract members act on a Result2 and its ListenerNode or WaiterNode values.
     * What they do and return is left to subclasses, and none of the static helpers above calls
     * them.
     */
    public abstract boolean casDescriptor(Result2 future, ListenerNode expect, ListenerNode update);

    public abstract boolean casNode(Result2 future, WaiterNode expect, WaiterNode update);

    public abstract void setOwnerThread(WaiterNode waiter, Thread thread);

    public abstract void swapNodes(WaiterNode waiter, WaiterNode next);

    public abstract int writeToBuffer(String str, byte[] bArr, int i, int i2);

    public abstract boolean casValue(Result2 future, Object expect, Object update);
}
