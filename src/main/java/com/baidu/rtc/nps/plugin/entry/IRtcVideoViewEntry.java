package com.baidu.rtc.nps.plugin.entry;

import android.content.Context;
import android.view.View;

/**
 * A video view the RTC room renders a local or remote stream into.
 */
public interface IRtcVideoViewEntry {

    enum ScalingType {
        SCALE_ASPECT_FILL
    }

    /**
     * Told how long the video stalled, in milliseconds.
     */
    interface VideoStuckCallback {
        void onVideoStuck(long stuckDuration);
    }

    View getRenderView();

    void init(Context context);

    void setVideoScaleType(ScalingType scalingType);

    void setVideoStuckCallback(VideoStuckCallback callback);
}
