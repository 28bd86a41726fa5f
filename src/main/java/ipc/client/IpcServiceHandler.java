/*
 * Routes messages inside the center service between one server Messenger and one client Messenger,
 * which are kept in IpcCenterService's static fields. Codes 20000 and 30000 only record the
 * sender's replyTo as the server or the client. Codes 20010 and 30010 record it too, then forward
 * the type, content and data to the other side.
 */
package ipc.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.speech.utils.ipc.IpcCenterService;

public final class IpcServiceHandler implements Handler.Callback {

    @Override
    public boolean handleMessage(Message message) {
        Log.d(IpcCenterService.TAG, "handleMessage msg.what: " + message.what + ", msg: " + message + " replyTo: " + message.replyTo);
        Bundle msgData = message.getData();
        int type = msgData.getInt("KEY_IPC_MSG_TYPE");
        String params = msgData.getString("KEY_IPC_MSG_CONTENT");
        byte[] binary = msgData.getByteArray("KEY_IPC_MSG_DATA");

        switch (message.what) {
            // message from the client to the server
            case 30010:
                // Each forward first refreshes the sender's messenger, so replies go to the latest
                // replyTo even if that side never sent a registration code.
                IpcCenterService.sClientMessenger = message.replyTo;
                IpcCenterService.sendMsgToTarget(IpcCenterService.sServerMessenger, type, params, binary);
                break;
            // message from the server to the client
            case 20010:
                IpcCenterService.sServerMessenger = message.replyTo;
                IpcCenterService.sendMsgToTarget(IpcCenterService.sClientMessenger, type, params, binary);
                break;
            // server registers its messenger
            case 20000:
                IpcCenterService.sServerMessenger = message.replyTo;
                Log.d(IpcCenterService.TAG, "sServerMessenger " + IpcCenterService.sServerMessenger);
                break;
            // client registers its messenger
            case 30000:
                IpcCenterService.sClientMessenger = message.replyTo;
                Log.d(IpcCenterService.TAG, "sClientMessenger " + IpcCenterService.sClientMessenger);
                break;
        }
        // Unknown codes are ignored but still reported as handled.
        return true;
    }
}
