/*
 * Starts MainActivity under Robolectric and checks that every name in MainActivity.CHANNELS has a
 * method handler on the engine's messenger and that EVENTS_CHANNEL is registered. It then sends a
 * payment result through WeChatPayResultHolder and checks it reaches Flutter as one
 * onPaymentResult call on the first channel.
 */
package com.galrolin.fanshuzhinengban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersTheChannelsAndWiresThePayHolder() {
        // Robolectric builds the application class the app declares; the test expects
        // MainApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        for (String channel : MainActivity.CHANNELS) {
            assertTrue(channel, messenger.hasMethodHandler(channel));
        }
        assertTrue(messenger.channels().contains(MainActivity.EVENTS_CHANNEL));

        WeChatPayResultHolder.notifyPaymentResult(0, "支付成功");
        // Idling the main looper lets any posted delivery run before sent is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, messenger.sent.size());
        assertEquals(MainActivity.CHANNELS[0], messenger.sent.get(0).channel);
        assertEquals("onPaymentResult", messenger.sent.get(0).method);
        // Result code 0 arrives as success true in the argument map.
        assertEquals(true, ((HashMap<?, ?>) messenger.sent.get(0).arguments).get("success"));
    }
}
