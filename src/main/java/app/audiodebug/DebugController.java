package app.audiodebug;

import app.core.ConfigChange;
import app.core.ConfigManager;

/**
 * Listens to the server's sw_sdk_debug_raw switch: once debug logging is enabled, a switch that is
 * on starts the controller's capture and one that is off stops it.
 */
public final class DebugController implements ConfigManager.Listener {
    public final DebugController2 controller;

    public DebugController(DebugController2 controller) {
        this.controller = controller;
    }

    @Override
    public void onConfigChanged(ConfigChange change) {
        if (!controller.enabled) {
            return;
        }
        if (controller.loadConfig()) {
            controller.startDebugUpload();
        } else {
            controller.stopUpload();
        }
    }
}
