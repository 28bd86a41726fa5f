/*
 * Exercises the app's WeChat method channel through a real MainActivity's Flutter messenger. call
 * sends a method and pumps the main looper until the reply is done. installWeChat adds a package
 * that passes the SDK's package, signature and version checks, and share inspects the Intent the
 * SDK then starts. Shared files are read back from the cache folders where the app writes them.
 * registerApp must succeed before any share, and the installed WeChat's SDK version decides
 * whether a share carries a FileProvider URI or a plain file path.
 */
package app.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import com.galrolin.fanshuzhinengban.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WechatShareTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Building and setting up the activity creates the Flutter engine whose messenger carries
     * every call.
     */
    final BinaryMessenger messenger =
            Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor().getBinaryMessenger();

    /** WeChat as the SDK checks it: its package, signing certificate and open SDK version. */
    void installWeChat(int openSdkVersion) throws Exception {
        // The signature is read from the SDK's own WX_APP_SIGNATURE by reflection, so the fake
        // package matches whatever the SDK compares against.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        // The first test installs twice under the same package name, and its older-version case
        // relies on the second install replacing the first.
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    BinaryMessenger.Reply call(String method, Map<String, Object> args) throws InterruptedException {
        BinaryMessenger.Reply reply = messenger.callMethod(MainActivity.CHANNELS[6], method, args);
        // Waits up to 500 rounds of about 10 ms. The reply is returned even when it is not done,
        // so a timeout shows up as a failed assertion on its value.
        for (int i = 0; i < 500 && !reply.done; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return reply;
    }

    /** Shares one source; answers the file path WeChat was sent after checking that the SDK sent it. */
    String share(int schema, Object source, String suffix) throws Exception {
        // As the tests use them, schema 1 shares an asset path, 2 a file path and 3 raw bytes;
        // scene 1 must reappear in the Intent's scene extra.
        Map<String, Object> args = Map.of("source", Map.of("schema", schema, "source", source, "suffix", suffix), "scene", 1);
        assertEquals(true, call("shareFile", args).value);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The request must name the appId that was registered earlier.
        assertTrue(sent.getStringExtra("_mmessage_content").startsWith("weixin://sendreq?appid=wx5f1a"));
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        String path = sent.getStringExtra("_wxfileobject_filePath");
        assertTrue(path, path.endsWith(suffix));
        return path;
    }

    /** The file behind the app's FileProvider URI. */
    byte[] readShared(String contentUri) throws Exception {
        File dir = new File(app.getCacheDir(), "fluwxSharedData");
        // Only the URI's last segment is used, so this relies on the fluwx_shared provider path
        // mapping flat onto cacheDir/fluwxSharedData.
        return Files.readAllBytes(new File(dir, Uri.parse(contentUri).getLastPathSegment()).toPath());
    }

    @Test
    public void assetsBytesAndFilesAreWrittenUnderFluwxSharedDataAndSent() throws Exception {
        installWeChat(0x27000D00);
        assertEquals(true, call("registerApp", Map.of("appId", "wx5f1a")).value);

        String asset = share(1, "share/note.txt", ".txt");
        assertTrue(asset, asset.startsWith("content://com.galrolin.fanshuzhinengban.fileprovider/fluwx_shared/"));
        assertEquals("帆书 asset\n", new String(readShared(asset), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {1, 2, 3}, readShared(share(3, new byte[] {1, 2, 3}, ".bin")));

        // A WeChat older than 7.0.13 is given the file's own path in the external cache.
        installWeChat(0x27000C00);
        // The PDF is a temporary file outside the app's folders, so a shared path under the
        // external cache proves the file was copied there rather than sent in place.
        File pdf = File.createTempFile("doc", ".pdf");
        Files.write(pdf.toPath(), new byte[] {9, 8});
        File written = new File(share(2, pdf.getPath(), ".pdf"));
        assertEquals(new File(app.getExternalCacheDir(), "fluwxSharedData"), written.getParentFile());
        assertArrayEquals(new byte[] {9, 8}, Files.readAllBytes(written.toPath()));
    }

    @Test
    public void withoutWeChatSendReqAnswersFalseAndMissingArgumentsAnswerErrors() throws Exception {
        // Without appId, registerApp answers invalid_argument. With an appId but no WeChat
        // installed it answers false, and so does a byte share; a file share with no source path
        // answers share_failed.
        assertEquals("invalid_argument", call("registerApp", Map.of()).errorCode);
        assertEquals(false, call("registerApp", Map.of("appId", "wx5f1a")).value);
        assertEquals(false, call("shareFile", Map.of("source", Map.of("schema", 3, "source", new byte[] {1}))).value);
        assertEquals("share_failed", call("shareFile", Map.of("source", Map.of("schema", 2))).errorCode);
        // The SDK refuses a QR login without an app id before reaching its QR server.
        assertEquals(false, call("authByQRCode", Map.of("scope", "snsapi_login")).value);
    }
}
