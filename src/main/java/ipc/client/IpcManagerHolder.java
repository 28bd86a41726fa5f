/*
 * Builds the single process-wide IpcManager once, during class initialization. It starts a
 * dedicated HandlerThread, routes that thread's messages to CenterMessageHandler, exposes the
 * handler as selfMessenger, and sets isServer to true, so the connection registers with code
 * 20000.
 */
package ipc.client;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

public abstract class IpcManagerHolder {
    public static final IpcManager instance;

    static {
        final IpcManager manager = new IpcManager();
        {
            manager.isBound = false;
            manager.analysisInterceptor = null;
        }

        manager.serviceConnection = new MultiServiceConnection(manager);
        manager.isServer = true;
        {
            manager.handlerThread = new HandlerThread("IpcManagerHandlerThread");
            manager.handlerThread.start();
            manager.handler = new Handler(manager.handlerThread.getLooper(), new CenterMessageHandler(manager));
        }
        manager.selfMessenger = new Messenger(manager.handler);
        instance = manager;
    }
}
