package com.baidu.rtc.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

/** Headset and Bluetooth SCO routing in communication mode, through Robolectric's audio shadows. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    private void plug(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wiredAndScoHeadsetsRouteTheAudio() {
        HeadsetPlugin plugin = new HeadsetPlugin();
        plugin.start(app, false, false);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).size());

        audio.setSpeakerphoneOn(true);
        plug(1);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // unplugging only puts the mode back in line
        audio.setMode(AudioManager.MODE_NORMAL);
        plug(0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // a SCO headset appears: SCO is started and checked 3 s later
        ShadowAudioManager shadow = shadowOf(audio);
        AudioDeviceInfo sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadow.addOutputDevice(sco, true);
        audio.setBluetoothScoOn(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // while it is there a wired headset is not routed
        audio.setSpeakerphoneOn(true);
        plug(1);
        assertTrue(audio.isSpeakerphoneOn());

        // once it is gone the wired headset takes over and SCO is stopped
        shadow.removeOutputDevice(sco, true);
        plug(1);
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        plugin.onDestroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).size());
    }
}
