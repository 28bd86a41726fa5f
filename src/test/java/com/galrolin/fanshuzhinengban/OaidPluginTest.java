/*
 * Checks that OaidPlugin.getOaid hands an id produced on another thread to the reply only once the
 * main looper runs. It also checks that the getOAID channel method, on a device with no vendor id
 * service, still answers with the id already obtained while the ROM helper cached in SpeechUtils
 * is a FallbackHelper.
 */
package com.galrolin.fanshuzhinengban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.oaid.IdCallback;
import app.support.FallbackHelper;
import app.util2.SpeechUtils;
import device.IdProvider;
import io.flutter.plugin.common.BinaryMessenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OaidPluginTest {
    /** A provider answering an id from its own thread, as vendor id services do. */
    static IdProvider answering(String oaid) {
        // requestOaid joins its thread before returning, so the callback has already run when
        // getOaid returns, yet the reply stays pending until the main looper is idled.
        return new IdProvider() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public void requestOaid(IdCallback callback) {
                Thread thread = new Thread(() -> callback.onOAIDGetComplete(oaid));
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // An interrupt while joining fails the test instead of losing the id silently.
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Test
    public void theIdIsAnsweredOnTheMainThreadAndKeptWhenThisDeviceHasNone() {
        BinaryMessenger.Reply first = new BinaryMessenger.Reply();
        OaidPlugin.getOaid(answering("a1b2c3"), first);
        // done is still false because an answer from another thread is posted to the main thread
        // rather than replied directly.
        assertFalse(first.done);
        ShadowLooper.idleMainLooper();
        assertEquals("a1b2c3", first.value);

        // No vendor id service here: the ROM helper falls back to FallbackHelper, which answers "unsupported".
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        BinaryMessenger.Reply second = messenger.callMethod(MainActivity.CHANNELS[5], "getOAID", null);
        ShadowLooper.idleMainLooper();
        // The id from the first request is returned although this device's helper answers
        // unsupported.
        assertEquals("a1b2c3", second.value);
        assertTrue(SpeechUtils.cachedRomHelper instanceof FallbackHelper);
    }
}
