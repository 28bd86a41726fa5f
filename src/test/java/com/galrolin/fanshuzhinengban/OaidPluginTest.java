package com.galrolin.fanshuzhinengban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.oaid.IdCallback;
import app.oaid.IdFailure;
import device.IdProvider;
import io.flutter.plugin.common.BinaryMessenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OaidPluginTest {
    /** A provider answering from its own thread, as vendor id services do. */
    static IdProvider answering(String oaid) {
        return new IdProvider() {
            @Override
            public boolean isSupported() {
                return oaid != null;
            }

            @Override
            public void requestOaid(IdCallback callback) {
                Thread thread = new Thread(() -> {
                    if (oaid != null) callback.onOAIDGetComplete(oaid);
                    else callback.onOAIDGetError(new IdFailure("Unsupported"));
                });
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Test
    public void theIdIsAnsweredOnTheMainThreadAndKeptWhenALaterReadFails() {
        BinaryMessenger.Reply first = new BinaryMessenger.Reply();
        OaidPlugin.getOaid(answering("a1b2c3"), first);
        assertFalse(first.done);
        ShadowLooper.idleMainLooper();
        assertEquals("a1b2c3", first.value);

        BinaryMessenger.Reply second = new BinaryMessenger.Reply();
        OaidPlugin.getOaid(answering(null), second);
        ShadowLooper.idleMainLooper();
        assertEquals("a1b2c3", second.value);
    }
}
