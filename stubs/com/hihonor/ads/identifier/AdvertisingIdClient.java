// Stand-in for the Honor ad-id client (com.hihonor.ads.identifier.AdvertisingIdClient), which asks the Honor ID
// service on the device. That service is not here: the id it would give is read from the global settings
// honor_oaid and honor_oaid_limit (1 = the user limited ad tracking), where a device or a test puts it; without an
// id the service counts as absent.
package com.hihonor.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

public final class AdvertisingIdClient {
    public static final class Info {
        public String id;
        public boolean isLimit;
    }

    private AdvertisingIdClient() {
    }

    public static boolean isAdvertisingIdAvailable(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "honor_oaid") != null;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = Settings.Global.getString(context.getContentResolver(), "honor_oaid");
        if (id == null) {
            throw new IOException("Honor ID service not available");
        }
        Info info = new Info();
        info.id = id;
        info.isLimit = Settings.Global.getInt(context.getContentResolver(), "honor_oaid_limit", 0) == 1;
        return info;
    }
}
