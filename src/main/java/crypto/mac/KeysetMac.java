/*
 * Implements Tink's Mac over a keyset held in an OtaManager. computeMac uses the primary entry,
 * held in the handle's second field, and prepends its identifier to the tag. verifyMac splits a
 * tag into a 5-byte prefix and the rest, tries each entry stored under that prefix, and then tries
 * the raw-prefix entries against the whole tag. LEGACY entries work on the data with
 * MacKeyManager.legacyPrefix appended. The handle is registered with MonitoringRegistry only when
 * its annotations are non-empty, and both monitor fields get the same helper logger either way.
 */
package crypto.mac;

import com.google.crypto.tink.CryptoFormat;
import com.google.crypto.tink.Mac;
import com.google.crypto.tink.internal.MonitoringAnnotations;
import com.google.crypto.tink.internal.MonitoringClient;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.subtle.Bytes;

import app.ota.OtaManager;
import app.speech.event.MonitoringContext;
import app.speech.event.MonitoringContextHolder;
import app.speech.event.MonitoringRegistry;
import crypto.primitive.KeysetEntry;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

public final class KeysetMac implements Mac {
  public final OtaManager keysetHandle;
  public final MonitoringClient.Logger macMonitor;
  public final MonitoringClient.Logger verifyMonitor;

  public KeysetMac(final OtaManager keysetHandle) {
    this.keysetHandle = keysetHandle;
    if (!((MonitoringAnnotations) keysetHandle.third).toMap().isEmpty()) {
      MonitoringClient.Logger logger = MonitoringRegistry.helper;
      MonitoringContext currentContext = (MonitoringContext) MonitoringContextHolder.instance.current.get();
      MonitoringContext context = currentContext == null ? MonitoringContextHolder.fallback : currentContext;
      MonitoringRegistry.register(keysetHandle);
      this.macMonitor = logger;
      this.verifyMonitor = logger;
    } else {
      MonitoringClient.Logger dummyLogger = MonitoringRegistry.helper;
      this.macMonitor = dummyLogger;
      this.verifyMonitor = dummyLogger;
    }
  }

  @Override
  public void verifyMac(byte[] mac, byte[] data) throws GeneralSecurityException {
    // the first 5 bytes of a tag are the key's output prefix
    if (mac.length <= 5) {
      throw new GeneralSecurityException("tag too short");
    }
    byte[] prefix = Arrays.copyOf(mac, 5);
    byte[] macNoPrefix = Arrays.copyOfRange(mac, 5, mac.length);
    // Example: a 21-byte tag gives prefix = bytes 0 to 4 and a 16-byte macNoPrefix, which each
    // entry under that prefix checks.
    List<KeysetEntry> primitives = keysetHandle.getPrimitivesByPrefix(prefix);
    for (KeysetEntry primitive : primitives) {
      byte[] dataCopy = data;
      if (primitive.outputPrefixType.equals(OutputPrefixType.LEGACY)) {
        // LEGACY tags are computed over the data followed by the single zero byte, so verification
        // must append the same byte.
        dataCopy =  Bytes.concat(data, MacKeyManager.legacyPrefix);
      }
      try {
        ((Mac)primitive.primitive).verifyMac(macNoPrefix, dataCopy);
        return;
      } catch (GeneralSecurityException e) {
        MacKeyManager.logger.info("tag prefix matches a key, but cannot verify: " + e);
        continue;
      }
    }
    // Now handle the raw primitives.
    primitives = keysetHandle.getPrimitivesByPrefix(CryptoFormat.RAW_PREFIX);
    for (KeysetEntry primitive : primitives) {
      try {
        ((Mac)primitive.primitive).verifyMac(mac, data);
        return;
      } catch (GeneralSecurityException e) {
        continue;
      }
    }
    // nothing works.
    throw new GeneralSecurityException("invalid MAC");
  }

  @Override
  public byte[] computeMac(byte[] data) throws GeneralSecurityException {
    OtaManager primary = keysetHandle;
    byte[] dataCopy = data;
    if (((KeysetEntry) primary.second).outputPrefixType.equals(OutputPrefixType.LEGACY)) {
      dataCopy = Bytes.concat(data, MacKeyManager.legacyPrefix);
    }
    try {
      // The identifier acts as the output prefix, so the result is identifier bytes followed by
      // the computed MAC, which is the layout verifyMac splits.
      byte[] identifier = ((KeysetEntry) primary.second).identifier;
      byte[] mac = Bytes.concat(identifier == null ? null : Arrays.copyOf(identifier, identifier.length),
          ((Mac)((KeysetEntry) primary.second).primitive).computeMac(dataCopy));
      return mac;
    } catch (GeneralSecurityException e) {
      throw e;
    }
  }
}
