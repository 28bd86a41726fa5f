/*
 * Tracks headset connections (wired, USB audio, Bluetooth headset and Bluetooth SCO) and keeps the
 * AudioManager's mode, speakerphone and SCO link in line with them. start stores the context and
 * flags, builds a Handler and an IntentFilter, then registers this receiver and, unless Bluetooth
 * is disabled, an AudioDeviceCallback; onDestroy undoes that and resets audio. System broadcasts
 * and SCO device callbacks all lead to onDeviceStateChange, which calls setAudioRoute on a connect
 * or restores the expected mode on a disconnect. setAudioRoute starts SCO and posts
 * HeadsetPluginTask checks through the handler, sharing scoRetryCount with
 * checkBluetoothScoConnection, or in normal mode schedules a delayed SCO shutdown.
 */
package com.baidu.rtc.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.quavito.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Acts as its own BroadcastReceiver, so register and unregister pass this instance to the context.
 */
public class HeadsetPlugin extends BroadcastReceiver {
    private static final String LOG_TAG = "brtc_headset";
    /**
     * Guard flag: it is flipped before the context call, so a repeated register or unregister
     * returns 0 without doing the work twice.
     */
    private volatile boolean receiverRegistered = false;
    private AudioDeviceCallback audioDeviceCallback;
    private IntentFilter intentFilter;
    private AudioManager audioManager;
    private Handler handler;
    /**
     * -1 means no SCO start is in progress; setAudioRoute sets 0 when it starts SCO, and each
     * failed check adds one until 3 ends the attempt.
     */
    private int scoRetryCount = -1;
    /**
     * Gap between SCO checks. Traced: start at 0 s, checks at 3, 6, 9 s fail and raise the count
     * to 1, 2, 3, and the check at 12 s sees 3 and gives up.
     */
    private static final int SCO_RETRY_DELAY_MS = 3000;
    private static final int SCO_CONNECT_TIMEOUT_MS = 3000;
    /**
     * Non-null while a Bluetooth headset or SCO device is taken to be connected; onReceive uses it
     * to drop wired and USB connects during communication mode.
     */
    private HeadsetDevice bluetoothDevice;

    private Context context;
    private UsbDevice usbDevice;
    /**
     * Last device type accepted by setAudioRoute.
     */
    private int deviceType = DeviceType.UNKNOWN;
    /**
     * true maps to MODE_NORMAL and false to communication mode when setAudioRoute and
     * onDeviceStateChange sync the system mode.
     */
    private boolean mediaMode = true;
    /**
     * Delay before disconnectScoForNormalMode runs after a normal-mode route change.
     */
    private static final int SCO_DISCONNECT_DELAY_MS = 6000;
    /**
     * Same value as AudioManager.MODE_IN_COMMUNICATION.
     */
    private static final int MODE_IN_COMMUNICATION = 3;

    /**
     * When true, no Bluetooth actions enter the filter, no device callback is registered and
     * setAudioRoute never starts or stops SCO.
     */
    private boolean disableBluetooth = false;

    private String deviceName;

    /**
     * Holds either a label or a BluetoothDevice; each constructor sets only one of the two fields.
     */
    public class HeadsetDevice {
        private String name;
        private BluetoothDevice device;

        public HeadsetDevice(String name) {
            this.name = name;
        }

        public HeadsetDevice(BluetoothDevice device) {
            this.device = device;
        }

