/*
 * Control surface for a player: readiness and pause-state queries, pause and resume, cancel and
 * dispose, plus an untyped playlist, listener registration and an error callback.
 */
package media.playback;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

import player.PlayerListener;

public interface PlaybackController {

    // ======== 播放器可控动作 ========

    /**
     * 播放器是否完成准备工作
     */
    boolean isReady();

    /**
     *暂停
     */
    void pause();

    /**
     * 从暂停切换到恢复状态
     */
    void resume();

    /**
     * 是否暂停
     */
    boolean isPaused();

    /**
     * 取消任务
     */
    void cancel();

    /**
     * 释放资源
     */
    void dispose();

    ArrayList getPlaylist();

    void addListener(PlayerListener listener);

    void setOnError(Function1 callback);
}
