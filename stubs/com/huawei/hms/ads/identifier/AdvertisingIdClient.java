// Stand-in for the Huawei ad-id client (com.huawei.hms.ads.identifier.AdvertisingIdClient). As on EMUI, the id is
// read from the global settings pps_oaid and pps_track_limit ("true" = the user limited ad tracking); the HMS Core
// service it falls back to is not here, so without an id the lookup fails.
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

public final class AdvertisingIdClient {
    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    private AdvertisingIdClient() {
    }

    public static boolean isAdvertisingIdAvailable(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "pps_oaid") != null;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
        if (id == null) {
            throw new IOException("HMS Core ad id service not available");
        }
        return new Info(id, "true".equals(Settings.Global.getString(context.getContentResolver(), "pps_track_limit")));
    }
}
