package crypto.mac;

import app.ota.OtaManager;
import crypto.primitive.KeysetEntry;
import crypto.primitive.Mac;
import crypto.primitive.PrimitiveWrapper;
import crypto.util.AesKey;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Turns a keyset into a KeysetMac after checking that each MacKeyParameters entry's output prefix
 * equals the prefix built from its identifier.
 */
public final class MacKeyManager implements PrimitiveWrapper {

  public static final Logger logger = Logger.getLogger(MacKeyManager.class.getName());

  /**
   * Appended to the data for LEGACY keys, both when computing and when verifying.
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
    // not MacKeyParameters are not checked.
    for (List<KeysetEntry> entryList : ((ConcurrentHashMap<?, List<KeysetEntry>>) keysetHandle.mutation).values()) {
      for (KeysetEntry entry : entryList) {
        if (entry.outputPrefix instanceof MacKeyParameters) {
          MacKeyParameters params = (MacKeyParameters) entry.outputPrefix;
          byte[] identifier = entry.identifier;
          AesKey expectedOutputPrefix =
                  AesKey.fromBytes(identifier == null ? null : Arrays.copyOf(identifier, identifier.length));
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
    return new KeysetMac(keysetHandle);
  }

  @Override
  public Class getInputPrimitiveClass() {
    return Mac.class;
  }

}
