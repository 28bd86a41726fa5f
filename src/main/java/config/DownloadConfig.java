package config;

import android.content.Context;

import app.core.SpeechHub;
import app.oaid.IdCallback;
import app.ota.OtaManager;

import com.baidu.speech.core.BDSCoreJniInterface;
import com.baidu.speech.core.BDSMessage;

import java.util.HashMap;
import java.util.List;

import device.IdProvider;
import provider.VendorIdService;
import speech.asr.EventListener;
import speech.asr.EventSource;

/**
 * Merged roles by kind: 2 the "dcs" event manager (its engine, SpeechHub's event-post core, takes the commands), 3 the
 * "slot" event manager (its engine holds the slot core, which takes them as messages), 15 the ad-id provider of PRIZE
 * (Coosea) ROMs, which asks that vendor's id service.
 */
public final class DownloadConfig implements EventSource, IdProvider {
    public final int kind;
    public List listeners;
    public Object engine;
    private VendorIdService idService;

    public DownloadConfig(int kind) {
        this.kind = kind;
    }

    public DownloadConfig(Context context, int kind) {
        this.kind = kind;
        this.idService = new VendorIdService(context, "coosea");
    }

    @Override
    public void addListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void sendCommand(String action, String params, byte[] payload) {
        if (engine == null) {
            return;
        }
        if (kind == 2) {
            ((SpeechHub) engine).postMessage(action, params);
        } else {
            BDSMessage message = new BDSMessage();
            message.a = action;
            message.b = new HashMap<>();
            ((BDSCoreJniInterface) ((OtaManager) engine).second).c(message);
        }
    }

    @Override
    public boolean isSupported() {
        return idService.isSupported();
    }

    @Override
    public void requestOaid(IdCallback callback) {
        idService.requestOaid(callback);
    }
}
