/*
 * Exposes the app to car and system media clients as a browser service backed by one MediaSession,
 * which publishes a single playable item and its playback state. onCreate builds the session and
 * registers a receiver. Broadcasts from the app update the cached title, artist, album, duration,
 * position and play flag, and these are pushed to the session as metadata or playback state.
 * Transport commands go the other way: the session callback updates the cached state first and
 * then broadcasts a play, pause or seek action for the rest of the app. onGetRoot decides which
 * clients may browse, and onDestroy unregisters the receiver and releases the session.
 */
package com.galrolin.fanshuzhinengban

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.service.media.MediaBrowserService
import android.util.Log
import androidx.core.content.ContextCompat

/// 车载系统媒体浏览服务
/// 
/// 实现车载媒体接口，让系统识别为有声书应用
/// 
/// **功能：**
/// - 注册为媒体浏览服务，让车载系统识别音频应用
/// - 接收车载系统的媒体控制事件（播放、暂停、停止、跳转、上一首、下一首）
/// - 向车载系统提供媒体信息和播放状态
/// - 与Flutter层通过广播通信，同步播放状态
class CarMediaBrowserService : MediaBrowserService() {
    
    /**
     * The two update actions are the only ones the receiver listens for. The three car actions are
     * only ever broadcast outward by this service, and the seek action carries a "position" long
     * extra.
     */
    companion object {
        private const val TAG = "CarMediaBrowserService"
        
        // 媒体根目录ID
        private const val MEDIA_ROOT_ID = "car_media_root"
        
        // 媒体项目ID
        private const val CURRENT_MEDIA_ID = "current_audio"
        
        // 广播Action（与主应用通信用）
        internal const val ACTION_UPDATE_PLAYBACK_STATE = "car_audio_update_playback_state"
        internal const val ACTION_UPDATE_METADATA = "car_audio_update_metadata"
        internal const val ACTION_CAR_AUDIO_PAUSE = "car_audio_pause"
        internal const val ACTION_CAR_AUDIO_PLAY = "car_audio_play"
        internal const val ACTION_CAR_AUDIO_SEEK = "car_audio_seek"
    }
    
    // 媒体会话（用于系统媒体控制）
    private lateinit var mediaSession: MediaSession
    
    // 当前播放状态
    private var isPlaying = false
    /**
     * Both values are in milliseconds, as the PlaybackState and MediaMetadata APIs expect, and are
     * passed to the session unchanged.
     */
    private var currentPosition = 0L
    private var currentDuration = 0L
    
    // 当前音频信息
    private var currentTitle = ""
    /**
     * Empty strings here are swapped for default display text whenever metadata or browse items
     * are built, so the car never shows a blank title, artist or album.
     */
    private var currentArtist = ""
    private var currentAlbum = ""
    /**
     * This becomes true on the first non-empty title from an update broadcast and is never reset.
     */
    private var isInitialized = false
    
    // 广播接收器（接收来自Flutter和主应用的更新）
    private var carAudioReceiver: BroadcastReceiver? = null
    
