package platform;

import java.security.Provider;
import java.security.Security;
import java.util.logging.Logger;

/** The security platform the process runs on. */
public final class Platform {
    public static final Logger logger = Logger.getLogger(Platform.class.getName());

    private Platform() {
    }

    /** True when Conscrypt is the preferred (first) security provider. */
    public static boolean isConscrypt() {
        Provider[] providers = Security.getProviders();
        return providers.length > 0 && "Conscrypt".equals(providers[0].getName());
    }
}
