/*
 * A session callback that only logs play, pause, next and previous commands before deferring to
 * the base class, whose handlers do nothing. Any other command reaches the base class without
 * being logged.
 */
package com.galrolin.fanshuzhinengban

import android.media.session.MediaSession

/**
 * 系统媒体会话回调
 * 
 * 在日志中记录收到的系统媒体控制命令，用于确认锁屏控制是否正常
 */
class SystemMediaSessionCallback : MediaSession.Callback() {
    override fun onPause() {
        android.util.Log.d("MainActivity", "✅ 原生MediaSession: 收到暂停命令 - 锁屏控制工作正常!")
        super.onPause()
    }
    override fun onPlay() {
        android.util.Log.d("MainActivity", "✅ 原生MediaSession: 收到播放命令 - 锁屏控制工作正常!")
        super.onPlay()
    }
    override fun onSkipToNext() {
        android.util.Log.d("MainActivity", "✅ 原生MediaSession: 收到下一首命令 - 锁屏控制工作正常!")
        super.onSkipToNext()
    }
    override fun onSkipToPrevious() {
        android.util.Log.d("MainActivity", "✅ 原生MediaSession: 收到上一首命令 - 锁屏控制工作正常!")
        super.onSkipToPrevious()
    }
}
