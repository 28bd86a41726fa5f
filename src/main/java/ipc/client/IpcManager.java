/*
 * Client side of a Messenger-based link to IpcCenterService in the same package. bindCenterService
 * binds through MultiServiceConnection, which on connect stores the center's Messenger, sets
 * isBound and registers this side. sendMsgToCenter packs a type and a string into a Bundle and
 * sets selfMessenger as replyTo, so that replies reach CenterMessageHandler. IpcManagerHolder
 * wires the fields, and the connection callbacks update the binding flag and the center messenger.
 */
package ipc.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.baidu.speech.utils.analysis.AnalysisInterceptor;
import com.baidu.speech.utils.ipc.IpcCenterService;

public final class IpcManager {

    public static final String TAG = "speech-asr_" + IpcManager.class.getSimpleName();

    public Context context;
    public HandlerThread handlerThread;
    public Handler handler;
    public Messenger selfMessenger;
    public Messenger centerMessenger;
    public MultiServiceConnection serviceConnection;

    public boolean isBound;
    public boolean isServer;
    public AnalysisInterceptor analysisInterceptor;


    /**
     * 创建连接到IpcCenterService
     */
    public void bindCenterService(Context context) {
        if (context == null) {
            return;
        }
        // The context is kept so that retryBind, which takes no argument, can bind again; a null
        // argument returns early and keeps any earlier context.
        this.context = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), IpcCenterService.class.getName()));
        // Binding is asynchronous: isBound stays false until onServiceConnected runs on a later
        // callback.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void retryBind() {
        Log.d(TAG, "retryBind mIsBind: " + isBound);
        if (!isBound) {
            bindCenterService(context);
        }
    }

    public int sendMsgToCenter(int msgType, int type, String params) {
        // The rebind cannot complete during this call, so a send made while unbound still returns
        // -1.
        if (!isBound) {
            retryBind();
        }
        // Return codes: 0 means sent, -1 means not bound or no center messenger, and -2 means the
        // send threw.
        int errorCode = 0;
        if (centerMessenger != null && isBound) {
            try {
                Message msg = Message.obtain();
                msg.what = msgType;
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_IPC_MSG_TYPE", type);
                bundle.putString("KEY_IPC_MSG_CONTENT", params);
                // This side always sends an empty data slot.
                bundle.putByteArray("KEY_IPC_MSG_DATA", null);
                msg.setData(bundle);
                msg.replyTo = selfMessenger;
                Log.d(TAG, "sendMsgToCenter mCenterMessenger: " + centerMessenger + ", isServer: " + isServer + ",  msg.obj : " + msg.obj + ", msg.replyTo: " + msg.replyTo);
                centerMessenger.send(msg);
            } catch (Exception e) {
                Log.e(TAG, "sendMsgToCenter exception: " + e.getMessage());
                e.printStackTrace();
                errorCode = -2;
            }
        } else {
            Log.e(TAG, "sendMsgToCenter mCenterMessenger: " + centerMessenger + ", mIsBind: " + isBound);
            errorCode = -1;
        }
        return errorCode;
    }

}
