/*
 * Wraps a keyset into a KeysetMac for the Mac primitive class after validating its MacKey entries.
 * It also holds the shared logger and the one-byte value that KeysetMac appends to the data of
 * LEGACY entries. Both the wrapped and the input primitive class are Mac.
 */
package crypto.mac;

import app.ota.OtaManager;
import com.google.crypto.tink.Mac;
import com.google.crypto.tink.mac.MacKey;
import com.google.crypto.tink.util.Bytes;

import crypto.primitive.KeysetEntry;
import crypto.primitive.PrimitiveWrapper;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Turns a keyset into a KeysetMac after checking that each MacKey entry's output prefix
 * equals the prefix built from its identifier.
 */
public final class MacKeyManager implements PrimitiveWrapper {

  public static final Logger logger = Logger.getLogger(MacKeyManager.class.getName());

  /**
   * KeysetMac appends this single zero byte after the data of LEGACY entries, both when computing
   * and when verifying.
   */
  public static final byte[] legacyPrefix = new byte[] {0};

  public static final MacKeyManager INSTANCE = new MacKeyManager();

  @Override
  public Class getPrimitiveClass() {
    return Mac.class;
  }

  @Override
  public Object createPrimitive(OtaManager keysetHandle) throws GeneralSecurityException {
    // One mismatching entry fails creation of the whole primitive. Entries whose outputPrefix is
    // not a MacKey are not checked.
    for (List<KeysetEntry> entryList : ((ConcurrentHashMap<?, List<KeysetEntry>>) keysetHandle.first).values()) {
      for (KeysetEntry entry : entryList) {
        if (entry.outputPrefix instanceof MacKey) {
          MacKey params = (MacKey) entry.outputPrefix;
          byte[] identifier = entry.identifier;
          // Tink's Bytes compares by content, so the check passes only when the key's output
          // prefix has exactly the identifier's bytes; a null identifier yields a value to compare
          // as well.
          Bytes expectedOutputPrefix =
                  Bytes.copyFrom(identifier == null ? null : Arrays.copyOf(identifier, identifier.length));
          if (!expectedOutputPrefix.equals(params.getOutputPrefix())) {
            throw new GeneralSecurityException(
                    "Mac Key with parameters "
                            + params.getParameters()
                            + " has wrong output prefix ("
                            + params.getOutputPrefix()
                            + ") instead of ("
                            + expectedOutputPrefix
                            + ")");
          }
        }
      }
    }
    // Reached only when every MacKey entry matched, and the handle is then passed to KeysetMac
    // unchanged.
    return new KeysetMac(keysetHandle);
  }

  @Override
  public Class getInputPrimitiveClass() {
    return Mac.class;
  }

}