    /**
     * Each step has its own try, so a failed session setup does not stop the receiver from
     * registering, and the reverse also holds. The service starts in either case.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "CarMediaBrowserService 创建")
        
        // 初始化媒体会话
        try {
            initializeMediaSession()
        } catch (e: Exception) {
            Log.e(TAG, "初始化MediaSession失败", e)
        }
        
        // 注册广播接收器（接收来自Flutter和主应用的状态更新）
        try {
            setupCarAudioReceiver()
        } catch (e: Exception) {
            Log.e(TAG, "注册车载音频广播接收器失败（不影响主流程）", e)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // 取消注册广播接收器
        carAudioReceiver?.let {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a failure here is only logged and the session is still released.
            try {
                unregisterReceiver(it)
                Log.d(TAG, "车载音频广播接收器已取消注册")
            } catch (e: Exception) {
                Log.e(TAG, "取消注册广播接收器失败", e)
            }
        }
        carAudioReceiver = null
        
        // 释放媒体会话
        try {
            // The callback is cleared and the session deactivated before release, so no further
            // transport commands reach the handlers of a service being torn down. If
            // initializeMediaSession failed, touching the uninitialized lateinit throws here and
            // is only logged.
            mediaSession.setCallback(null)
            mediaSession.isActive = false
            mediaSession.release()
            Log.d(TAG, "MediaSession 已释放")
        } catch (e: Exception) {
            Log.e(TAG, "释放MediaSession失败", e)
        }
        
        Log.d(TAG, "CarMediaBrowserService 销毁")
    }
    
    /**
     * 初始化媒体会话
     * 用于在车载系统中显示媒体控制界面
     */
    private fun initializeMediaSession() {
        mediaSession = MediaSession(this, "CarMediaBrowserService")
        mediaSession.apply {
            // Inside apply, sessionToken is the new session's token, while setSessionToken is the
            // service's own method. The token has to be set so that browser clients that pass
            // onGetRoot can attach to this session.
            setSessionToken(sessionToken)
            setCallback(object : MediaSession.Callback() {
                
                // 播放请求
                override fun onPlay() {
                    Log.d(TAG, "车载系统请求播放")
                    handlePlayRequest()
                }
                
                // 暂停请求
                override fun onPause() {
                    Log.d(TAG, "车载系统请求暂停")
                    handlePauseRequest()
                }
                
                // 停止请求
                override fun onStop() {
                    Log.d(TAG, "车载系统请求停止")
                    // Stop goes through the pause path, so it broadcasts the pause action and the
                    // published state becomes PAUSED rather than STOPPED.
                    handlePauseRequest()  // 停止视为暂停
                }
                
                // 下一首请求
                override fun onSkipToNext() {
                    Log.d(TAG, "车载系统请求下一首")
                    // 可以在这里实现下一首逻辑或发送广播给Flutter
                }
                
                // 上一首请求
                override fun onSkipToPrevious() {
                    Log.d(TAG, "车载系统请求上一首")
                    // 可以在这里实现上一首逻辑或发送广播给Flutter
                }
                
                // 跳转请求
                override fun onSeekTo(pos: Long) {
                    Log.d(TAG, "车载系统请求跳转: $pos")
                    // pos is the target in milliseconds, as the client supplies it, and it is
                    // forwarded unchanged.
                    handleSeekRequest(pos)
                }
            })
            
            // 设置初始播放状态
            updatePlaybackState()
            
            // 激活会话，让系统认为这是活跃的媒体应用
            isActive = true
        }
        
        Log.d(TAG, "MediaSession 初始化完成")
    }
    
