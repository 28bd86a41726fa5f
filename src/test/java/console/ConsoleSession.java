/*
 * Drives the app inside Robolectric from a line-based console. run starts three loopback servers,
 * points the app at them through system properties and builds MainActivity. It then reads commands
 * from the file named by console.script, or from stdin if that property is unset. command handles
 * each line: it speaks for the Dart side through the engine's BinaryMessenger and
 * PlatformViewsController, sends broadcasts and activity intents, answers as WeChat or a car head
 * unit, or lets time pass. The activity, messenger and views fields are set once in run before the
 * first command, and the handlers read them.
 */
package console;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import android.media.browse.MediaBrowser;
import android.service.media.MediaBrowserService;

import com.galrolin.fanshuzhinengban.CarMediaBrowserService;
import com.galrolin.fanshuzhinengban.MainActivity;
import com.galrolin.fanshuzhinengban.wxapi.WXPayEntryActivityTest;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewsController;

import standin.dhcloud.DigitalHumanCloud;
import standin.rtc.RtcServer;
import standin.upload.ConfigServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The console session inside the Robolectric sandbox; AppConsole starts it. Commands: see README.md. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    /**
     * channel adds this to any name that has no slash, so commands can use short channel names.
     */
    private static final String PREFIX = "com.galrolin.fanshuzhinengban/";
    /**
     * Set in run after setup; the handlers use it as the Context for components, intents and the
     * package manager.
     */
    private MainActivity activity;
    /**
     * The Flutter engine's messenger; call and listen go through it as if they came from Dart.
     */
    private BinaryMessenger messenger;
    /**
     * Creates and disposes platform views for the view and dispose commands.
     */
    private PlatformViewsController views;

    /**
     * The single test JUnitCore runs, lasting the whole session; exceptions from commands are
     * caught inside, so only setup or input failures end it with a failure.
     */
    @Test
    public void run() throws Exception {
        // The stand-in servers, on loopback, before the app's first request.
        String ak = System.getProperty("console.ak", "demo-ak");
        // ak and token are handed to the cloud as a one-entry map from ak to token, and printed so
        // a user can see them.
        String token = System.getProperty("console.businessToken", "demo-token");
        // Port 0 lets the system choose a free port; cloud.port() reports the bound port, which is
        // why the property is set only after start.
        DigitalHumanCloud cloud = DigitalHumanCloud.start(0, System.getProperty("console.rtcAppId", "demo-app"),
                Map.of(ak, token));
        System.setProperty("dh.cloud.host", "http://127.0.0.1:" + cloud.port());
        System.out.println("digital-human cloud stand-in on 127.0.0.1:" + cloud.port() + " (ak " + ak + ", businessToken " + token + ")");
        // Its URL for /configupdate is published in speech.config.url before the app is built.
        ConfigServer speechConfig = ConfigServer.start(0);
        System.setProperty("speech.config.url", speechConfig.url("/configupdate"));
        // The RTC server takes the running cloud and a per-character delay in ms from
        // console.msPerChar (default 150), so the cloud must start first.
        RtcServer rtc = RtcServer.start(0, cloud, Integer.getInteger("console.msPerChar", 150));
        System.setProperty("rtc.signal.host", "127.0.0.1:" + rtc.port());
        System.out.println("RTC stand-in on 127.0.0.1:" + rtc.port());
        // All properties are set before setup, so the activity's creation already sees the
        // loopback addresses.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        views = activity.getFlutterEngine().getPlatformViewsController();
        // Every call the messenger reports to its listeners is printed with a <- prefix, mixed in
        // with the console output.
        messenger.listeners.add(call -> System.out.println("<- " + call));
        System.out.println("app started: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", channels " + messenger.channels());
        // With a script, each line is echoed after the prompt so the output reads as a transcript;
        // with stdin, reading goes on until end of input.
        String script = System.getProperty("console.script");
        try (BufferedReader in = new BufferedReader(script != null ? new FileReader(script)
                : new InputStreamReader(System.in))) {
            System.out.print("> ");
            System.out.flush();
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped but still get a fresh prompt.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    if (script != null) System.out.println(line);
                    // quit leaves the loop at once; end of input leaves it too, and both reach the
                    // teardown below.
                    if (line.equals("quit")) break;
                    // An exception from one command is printed with !! and the session goes on
                    // with the next line.
                    try {
                        command(line);
                    } catch (Exception e) {
                        System.out.println("!! " + e);
                    }
                    // idle(0) advances the main looper by 10 ms once, so work the command posted
                    // runs before the next prompt.
                    idle(0);
                }
                System.out.print("> ");
                System.out.flush();
            }
        }
        // The activity is taken through its lifecycle to destroyed before the servers it talks to
        // are stopped.
        controller.pause().stop().destroy();
        rtc.stop();
        cloud.stop();
        System.out.println("app stopped");
    }

    /**
     * Splits into at most four words, so JSON with spaces stays whole in words[3]; call foo bar
     * {"a": 1} gives call, foo, bar and {"a": 1}. A missing word throws
     * ArrayIndexOutOfBoundsException, which run prints.
     */
    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "call": { // call <channel> <method> [json]
                Object args = words.length > 3 ? json(words[3]) : null;
                BinaryMessenger.Reply reply = messenger.callMethod(channel(words[1]), words[2], args);
                // Polls up to 500 times, each idle(10) running the looper and sleeping about 10
                // ms, so a reply gets roughly five seconds; it is printed whether or not it is
                // done.
                for (int i = 0; i < 500 && !reply.done; i++) idle(10);
                System.out.println("= " + reply);
                break;
            }
            case "listen": // listen <event channel>
                // listen passes null as its argument and prints whether the messenger knows the
                // channel.
                System.out.println(messenger.listen(channel(words[1]), null) ? "listening" : "no such channel");
                break;
            case "view": { // view <type> [json]: create a platform view
                // rest is everything after the type word, so the JSON may contain spaces; an empty
                // rest creates the view with null params.
                String rest = line.substring(line.indexOf(words[1]) + words[1].length()).trim();
                int id = views.createView(activity, words[1], rest.isEmpty() ? null : json(rest));
                // createView signals an unknown view type with a negative id.
                System.out.println(id < 0 ? "no such view type" : "view id " + id);
                break;
            }
            case "dispose": // dispose <view id>
                System.out.println(views.disposeView(Integer.parseInt(words[1])) ? "disposed" : "no such view");
                break;
            case "broadcast": { // broadcast <action> [json extras]
                // setPackage limits the broadcast to the app's own package.
                Intent intent = new Intent(words[1]).setPackage(activity.getPackageName());
                // Extras are parsed from the first { to the end of the line and converted by
                // bundle.
                if (words.length > 2) intent.putExtras(bundle(new JSONObject(line.substring(line.indexOf('{')))));
                activity.sendBroadcast(intent);
                System.out.println("sent");
                break;
            }
            case "intent": { // intent <activity class> [json extras]: start an activity of the app with it
                // The class name is used as given, so it must be fully qualified for deliver's
                // Class.forName.
                Intent intent = new Intent().setComponent(new ComponentName(activity, words[1]));
                if (words.length > 2) intent.putExtras(bundle(new JSONObject(line.substring(line.indexOf('{')))));
                deliver(intent);
                break;
            }
            case "wxpay": // wxpay <errCode>: the WeChat app answers a payment
                // payResponse builds the intent the WeChat app would send back for this errCode;
                // deliver starts or reuses the activity it names.
                deliver(WXPayEntryActivityTest.payResponse(Integer.parseInt(words[1])));
                break;
            case "car": // car connect | root <package> | play | pause | stop | seek <ms>
                car(words);
                break;
            case "wechat": // wechat install [old]: the WeChat app is installed (7.0.13 or later, or older)
                // A third word old selects the first of the two SDK version values; anything else
                // selects the second.
                installWeChat(words.length > 2 && words[2].equals("old") ? 0x27000C00 : 0x27000D00);
                System.out.println("WeChat installed");
                break;
            case "wechat-received": { // what the WeChat app was last sent
                // Each call takes the next recorded started-activity intent, so repeated calls
                // walk through what was started and end with nothing.
                Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                System.out.println(sent == null ? "nothing" : sent + " " + sent.getExtras());
                break;
            }
            case "wait": // wait <ms>: let the app and the stand-ins run
                // Unlike the idle(0) after every command, this steps the looper with real sleeps
                // until the given wall-clock time has passed, so server threads also progress.
                idle(Long.parseLong(words[1]));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }


    /** The WeChat app as the SDK checks it: its package, the signature the SDK expects, its SDK version. */
    private void installWeChat(int sdkVersion) throws Exception {
        // The signature is read by reflection from the SDK's private static field, so the
        // installed package carries exactly the value the SDK compares against.
        java.lang.reflect.Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.tencent.mm";
        pkg.signatures = new Signature[] {new Signature((String) signature.get(null))};
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.metaData = new Bundle();
        // The version goes into the application metadata under the OPEN_SDK_VERSION key.
        pkg.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkVersion);
        // Installing into the shadow package manager makes the package visible to later package
        // queries in the app.
        shadowOf(activity.getPackageManager()).installPackage(pkg);
    }

    /**
     * Created on the first car command and reused; it backs the bound MediaBrowser as well as the
     * direct onGetRoot and session calls.
     */
    private CarMediaBrowserService carService;
    /**
     * Set by car connect; each later connect replaces it with a new browser.
     */
    private MediaBrowser carBrowser;

    /** Plays a car head unit: a MediaBrowser bound to the service, and the session commands it sends. */
    private void car(String[] words) {
        if (carService == null) {
            // The service is built once, and its binder is registered for bindService on its
            // component, so a MediaBrowser connecting to it reaches this instance.
            carService = Robolectric.buildService(CarMediaBrowserService.class).create().get();
            ComponentName component = new ComponentName(activity, CarMediaBrowserService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                    carService.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        }
        // Leading arguments for every session stub call below: the caller's package name, then the
        // ints 0 and 1000.
        ClassParameter<?>[] caller = {ClassParameter.from(String.class, "com.android.car.media"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000)};
        // Commands are sent into the callback stub held by the service's MediaSession, reached
        // through two reflective field reads.
        Object session = ReflectionHelpers.getField(ReflectionHelpers.getField(carService, "mediaSession"), "mCbStub");
        switch (words[1]) {
            case "connect":
                carBrowser = new MediaBrowser(activity, new ComponentName(activity, CarMediaBrowserService.class),
                        new MediaBrowser.ConnectionCallback(), null);
                carBrowser.connect();
                // connect completes through the main looper, so the looper is idled before getRoot
                // is read.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("root " + carBrowser.getRoot());
                // Once the service loads the root's children, each is printed with title, subtitle
                // and whether it is playable.
                carBrowser.subscribe(carBrowser.getRoot(), new MediaBrowser.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                        for (MediaBrowser.MediaItem item : children) {
                            System.out.println("item " + item.getMediaId() + " " + item.getDescription().getTitle()
                                    + " / " + item.getDescription().getSubtitle() + (item.isPlayable() ? " (playable)" : ""));
                        }
                    }
                });
                break;
            case "root": { // a caller of another package asks for the root
                // Derives a uid in 20000..20999 from the package name: hashCode % 1000 lies in
                // -999..999 and its absolute value in 0..999; a remainder of -42 gives uid 20042.
                int uid = 20000 + Math.abs(words[2].hashCode() % 1000);
                // After this, a getPackagesForUid lookup on that uid returns the given package.
                shadowOf(activity.getPackageManager()).setPackagesForUid(uid, words[2]);
                // onGetRoot is called directly with null hints; a null root is printed as no root.
                MediaBrowserService.BrowserRoot root = carService.onGetRoot(words[2], uid, null);
                System.out.println(root == null ? "no root" : "root " + root.getRootId());
                break;
            }
            case "seek":
                // onSeekTo takes the three caller arguments plus the position in ms.
                ReflectionHelpers.callInstanceMethod(session, "onSeekTo", caller[0], caller[1], caller[2],
                        ClassParameter.from(long.class, Long.parseLong(words[2])));
                break;
            default: // play, pause, stop
                // The method name is built from the word: play gives onPlay, pause onPause, stop
                // onStop; a word naming no stub method makes the reflective call throw, and run
                // prints it.
                ReflectionHelpers.callInstanceMethod(session, "on" + Character.toUpperCase(words[1].charAt(0))
                        + words[1].substring(1), caller);
        }
    }

    /** Starts the activity the intent names, or hands the intent to the one already running. */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) throws ClassNotFoundException {
        // The component's class name gives the activity type; an intent without a component throws
        // NullPointerException here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        Activity running = running(type);
        // A running instance receives the intent through onNewIntent, so no second copy is built.
        if (running != null) {
            ActivityController.of(running).newIntent(intent);
        } else {
            // setup takes the new activity through create, start and resume; isFinishing
            // afterwards shows it finished itself during them.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            started.add(c.get());
            System.out.println("started " + type.getSimpleName() + (c.get().isFinishing() ? " (finished)" : ""));
        }
    }

    /**
     * Activities started by deliver, in start order; finished ones stay listed but running skips
     * them. MainActivity from run is not here, so an intent naming it builds a new instance.
     */
    private final List<Activity> started = new ArrayList<>();

    private Activity running(Class<? extends Activity> type) {
        // Returns the first unfinished activity that is an instance of type, subclasses included,
        // or null.
        for (Activity a : started) if (type.isInstance(a) && !a.isFinishing()) return a;
        return null;
    }

    /**
     * foo becomes com.galrolin.fanshuzhinengban/foo, while a/b is kept as given.
     */
    private static String channel(String name) {
        return name.contains("/") ? name : PREFIX + name;
    }

    /**
     * Always makes at least one pass. Each pass moves the main looper's clock 10 ms, and for ms
     * above zero the thread also sleeps 10 ms; passes repeat until ms of wall-clock time have
     * gone, so ms 0 normally gives one pass without sleeping.
     */
    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (ms > 0) Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Accepts any JSON value, not only objects, so call arguments can be a string, number, array
     * or object.
     */
    static Object json(String text) throws JSONException {
        Object value = new org.json.JSONTokener(text).nextValue();
        return plain(value);
    }

    /**
     * Recursively turns JSONObject into HashMap, JSONArray into ArrayList and JSONObject.NULL into
     * null, passing other values through; {"a":[1,null]} becomes a map from a to the list [1,
     * null].
     */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, plain(o.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) list.add(plain(a.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Stores each top-level value by its runtime type: Integer with putInt, Long with putLong,
     * Boolean with putBoolean, other numbers such as 1.5 with putDouble. Everything else, nested
     * objects and arrays included, is stored as its string form.
     */
    private static Bundle bundle(JSONObject o) throws JSONException {
        Bundle b = new Bundle();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = o.get(key);
            if (v instanceof Integer) b.putInt(key, (Integer) v);
            else if (v instanceof Long) b.putLong(key, (Long) v);
            else if (v instanceof Boolean) b.putBoolean(key, (Boolean) v);
            else if (v instanceof Number) b.putDouble(key, ((Number) v).doubleValue());
            else b.putString(key, String.valueOf(v));
        }
        return b;
    }
}
