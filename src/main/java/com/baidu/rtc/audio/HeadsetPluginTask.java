/*
 * A Runnable posted on HeadsetPlugin's handler that carries one action code: 0 calls
 * disconnectScoForNormalMode, and any other code calls checkBluetoothScoConnection on the plugin
 * it was built for.
 */
package com.baidu.rtc.audio;

public final class HeadsetPluginTask implements Runnable {
    static final int BLUETOOTH_SCO_DISCONNECTION = 0;
    static final int CHECK_BLUETOOTH_SCO_DEVICE = 1;

    private final int action;

    private final HeadsetPlugin plugin;

    HeadsetPluginTask(HeadsetPlugin plugin, int action) {
        this.action = action;
        this.plugin = plugin;
    }

    public final void run() {
        switch (this.action) {
            case BLUETOOTH_SCO_DISCONNECTION:
                plugin.disconnectScoForNormalMode();
                return;
            default:
                plugin.checkBluetoothScoConnection();
        }
    }
}
