// Stand-in for media3's DefaultPlaybackSessionManager (AndroidX media3, not on Maven Central): a() is its
// default session-id generator, a random 12-byte id in URL-safe Base64.
package androidx.media3.exoplayer.analytics;

import android.util.Base64;

import java.security.SecureRandom;

public final class DefaultPlaybackSessionManager {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String a() {
        byte[] id = new byte[12];
        RANDOM.nextBytes(id);
        return Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
