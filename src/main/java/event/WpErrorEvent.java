package event;

import android.content.Context;
import android.os.Handler;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.google.crypto.tink.CryptoFormat;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.util.Bytes;

import crypto.primitive.KeysetEntry;

import futures.DispatchTask;

import speech.asr.EventListener;
import speech.asr.EventSource;

/**
 * The wake-up ("wp") event manager, whose fields other roles of the merged class also use (a
 * primitive set being built: entries, entryList, primitiveClass, annotations, primary). There is no
 * wake-up engine here (engine stays unset), so a command ends, for each listener, in wp.error then
 * wp.exit carrying the init error.
 */
public final class WpErrorEvent implements EventSource {
    public Exception initError;
    public Exception error;
    public Context context;
    public List<EventListener> listeners;
    public Handler handler;
    public Object engine;

    public Object entries;
    public Object entryList;
    public Class<?> primitiveClass;
    public Object annotations;
    public Object primary;

    /**
     * Files a keyset key's primitive (the full one when there is one) under the key's output
     * prefix; the primary key's entry also becomes primary. Only while the set is being built.
     */
    public void addEntry(Object fullPrimitive, Object primitive, Keyset.Key key, boolean isPrimary) throws GeneralSecurityException {
        if (entries == null) {
            throw new IllegalStateException("addEntry cannot be called after build");
        }
        Integer idRequirement = key.getOutputPrefixType() == OutputPrefixType.RAW ? null : key.getKeyId();
        com.google.crypto.tink.Key parsedKey = MutableSerializationRegistry.globalInstance().parseKeyWithLegacyFallback(
                ProtoKeySerialization.create(key.getKeyData().getTypeUrl(), key.getKeyData().getValue(),
                        key.getKeyData().getKeyMaterialType(), key.getOutputPrefixType(), idRequirement),
                InsecureSecretKeyAccess.get());
        KeysetEntry entry = new KeysetEntry(fullPrimitive != null ? fullPrimitive : primitive,
                CryptoFormat.getOutputPrefix(key), key.getOutputPrefixType(), parsedKey);
        ((ConcurrentHashMap<Bytes, List<KeysetEntry>>) entries)
                .computeIfAbsent(Bytes.copyFrom(entry.identifier), prefix -> new ArrayList<>()).add(entry);
        ((List<KeysetEntry>) entryList).add(entry);
        if (isPrimary) {
            if (primary != null) {
                throw new IllegalStateException("you cannot set two primary primitives");
            }
            primary = entry;
        }
    }

    @Override
    public void addListener(EventListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void sendCommand(String action, String params, byte[] payload) {
        error = initError != null ? initError : new IllegalStateException("wake-up engine unavailable: " + action);
        synchronized (listeners) {
            for (EventListener listener : listeners) {
                handler.post(new DispatchTask(4, this, listener, false));
            }
        }
    }
}
