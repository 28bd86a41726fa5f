// Stand-in for the speech SDK's IPC centre service (com.baidu.speech.utils.ipc.IpcCenterService): a
// bound service relaying messages between a server and a client Messenger. Its message handling is
// the tree's ipc.client.IpcServiceHandler.
package com.baidu.speech.utils.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import ipc.client.IpcServiceHandler;

public class IpcCenterService extends Service {
    public static final String TAG = "IpcCenterService";
    public static Messenger sServerMessenger;
    public static Messenger sClientMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new Handler(Looper.getMainLooper(), new IpcServiceHandler())).getBinder();
    }

    /** Sends type, params and binary to target as message 10010, in the bundle keys the receiver reads. */
    public static void sendMsgToTarget(Messenger target, int type, String params, byte[] binary) {
        if (target == null) {
            Log.w(TAG, "sendMsgToTarget: no target for type " + type);
            return;
        }
        Message message = Message.obtain();
        message.what = 10010;
        Bundle data = new Bundle();
        data.putInt("KEY_IPC_MSG_TYPE", type);
        data.putString("KEY_IPC_MSG_CONTENT", params);
        data.putByteArray("KEY_IPC_MSG_DATA", binary);
        message.setData(data);
        try {
            target.send(message);
        } catch (RemoteException e) {
            Log.w(TAG, "sendMsgToTarget failed", e);
        }
    }
}