    /**
     * 更新MediaMetadata到系统媒体会话
     * 让车载系统显示正确的音频信息
     */
    private fun updateMediaMetadata() {
        // The full metadata is rebuilt from the cached fields on every call, so a partial update
        // still publishes the latest value of every field. Before anything has been received, the
        // car sees the three defaults and a duration of 0.
        try {
            // 信息为空时使用默认显示文本
            val displayTitle = currentTitle.ifEmpty { "正在加载..." }
            val displayArtist = currentArtist.ifEmpty { "帆书智能版" }
            val displayAlbum = currentAlbum.ifEmpty { "有声书" }
            
            // 构建MediaMetadata，让车载系统正确显示媒体信息
            val builder = android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_MEDIA_ID, CURRENT_MEDIA_ID)
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, displayTitle)
                .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, displayArtist)
                .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, displayAlbum)
                .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_TITLE, displayTitle)
                .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, displayArtist)
                .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, displayAlbum)
                .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, currentDuration)
                // 附加元数据
                .putString(android.media.MediaMetadata.METADATA_KEY_GENRE, "有声书")
                .putString(android.media.MediaMetadata.METADATA_KEY_MEDIA_URI, "content://audio")
            
            // If this throws, for example because the session was never initialized, the error is
            // logged and the session keeps its previous metadata.
            mediaSession.setMetadata(builder.build())
            Log.d(TAG, "MediaMetadata 已更新:")
            Log.d(TAG, "  - 显示标题: $displayTitle")
            Log.d(TAG, "  - 显示艺术家: $displayArtist")
            Log.d(TAG, "  - 显示专辑: $displayAlbum")
            Log.d(TAG, "  - 时长: $currentDuration")
            
        } catch (e: Exception) {
            Log.e(TAG, "更新MediaMetadata失败", e)
        }
    }
    
    /**
     * 从Intent更新媒体元数据
     */
    private fun updateMetadataFromIntent(intent: Intent) {
        try {
            // Missing extras read as empty strings or 0 and are then skipped below, so a broadcast
            // can change one field without clearing the others. For example, an intent carrying
            // only title "A" sets currentTitle to "A" and keeps the old artist, album and
            // duration.
            val title = intent.getStringExtra("title") ?: ""
            val artist = intent.getStringExtra("artist") ?: ""
            val album = intent.getStringExtra("album") ?: ""
            val duration = intent.getLongExtra("duration", 0L)
            
            // 更新本地变量
            if (title.isNotEmpty()) {
                currentTitle = title
                isInitialized = true
            }
            if (artist.isNotEmpty()) {
                currentArtist = artist
            }
            if (album.isNotEmpty()) {
                currentAlbum = album
            }
            // Zero and negative durations both leave the cached duration as it was.
            if (duration > 0) {
                currentDuration = duration
            }
            
            // 添加调试日志，帮助排查问题
            Log.d(TAG, "🚗 接收到媒体元数据更新:")
            Log.d(TAG, "🚗   原始标题: $title")
            Log.d(TAG, "🚗   原始艺术家: $artist")
            Log.d(TAG, "🚗   原始专辑: $album")
            Log.d(TAG, "🚗   原始时长: $duration")
            Log.d(TAG, "🚗   当前标题: $currentTitle")
            Log.d(TAG, "🚗   当前艺术家: $currentArtist")
            Log.d(TAG, "🚗   当前专辑: $currentAlbum")
            Log.d(TAG, "🚗   当前时长: $currentDuration")
            Log.d(TAG, "🚗   已初始化: $isInitialized")
            
            // 更新MediaMetadata到系统，让车载系统显示正确信息
            updateMediaMetadata()
            
            Log.d(TAG, "🚗 媒体元数据已更新并同步到MediaSession")
            
        } catch (e: Exception) {
            Log.e(TAG, "更新媒体元数据失败", e)
        }
    }
    
    /**
     * 从Intent更新播放状态
     */
    private fun updatePlaybackStateFromIntent(intent: Intent) {
        try {
            // Missing extras fall back to the current values, so an intent carrying only
            // isPlaying=true keeps the last position. For example, a position of 30000 stays
            // 30000.
            isPlaying = intent.getBooleanExtra("isPlaying", isPlaying)
            currentPosition = intent.getLongExtra("position", currentPosition)
            
            updatePlaybackState()
            Log.d(TAG, "播放状态已更新: playing=$isPlaying, position=$currentPosition")
            
        } catch (e: Exception) {
            Log.e(TAG, "更新播放状态失败", e)
        }
    }
    
    /**
     * 更新播放状态到系统
     */
    private fun updatePlaybackState() {
        try {
            // Only PLAYING or PAUSED is ever published. The action mask advertises play, pause,
            // toggle, seek and stop, and this decides which controls the session offers to
            // clients.
            val state = if (isPlaying) PlaybackState.STATE_PLAYING 
                else PlaybackState.STATE_PAUSED
            
            // 构建PlaybackState，让车载系统显示播放状态
            val playbackState = PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or
                    PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_PLAY_PAUSE or
                    PlaybackState.ACTION_SEEK_TO or
                    PlaybackState.ACTION_STOP
                )
                .setState(
                    state,
                    currentPosition,
                    1.0f  // 播放速度
                )
                .build()
            
            // The builder stamps the position with the current elapsed time at speed 1.0, so
            // clients can extrapolate progress while the state is PLAYING.
            mediaSession.setPlaybackState(playbackState)
            Log.d(TAG, "PlaybackState 已更新: state=$state, position=$currentPosition")
            
        } catch (e: Exception) {
            Log.e(TAG, "更新PlaybackState失败", e)
        }
    }
    
    /**
     * 处理播放请求
     * 发送广播给Flutter层，让Flutter播放音频
     */
    private fun handlePlayRequest() {
        // The local state is set before the broadcast is sent, so the car shows playing even if no
        // listener acts on it. A later ACTION_UPDATE_PLAYBACK_STATE broadcast overwrites this
        // state.
        try {
            // 更新本地播放状态
            isPlaying = true
            updatePlaybackState()
            
            // 发送广播给Flutter层
            val intent = Intent(ACTION_CAR_AUDIO_PLAY)
            // The intent carries only an action string, so delivery depends on which receivers are
            // registered for that action.
            sendBroadcast(intent)
            
            Log.d(TAG, "播放请求已发送到Flutter层")
        } catch (e: Exception) {
            Log.e(TAG, "处理播放请求失败", e)
        }
    }
    
    /**
     * 处理暂停请求
     * 发送广播给Flutter层，让Flutter暂停音频
     */
    private fun handlePauseRequest() {
        // This mirrors handlePlayRequest. The flag is cleared first, and then the pause action is
        // broadcast with no extras.
        try {
            // 更新本地播放状态
            isPlaying = false
            updatePlaybackState()
            
            // 发送广播给Flutter层
            val intent = Intent(ACTION_CAR_AUDIO_PAUSE)
            sendBroadcast(intent)
            
            Log.d(TAG, "暂停请求已发送到Flutter层")
        } catch (e: Exception) {
            Log.e(TAG, "处理暂停请求失败", e)
        }
    }
    
    /**
     * 处理跳转请求
     * 发送广播给Flutter层，让Flutter跳转到指定位置
     */
    private fun handleSeekRequest(position: Long) {
        // The cached position moves to the target before the broadcast is sent. The "position"
        // extra key is the same one that updatePlaybackStateFromIntent reads back.
        try {
            // 更新本地播放状态
            currentPosition = position
            updatePlaybackState()
            
            // 发送广播给Flutter层
            val intent = Intent(ACTION_CAR_AUDIO_SEEK).apply {
                putExtra("position", position)
            }
            sendBroadcast(intent)
            
            Log.d(TAG, "跳转请求已发送到Flutter层: $position")
        } catch (e: Exception) {
            Log.e(TAG, "处理跳转请求失败", e)
        }
    }
    
    /**
     * 设置广播接收器
     * 接收来自Flutter和主应用的车载系统更新
     */
    private fun setupCarAudioReceiver() {
        // The receiver is registered without a handler in onCreate, and the session callback is
        // set there too, so both run on the main thread and share the cached fields without
        // locking.
        carAudioReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    // A null intent or any other action is ignored.
                    when (it.action) {
                        ACTION_UPDATE_METADATA -> {
                            // 处理元数据更新
                            updateMetadataFromIntent(it)
                        }
                        ACTION_UPDATE_PLAYBACK_STATE -> {
                            // 处理播放状态更新
                            updatePlaybackStateFromIntent(it)
                        }
                    }
                }
            }
        }
        
        val filter = IntentFilter().apply {
            addAction(ACTION_UPDATE_METADATA)
            addAction(ACTION_UPDATE_PLAYBACK_STATE)
        }
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered, so only this
        // app can drive the update actions.
        ContextCompat.registerReceiver(this, carAudioReceiver!!, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        Log.d(TAG, "车载音频广播接收器已注册")
    }
    
    /**
     * Returning null refuses the connection. Every accepted client gets the same root id and no
     * extras.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        Log.d(TAG, "车载系统连接: $clientPackageName (UID: $clientUid)")
        
        // 验证是否为车载系统连接
        if (isValidCarClient(clientPackageName, clientUid)) {
            Log.d(TAG, "允许车载系统连接: $clientPackageName")
            return BrowserRoot(MEDIA_ROOT_ID, null)
        } else {
            Log.w(TAG, "拒绝非车载系统连接: $clientPackageName")
            return null
        }
    }
    
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowser.MediaItem>>) {
        Log.d(TAG, "车载系统请求媒体列表: $parentId")
        
        val mediaItems = mutableListOf<MediaBrowser.MediaItem>()
        
        // Any other parentId, including the item's own media id, gets an empty list. The root gets
        // exactly one item, built from the cached fields with the same defaults as the session
        // metadata.
        if (parentId == MEDIA_ROOT_ID) {
            // 信息为空时使用默认显示文本
            val displayTitle = currentTitle.ifEmpty { "正在加载..." }
            val displayArtist = currentArtist.ifEmpty { "帆书智能版" }
            val displayAlbum = currentAlbum.ifEmpty { "有声书" }
            
            // 创建媒体项目，让车载系统显示正确的音频信息
            val description = MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, CURRENT_MEDIA_ID)
                .putString(MediaMetadata.METADATA_KEY_TITLE, displayTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, displayArtist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, displayAlbum)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, currentDuration)
                .build()
                .description
            
            // FLAG_PLAYABLE without FLAG_BROWSABLE makes the item something clients can play but
            // cannot open as a folder.
            val mediaItem = MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE)
            mediaItems.add(mediaItem)
            
            Log.d(TAG, "返回 ${mediaItems.size} 个媒体项目:")
            Log.d(TAG, "  - 标题: $displayTitle")
            Log.d(TAG, "  - 艺术家: $displayArtist")
            Log.d(TAG, "  - 专辑: $displayAlbum")
        }
        
        // The result is sent synchronously, so clients always see the cached values as they stood
        // at the moment of the request.
        result.sendResult(mediaItems)
    }
    
    /**
     * 验证是否为有效的车载客户端连接
     */
    private fun isValidCarClient(packageName: String, uid: Int): Boolean {
        // 客户端声明的包名必须属于其UID
        val uidPackages = getPackageManager().getPackagesForUid(uid)
        // The checks run in order. First, the claimed package must belong to the calling uid, so a
        // client cannot pass the name checks below by naming another app. An unknown uid gives
        // null and is rejected. Then come this app's own uid, the fixed allow list, and finally a
        // name containing "car" or "auto" that is also a system app. For example, a user-installed
        // package named x.carplayer passes the first check but fails the system-flag test.
        if (uidPackages == null || !uidPackages.contains(packageName)) {
            return false
        }
        
        // 本应用自身的连接
        if (uid == android.os.Process.myUid()) {
            return true
        }
        
        // 允许的车载系统包名列表
        val allowedPackages = listOf(
            "com.google.android.projection.gearhead",  // Android Auto
            "com.android.car.media",                  // 车载媒体系统
            "com.google.android.gms"                  // Google Play服务
        )
        
        // 检查是否为允许的包名
        if (allowedPackages.contains(packageName)) {
            return true
        }
        
        // 检查包名是否包含车载标识（仅限系统预装应用）
        if ((packageName.contains("car") || packageName.contains("auto")) && isSystemPackage(packageName)) {
            return true
        }
        
        return false
    }
    
    private fun isSystemPackage(packageName: String): Boolean {
        // A package that cannot be looked up, or any other failure, counts as non-system.
        // Otherwise, the result is whether FLAG_SYSTEM is set in the application flags.
        return try {
            val info = getPackageManager().getApplicationInfo(packageName, 0)
            (info.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 更新当前媒体信息
     */
    fun updateMediaInfo(title: String, artist: String, album: String, duration: Long) {
        // Unlike the broadcast path, empty strings and zero overwrite the cached values here. The
        // display defaults then take the place of the empty strings when metadata is built.
        currentTitle = title
        currentArtist = artist
        currentAlbum = album
        currentDuration = duration
        
        // 更新系统显示
        updateMediaMetadata()
        Log.d(TAG, "外部更新媒体信息: $title - $artist")
    }
    
    /**
     * 更新播放状态
     */
    fun updatePlaybackInfo(playing: Boolean, position: Long) {
        // Both fields are set unconditionally, and only the playback state is republished. The
        // metadata stays untouched.
        isPlaying = playing
        currentPosition = position
        
        // 更新系统显示
        updatePlaybackState()
        Log.d(TAG, "外部更新播放状态: playing=$playing, position=$position")
    }
}