        /**
         * Any wrapped BluetoothDevice yields the fixed label, so both the device form and the
         * label form built by the SCO callback print the same name.
         */
        public String getName() {
            if (device == null) {
                return name;
            } else {
                return "bluetooth-headset";
            }
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Integer codes for device types; with SOURCE retention only the int values exist at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceType {
        int UNKNOWN = -1;
        int BUILT_IN_EARPIECE = 1;
        int BUILT_IN_SPEAKER = 2;
        int WIRED_HEADSET = 4;
        int USB_HEADSET = 16;
        int BLUETOOTH_HEADSET = 8;
        int BLUETOOTH_SCO = 32;
    }

    /**
     * Reacts to SCO devices appearing in or leaving AudioManager's device list; register installs
     * it only when Bluetooth is not disabled.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public class AudioDeviceListener extends AudioDeviceCallback {

        AudioDeviceListener() {
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Only the first SCO entry in a batch is acted on; the return ends the loop, so one
            // batch causes at most one route change.
            for (AudioDeviceInfo audioDeviceInfo : addedDevices) {
                int audioDeviceType = audioDeviceInfo.getType();
                if (audioDeviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    Logging.d(LOG_TAG, "addedDevices: " + audioDeviceType +
                            ", name: " + audioDeviceInfo.getProductName().toString());

                    // Marks Bluetooth as present, which also makes onReceive ignore wired and USB
                    // connects in communication mode.
                    bluetoothDevice = new HeadsetDevice("bluetooth-headset");
                    connectAttempts = 0;
                    // Leads through onDeviceStateChange to setAudioRoute with BLUETOOTH_SCO, which
                    // may start SCO.
                    onDeviceStateChange(DeviceType.BLUETOOTH_SCO, true);
                    return;
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo audioDeviceInfo : removedDevices) {
                int audioDeviceType = audioDeviceInfo.getType();
                if (audioDeviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    Logging.d(LOG_TAG, "removedDevices: " + audioDeviceType +
                            ", name: " + audioDeviceInfo.getProductName());

                    // Clearing the device lets wired and USB connects be routed again; the
                    // disconnect only resyncs the mode.
                    bluetoothDevice = null;
                    onDeviceStateChange(DeviceType.BLUETOOTH_SCO, false);
                    return;
                }
            }
        }
    }

    /**
     * Lazily fetches the service; context must already be set by start.
     */
    public AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Returns a placeholder string instead of querying when start has not run or the service is
     * missing.
     */
    public String getAudioStateDescription() {
        if (context == null) {
            return "Context is null";
        }
        if (audioManager == null) {
            return "AudioManager is null";
        }
        boolean hasMicrophone = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        return "{ Audio State: audio_mode:" + audioManager.getMode()
                + ", has_mic:" + hasMicrophone
                + ", mic_muted:" + audioManager.isMicrophoneMute()
                + ", speakerphone:" + audioManager.isSpeakerphoneOn()
                + ", headset:" + audioManager.isWiredHeadsetOn()
                + ", bt_sco:" + audioManager.isBluetoothScoOn() + "}";
    }

    /**
     * Binds the handler to the calling thread's looper, or the main looper if that thread has
     * none, so SCO tasks run on that thread; without a handler the SCO retry and
     * delayed-disconnect posts are skipped.
     */
    private void initHandler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
            if (looper == null) {
                Logging.e(LOG_TAG, "initHandler failed");
                return;
            }
        }
        handler = new Handler(looper);
        handler.removeCallbacks(
                new HeadsetPluginTask(this, HeadsetPluginTask.CHECK_BLUETOOTH_SCO_DEVICE));
        Logging.e(LOG_TAG, "initHandler success");
    }

    /**
     * Order matters: disableBluetooth must be set before initFilter and register read it, and the
     * AudioManager must exist before register adds the device callback.
     */
    public void start(Context ctx, boolean isMediaMode, boolean shouldDisableBluetooth) {
        context = ctx;
        mediaMode = isMediaMode;
        disableBluetooth = shouldDisableBluetooth;
        initHandler();
        initFilter();
        getAudioManager();
        register();
    }

