/*
 * Creates the one shared PlayCache at class load with a fixed 24000 Hz playback rate, so the block
 * below always builds a resampler from 24000 to 16000 Hz; it also publishes the cache as
 * PlayCache.current.
 */
package aec;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.ResampleManager;

/**
 * 播放数据缓存
 */
public abstract class PlayCacheHolder {
    public static final PlayCache instance;

    static {
        PlayCache cache = new PlayCache();
        cache.sampleRate = 24000;
        cache.resampler = null;
        cache.resampleBuffer = null;
        LogUtil.b("BD>PlayCache", "new PlayCache");

        PlayCache.current = cache;
        // 播放sample rate设置
        if (cache.sampleRate != 16000) {
            if (cache.resampler != null) {
                cache.resampler.release();
            }
            cache.resampler = new ResampleManager();
            cache.resampler.initialize(1, cache.sampleRate, 16000);
        }
        instance = cache;
    }
}
