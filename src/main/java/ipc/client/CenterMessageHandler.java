/*
 * Handles messages that the center service sends to this process; they run on IpcManager's handler
 * thread. Only what 10010 is processed: the bundle's type and content are read, and when the
 * owning IpcManager has an analysis interceptor, non-empty content goes to the trace manager.
 */
package ipc.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.asr.TraceHolder;

import com.baidu.speech.utils.LogUtil;

public final class CenterMessageHandler implements Handler.Callback {
    public final IpcManager ipcManager;

    public CenterMessageHandler(IpcManager ipcManager) {
        this.ipcManager = ipcManager;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(IpcManager.TAG, "handleMessage msg from center: " + msg.toString());
        switch (msg.what) {
            case 10010:
                Bundle msgData = msg.getData();
                int type = msgData.getInt("KEY_IPC_MSG_TYPE");
                String params = msgData.getString("KEY_IPC_MSG_CONTENT");
                byte[] binary = msgData.getByteArray("KEY_IPC_MSG_DATA");

                // The interceptor is only tested for presence and is not called here;
                // IpcManagerHolder sets it to null, so content is ignored until something assigns
                // one.
                if (ipcManager.analysisInterceptor != null) {
                    //数据解析
                    LogUtil.b("AnalysisInterceptor", "onIpcMsgReceived type:" + type + " paramsJson: " + params);
                    if (!TextUtils.isEmpty(params)) {
                        TraceHolder.TRACE_MANAGER.handleParams(params);
                    }
                }
                break;
        }
        // Returning true tells Handler that the callback consumed the message, so its own
        // handleMessage is not invoked, even for unknown codes.
        return true;
    }
}