    private void initFilter() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Bluetooth broadcasts are only subscribed to when Bluetooth handling is enabled.
        if (!disableBluetooth) {
            intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            Logging.d(LOG_TAG, "initFilter disableBlueTooth = false");
        }
    }

    /**
     * True while a SCO start is being retried (scoRetryCount from 0 to 3); setAudioRoute uses it
     * to avoid a second start in the middle of a cycle.
     */
    private boolean isScoStarting() {
        if (handler == null) return false;
        return (scoRetryCount >= 0);
    }

    /**
     * Stops SCO if it is on, puts the system back to normal mode with the speaker off,
     * unregisters, then cancels every pending task; resetting scoRetryCount lets a later session
     * start SCO again.
     */
    public void onDestroy() {
        if (context != null && audioManager != null) {
            if (audioManager.isBluetoothScoOn()) {
                Logging.d(LOG_TAG, "stopBluetoothSco");
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }

        // unregister returns -1 only when no context was ever set.
        int status = unregister();
        if (status != 0) {
            Logging.e(LOG_TAG, "unregisterReceiver failed.");
        }

        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            scoRetryCount = -1;
        }
        Logging.d(LOG_TAG, "onDestroy!");
    }

    /**
     * Reports false before start has obtained the AudioManager.
     */
    public boolean isSpeakerOn() {
        if (audioManager == null) {
            return false;
        }
        boolean isSpeakerOn = audioManager.isSpeakerphoneOn();
        Logging.d(LOG_TAG, "isSpeakerOn :" + isSpeakerOn);
        return isSpeakerOn;
    }

    /**
     * Writes the speakerphone state only when it differs from the current one; any Throwable from
     * the AudioManager calls is printed and swallowed.
     */
    public void setEnableSpeakerphone(boolean on) {
        if (context == null) {
            return;
        }
        try {
            String msg = "setEnableSpeakerphone:" + on;
            boolean isSpeakerOn = audioManager.isSpeakerphoneOn();
            if (isSpeakerOn != on) {
                msg += ", mAudioManager setSpeakerOn";
                audioManager.setSpeakerphoneOn(on);
            }
            Log.i(LOG_TAG, msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from a delayed HeadsetPluginTask: each run either sees SCO on and ends the cycle, or
     * calls startBluetoothSco again and posts the next check.
     */
    void checkBluetoothScoConnection() {
        // After three failed checks the attempt is abandoned; returning to -1 makes isScoStarting
        // report idle, so a later setAudioRoute may start SCO anew.
        if (scoRetryCount >= 3) {
            Logging.e(LOG_TAG, "timeout, time: " + scoRetryCount);
            scoRetryCount = -1;
            handler.removeCallbacks(
                    new HeadsetPluginTask(this, HeadsetPluginTask.CHECK_BLUETOOTH_SCO_DEVICE));
            return;
        }
        if (context == null) {
            Logging.e(LOG_TAG, "bluetoothScoConnectionCheck failed. Context is null.");
            return;
        }
        if (audioManager == null) {
            Logging.e(LOG_TAG, "bluetoothScoConnectionCheck failed. AudioManager is null.");
            return;
        }

        // Success also ends the cycle, so no further check is posted.
        if (audioManager.isBluetoothScoOn()) {

            Logging.e(LOG_TAG, "bluetoothScoConnectionCheck success.");
            scoRetryCount = -1;
            handler.removeCallbacks(
                    new HeadsetPluginTask(this, HeadsetPluginTask.CHECK_BLUETOOTH_SCO_DEVICE));
        } else {
            // The count rises before the retry, so the third failure leaves 3 and the next run
            // takes the timeout branch.
            scoRetryCount++;
            Logging.e(LOG_TAG, "bluetoothScoConnectionCheck failed. retry again, time: " + scoRetryCount);
            audioManager.startBluetoothSco();

            if (handler != null) {
                handler.postDelayed(new HeadsetPluginTask(this, HeadsetPluginTask.CHECK_BLUETOOTH_SCO_DEVICE),
                        SCO_RETRY_DELAY_MS);
            }
        }
    }

    /**
     * Scans every interface of every configuration for the USB audio class; onReceive uses this so
     * attach and detach of other USB devices are not reported.
     */
    private boolean hasUsbAudioInterface(UsbDevice device) {
        if (device == null) return false;
        for (int i = 0; i < device.getConfigurationCount(); i++) {
            UsbConfiguration configuration = device.getConfiguration(i);
            if (configuration != null) {
                for (int j = 0; j < configuration.getInterfaceCount(); j++) {
                    UsbInterface anInterface = configuration.getInterface(j);
                    if (anInterface != null && anInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one output device is a wired headset or headphones, Bluetooth A2DP,
     * Bluetooth SCO or a USB device; false without an AudioManager.
     */
    private boolean hasWiredOrBluetoothDevice(Context context) {
        if (audioManager == null) return false;
        AudioDeviceInfo[] audioDevices =
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean hasWired = false;
        for (AudioDeviceInfo device : audioDevices) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || device.getType() == AudioDeviceInfo
                    .TYPE_BLUETOOTH_A2DP
                    || device.getType() ==
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                hasWired = true;
                break;
            }
        }
        return hasWired;
    }

    /**
     * Returns -1 without a context, else 0; dropping the device callback means the next register
     * creates a fresh one.
     */
    private int unregister() {
        if (context == null)
            return -1;
        if (!receiverRegistered)
            return 0;

        receiverRegistered = false;
        context.unregisterReceiver(this);
        this.clearAbortBroadcast();
        if (audioDeviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioDeviceCallback = null;
        }
        return 0;
    }

    /**
     * Returns -1 without a context, else 0; the device callback gets a null handler, so
     * AudioManager delivers it on the main looper.
     */
    private int register() {
        if (context == null)
            return -1;

        if (receiverRegistered)
            return 0;

        receiverRegistered = true;
        context.registerReceiver(this, intentFilter);
        if (!disableBluetooth) {
            this.audioDeviceCallback = new AudioDeviceListener();
            audioManager.registerAudioDeviceCallback(this.audioDeviceCallback, null);
        }
        return 0;
    }

    /**
     * Returns 0 on success, -1 without a context, -3 for an unsupported type in communication mode
     * with Bluetooth enabled, and -4 when the mode is neither normal nor communication after the
     * sync.
     */
    public int setAudioRoute(int deviceType, boolean isMediaMode) {
        if (context == null) {
            Logging.e(LOG_TAG, "setAudioRoute failed. Context = null");
            return -1;
        }
        int systemMode = AudioManager.MODE_NORMAL;
        // The wanted mode comes from isMediaMode; if the system differs it is forced and read
        // back, so the branches below act on the actual mode.
        int cacheMode = isMediaMode ? AudioManager.MODE_NORMAL : MODE_IN_COMMUNICATION;
        systemMode = audioManager.getMode();
        if (cacheMode != systemMode) {
            Logging.d(LOG_TAG, "isMediaMode:" + isMediaMode
                    + ", cacheMode:" + cacheMode + ", systemMode: " + systemMode + " not matched with system!!!");
            audioManager.setMode(cacheMode);
            systemMode = audioManager.getMode();
        }
        boolean isSpeakerOn = audioManager.isSpeakerphoneOn();
        boolean isBluetoothScoOn = audioManager.isBluetoothScoOn();
        Logging.d(LOG_TAG,
                "setAudioRoute, deviceType: " + deviceType + ", cacheMode:" + cacheMode
                        + ", systemMode: " + systemMode + ", speakerPhoneOn: "
                        + isSpeakerOn + ", bluetoothScoOn: " + isBluetoothScoOn);
        if (systemMode == MODE_IN_COMMUNICATION) {
            // With Bluetooth disabled only the speakerphone is toggled; an unsupported type is
            // just logged, and the method still stores it and returns 0.
            if (disableBluetooth) {
                Logging.d(LOG_TAG, "disableBlueTooth = true, skip!");
                if (deviceType == DeviceType.BUILT_IN_SPEAKER) {
                    if (!isSpeakerOn) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                } else if (deviceType == DeviceType.BUILT_IN_EARPIECE ||
                        deviceType == DeviceType.WIRED_HEADSET ||
                        deviceType == DeviceType.USB_HEADSET) {
                    if (isSpeakerOn) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                } else {
                    Logging.d(LOG_TAG, "setAudioRoute failed. deviceType(" +
                            deviceType + ") invalid.");
                }
            } else if (deviceType == DeviceType.BLUETOOTH_SCO) {
                // SCO is started only when it is off and no retry cycle runs; count 0 opens the
                // cycle, any pending delayed disconnect is cancelled, and the first check fires 3
                // s later.
                boolean scoStarting = isScoStarting();
                Logging.d(LOG_TAG, "need to start bluetooth sco in communication mode, sco is starting: " +
                        scoStarting + (scoStarting ? ", skip start sco" : ", continue start sco"));
                if (!isBluetoothScoOn && !scoStarting) {
                    scoRetryCount = 0;
                    audioManager.startBluetoothSco();
                    Logging.d(LOG_TAG, "startBluetoothSco ");
                    if (handler != null) {
                        handler.removeCallbacks(new HeadsetPluginTask(this, HeadsetPluginTask.BLUETOOTH_SCO_DISCONNECTION));
                        handler.postDelayed(new HeadsetPluginTask(this, HeadsetPluginTask.CHECK_BLUETOOTH_SCO_DEVICE),
                                SCO_RETRY_DELAY_MS);
                    }
                }
            } else {
                // Any target other than SCO first tears SCO down so audio leaves the Bluetooth
                // link before the speaker choice.
                if (isBluetoothScoOn) {
                    Logging.d(LOG_TAG, "stopBluetoothSco ");
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }

                // The speaker goes on only for the built-in speaker; earpiece, wired and USB
                // targets turn it off.
                if (deviceType == DeviceType.BUILT_IN_SPEAKER) {
                    if (!isSpeakerOn)
                        audioManager.setSpeakerphoneOn(true);
                } else if (deviceType == DeviceType.BUILT_IN_EARPIECE
                        || deviceType == DeviceType.WIRED_HEADSET
                        || deviceType == DeviceType.USB_HEADSET) {
                    if (isSpeakerOn) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                } else {
                    Logging.e(LOG_TAG, "setAudioRoute failed. deviceType(" +
                            deviceType + ") invalid.");
                    return -3;
                }
            }
            this.deviceType = deviceType;
            return 0;
        }

        // In normal mode no device is selected; this branch only manages SCO, and every type is
        // accepted.
        if (systemMode == AudioManager.MODE_NORMAL) {
            // Bluetooth SCO should not stay on in normal mode
            if (disableBluetooth) {
                Logging.d(LOG_TAG, "disableBlueTooth = true, skip!");
            } else if (isBluetoothScoOn) {
                Logging.w(LOG_TAG,
                        "AudioRouteDeviceManager: MODE_NORMAL,but BluetoothScoOn is true, force to close it.");
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            } else {
                // SCO is off now: all pending tasks are cancelled, any retry cycle ends, and
                // disconnectScoForNormalMode runs 6 s later to stop SCO if it has come on while
                // the mode stayed normal.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    scoRetryCount = -1;
                    handler.postDelayed(new HeadsetPluginTask(this, HeadsetPluginTask.BLUETOOTH_SCO_DISCONNECTION),
                            SCO_DISCONNECT_DELAY_MS);
                }
            }
            this.deviceType = deviceType;
            return 0;
        }
        Logging.d(LOG_TAG, "AudioRouteDeviceManager: mode(" + systemMode + ") is not support to setAudioRoute");
        return -4;
    }

    /**
     * Rechecks mode and SCO state when the delayed task runs, so nothing is stopped if the mode
     * has left normal in the meantime.
     */
    void disconnectScoForNormalMode() {
        if (context == null) {
            Logging.d(LOG_TAG, "bluetoothScoDisconnectionForNormalMode fail, context = null");
            return;
        }
        if (audioManager == null) {
            Logging.d(LOG_TAG, "bluetoothScoDisconnectionForNormalMode fail, mAudioManager = null");
            return;
        }
        int systemMode = audioManager.getMode();
        boolean isBluetoothScoOn = audioManager.isBluetoothScoOn();
        Logging.e(LOG_TAG, "bluetoothScoDisconnectionForNormalMode mode(" + systemMode + "), bluetoothScoOn(" + isBluetoothScoOn + ")");
        if (systemMode == AudioManager.MODE_NORMAL && isBluetoothScoOn) {
            Logging.d(LOG_TAG, "bluetoothScoDisconnectionForNormalMode stopBluetoothSco");
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    private int connectAttempts = 0;

    /**
     * A connect routes to the new type, and UNKNOWN is ignored; a disconnect only resyncs the
     * system mode with mediaMode and picks no other route.
     */
    private void onDeviceStateChange(int type, boolean connected) {
        Logging.d(LOG_TAG, "onDeviceStateChange type:" + type + ",connected:" + connected);
        if (connected) {
            if (type != DeviceType.UNKNOWN) {
                setAudioRoute(type, mediaMode);
            }
        } else {
            int systemMode = AudioManager.MODE_NORMAL;
            int cacheMode = mediaMode ? AudioManager.MODE_NORMAL : MODE_IN_COMMUNICATION;
            systemMode = audioManager.getMode();
            if (cacheMode != systemMode) {
                Logging.d(LOG_TAG, "connected is false, isMediaMode:" + mediaMode
                        + ", cacheMode:" + cacheMode + ", systemMode: " + systemMode + " not matched with system!!!");
                audioManager.setMode(cacheMode);
                systemMode = audioManager.getMode();
            }
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) {
            Logging.e(LOG_TAG, "action is null");
            return;
        }
        Logging.d(LOG_TAG, "received broadcast from system, action: " + action);
        boolean needReport = false;
        boolean connectedStatus = false;
        // Bluetooth adapter and headset events are reported as BLUETOOTH_HEADSET
        int type = DeviceType.BLUETOOTH_HEADSET;
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing state extra reads as -99 and lands in the default branch, so nothing is
            // reported.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -99);
            BluetoothDevice bluetoothDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (bluetoothState) {
                case BluetoothAdapter.STATE_ON:
                    Logging.d(LOG_TAG, "ACTION_STATE_CHANGED:STATE_ON:" + bluetoothDevice);
                    // Adapter STATE_ON is reported only if the intent carries a device.
                    if (bluetoothDevice != null) {
                        this.bluetoothDevice = new HeadsetDevice(bluetoothDevice);
                        connectedStatus = true;
                        needReport = true;
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Logging.d(LOG_TAG, "ACTION_STATE_CHANGED:STATE_OFF:" + this.bluetoothDevice);
                    // STATE_OFF is reported only while a device is known, so repeated off events
                    // report once.
                    if (this.bluetoothDevice != null) {
                        this.bluetoothDevice = null;
                        connectedStatus = false;
                        needReport = true;
                    }
                    break;
                default:
                    break;
            }
        } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            // CONNECTING and DISCONNECTING are ignored; only final connect and disconnect states
            // are reported.
            int bluetoothHeadsetState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -99);
            BluetoothDevice bluetoothDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (bluetoothHeadsetState) {
                case BluetoothHeadset.STATE_CONNECTED:
                    Logging.d(LOG_TAG, "ACTION_CONNECTION_STATE_CHANGED:STATE_CONNECTED:" + bluetoothDevice);
                    if (bluetoothDevice != null) {
                        this.bluetoothDevice = new HeadsetDevice(bluetoothDevice);
                        needReport = true;
                        connectedStatus = true;
                        connectAttempts = 0;
                    }
                    break;
                case BluetoothHeadset.STATE_CONNECTING:
                    break;
                case BluetoothHeadset.STATE_DISCONNECTED:
                    Logging.d(LOG_TAG, "ACTION_CONNECTION_STATE_CHANGED:STATE_DISCONNECTED:" + bluetoothDevice);
                    // A disconnect is reported even when no device was known.
                    needReport = true;
                    connectedStatus = false;
                    this.bluetoothDevice = null;

                    break;
                case BluetoothHeadset.STATE_DISCONNECTING:
                    break;
                default:
                    Logging.d(LOG_TAG, "ACTION_CONNECTION_STATE_CHANGED, unknown state: " + bluetoothHeadsetState);
                    break;
            }
        } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            // Only connected and disconnected SCO states are reported; connecting and error states
            // leave needReport false.
            int audioScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -99);
            type = DeviceType.BLUETOOTH_SCO;
            switch (audioScoState) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    Logging.d(LOG_TAG, "SCO_AUDIO_STATE_CONNECTED");
                    connectedStatus = true;
                    needReport = true;
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    Logging.d(LOG_TAG, "SCO_AUDIO_STATE_DISCONNECTED");
                    connectedStatus = false;
                    needReport = true;
                    break;
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    break;
                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    break;
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Logging.d(LOG_TAG, "ACTION_USB_DEVICE_ATTACHED:" + attachedDevice);
            type = DeviceType.USB_HEADSET;
            connectedStatus = true;
            // Only USB devices with an audio-class interface are stored and reported.
            if (hasUsbAudioInterface(attachedDevice)) {
                usbDevice = attachedDevice;
                needReport = true;
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            UsbDevice removedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Logging.d(LOG_TAG, "ACTION_USB_DEVICE_DETACHED:" + removedDevice);
            type = DeviceType.USB_HEADSET;
            connectedStatus = false;
            if (hasUsbAudioInterface(removedDevice)) {
                usbDevice = null;
                needReport = true;
            }
        } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // Reads the plug extras by their literal key names.
            String address = intent.getStringExtra("address");
            String portName = intent.getStringExtra("portName");
            int state = intent.getIntExtra("state", -99);
            int hasMic = intent.getIntExtra("microphone", -99);
            Logging.d(LOG_TAG, "ACTION_HEADSET_PLUG, hasMic:" + hasMic + ", address:" + address + ",portName:" + portName);

            // A plug event without a microphone whose port name starts with USB or usb is dropped
            // here, leaving it to the USB attach and detach broadcasts; an empty or null port name
            // or an empty address skips this check.
            if (0 == hasMic && !"".equals(address) && !"".equals(portName) && null != portName) {
                if (portName.startsWith("USB") || portName.startsWith("usb")) {
                    Logging.e(LOG_TAG, "received ACTION_HEADSET_PLUG, may be is a usb device");
                    return;
                }
            }

            // state 1 means plugged; any other value, including a missing extra read as -99,
            // counts as unplugged.
            connectedStatus = (state == 1);
            Logging.d(LOG_TAG, "ACTION_HEADSET_PLUG:" + ((connectedStatus) ? "connected" : "disconnected"));

            type = DeviceType.WIRED_HEADSET;
            needReport = true;
            if (connectedStatus) {
                this.deviceName = "wired-headset";
            } else {
                this.deviceName = null;
            }
        } else {
            // Other actions keep needReport false, so nothing is forwarded.
            type = DeviceType.UNKNOWN;
        }

        Logging.d(LOG_TAG, "needReport:" + needReport + ", deviceType:" + type + ", connectedStatus:" + connectedStatus);

        if (null != c) {
            // -1 stands for no AudioManager and never matches communication mode.
            int mode = (null == audioManager) ? -1 : audioManager.getMode();

            // While a Bluetooth device is known in communication mode, wired/USB connections are not routed
            boolean flag = connectedStatus
                    && mode == MODE_IN_COMMUNICATION
                    && bluetoothDevice != null
                    && (type == DeviceType.WIRED_HEADSET || type == DeviceType.USB_HEADSET);

            Logging.e(LOG_TAG, "flag: " + flag + ", mode: " + mode + ", mBluetoothDevice: " + (bluetoothDevice != null ? 1 : 0));

            // Example: in communication mode with a Bluetooth device known, plugging a wired
            // headset returns here; unplug events still pass because connectedStatus is false.
            if (flag && needReport) {
                Logging.e(LOG_TAG, "flag deviceType:" + type + " skip!");
                return;
            }
        }

        if (needReport) {
            onDeviceStateChange(type, connectedStatus);
        }
    }
}
