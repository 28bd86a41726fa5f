/*
 * Runs one digital-human video call over an RTC room. setup creates the room asynchronously. On
 * success it registers the main remote user, initializes the room with the app id and token, joins
 * it, builds the optional local preview and starts the heartbeat. Camera, mic, mute and interrupt
 * calls act on the shared baiduRtcRoom, which stays null until creation succeeds, so before that
 * they change only local flags. Errors go through dispatchError onto the main thread, and watchdog
 * runnables on mainHandler raise timeout errors unless cancelTimeOutCheck removes them.
 * destroyDownward quits the server room, logs out, destroys the RTC room and remote users, then
 * clears every pending mainHandler message.
 */
package com.baidu.digitalhuman.videocall.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View

import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult
import com.baidu.digitalhuman.interfaces.videocall.IDHInterruptCallBack
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallDownwardService
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallUpwardService
import com.baidu.digitalhuman.interfaces.videocall.IDigitalHumanRoom
import com.baidu.digitalhuman.net.DHHttpRequest
import com.baidu.digitalhuman.videocall.remote.DigitalHumanConfig
import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser
import com.baidu.digitalhuman.videocall.remote.RemoteUserSet
import com.baidu.rtc.nps.plugin.data.Constants
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings
import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry
import com.baidu.rtc.nps.plugin.entry.IRtcVideoViewEntry

/**
 * roomInfo is nullable and every read of it is null-guarded, so a null room yields error reports
 * or no-ops rather than exceptions.
 */
class DHRTCVideoCallRoomImpl(
    val context: Context,
    val roomInfo: DHCloudRoomResult?
) : IDHVideoCallDownwardService, IDHVideoCallUpwardService {

  /**
   * Every timer and the heartbeat chain are posted here, and destroyDownward removes all of its
   * callbacks with a null token, so anything posted here is cancelled on teardown.
   */
  internal val mainHandler: Handler = Handler(Looper.getMainLooper())
  /**
   * Remote users are keyed by figureId, and require returns the entry for an id, creating it if
   * needed.
   */
  internal val remoteUserSet: RemoteUserSet by lazy { RemoteUserSet() }

  internal var downwardEventHandler: IDHVideoCallDownwardService.VideoCallDownwardCallback? = null
  internal var upwardEventHandler: IDHVideoCallUpwardService.VideoCallUpwardCallback? = null

  /**
   * Assigned in initAndJoinRtcRoom to the user registered for the room's agentId.
   */
  var mainRemoteRtcUser: RemoteRtcUser? = null

  /**
   * Null until createRtcRoom succeeds and again after destroyDownward, so every use goes through a
   * safe call.
   */
  internal var baiduRtcRoom: IRtcRoomEntry? = null

  private var localPreView: View? = null
  private var rtcLocalPreview: IRtcVideoViewEntry? = null

  /**
   * setRtcRoomConfig sets this to whether local video is sent; after that, only turnOnCamera and
   * turnOffCamera change it.
   */
  internal var currentCameraOpen: Boolean = false
  /**
   * Records the last requested camera; switchCamera issues a single SDK switch per change, so this
   * value must stay in step with the camera actually in use.
   */
  private var cameraType: IDigitalHumanRoom.CameraType = IDigitalHumanRoom.CameraType.FRONT

  // 麦克风控制标记：true为静音，false为非静音
  internal var microphoneMute: Boolean = false

  internal val seiEventHandler by lazy { DHRTCVideoCallRoomImplSeiEventHandler(this) }

  /**
   * Each request's completion calls heartbeat(), which posts this runnable again, so only one
   * request is in flight at a time. An empty roomName sends nothing and ends the chain, and a room
   * status of -1 ends it with error 211.
   */
  private val heartbeatRunnable = Runnable {
    // TextUtils.isEmpty treats null and "" alike, so both yield a null roomName.
    val roomName = if (!TextUtils.isEmpty(roomInfo?.roomName)) roomInfo?.roomName else null
    if (roomName != null) {
      val ak = roomInfo?.ak.orEmpty()
      val businessToken = roomInfo?.businessToken.orEmpty()
      // Schedules the next heartbeat once the request has completed
      DHHttpRequest.heartbeat(ak, businessToken, roomName, HeartbeatCallback(roomName, this))
    }
  }
  /**
   * Armed in joinRoom when timeoutJoinRoom is positive; it reports error 200 as fatal, since
   * fatalError defaults to true.
   */
  internal val joinTimeoutRunnable = Runnable {
    DigitalRuntime.log(TAG, "joinTimeoutRunnable ${roomInfo?.roomName}")
    dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "200", "进入房间拉流超时")
  }
  /**
   * Reports error 210 only if some remote user is still reconnecting when it fires, tagging the
   * error with that user's figureId.
   */
  internal val rtcReconnectTimeoutRunnable = Runnable {
    if (hasReconnectingRemoteUser()) {
      DigitalRuntime.log(TAG, "rtcReconnectTimeoutRunnable ${roomInfo?.roomName}")
      val user = findReconnectingRemoteUser()
      dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "210", "RTC 重连超时", errorResourceId = user?.figureId)
    }
  }
  /**
   * Armed in joinRoom only for rooms that send audio or video upstream.
   */
  internal val rtcLocalPushTimeoutRunnable = Runnable {
    DigitalRuntime.log(TAG, "rtcLocalPushTimeoutRunnable ${roomInfo?.roomName}")
    dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "215", "RTC 本地上行推流超时")
  }
  /**
   * Like the reconnect check, it stays silent unless a reconnecting remote user remains when it
   * fires.
   */
  internal val remoteUserLeaveTimeoutRunnable = Runnable {
    if (hasReconnectingRemoteUser()) {
      DigitalRuntime.log(TAG, "remoteUserLeaveTimeoutRunnable ${roomInfo?.roomName}")
      val user = findReconnectingRemoteUser()
      dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "208", "远端用户离开房间超时", errorResourceId = user?.figureId)
    }
  }
  internal val netErrorTimeoutRunnable = Runnable {
    DigitalRuntime.log(TAG, "netErrorTimeoutRunnable ${roomInfo?.roomName}")
    dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "209", "本地网络断开超时")
  }

  /**
   * Created on first use, when initRtcRoom registers it with the RTC room.
   */
  private val rtcEventHandler by lazy { DHRTCVideoCallRoomImplRtcEventHandler(this) }

  override fun setupUpward() {}

  override fun destroyUpward() {}

  /**
   * Mutes the speaker, i.e. remote playback, not the local microphone.
   */
  override fun mute(mute: Boolean) {
    DigitalRuntime.log(TAG, "mute $mute")
    baiduRtcRoom?.muteSpeaker(mute)
  }

  override fun setDownwardCallback(callback: IDHVideoCallDownwardService.VideoCallDownwardCallback?) {
    DigitalRuntime.log(TAG, "setDownwardCallback $callback")
    this.downwardEventHandler = callback
  }

  override fun setUpwardCallback(callback: IDHVideoCallUpwardService.VideoCallUpwardCallback?) {
    DigitalRuntime.log(TAG, "setUpwardCallback $callback")
    this.upwardEventHandler = callback
  }

  override fun getLocalPreview(): View? {
    return localPreView
  }

  /**
   * An empty agentId falls back to the room's agentId. The result is null when no user has that
   * figureId or the user has no video view yet.
   */
  override fun getPlayerView(agentId: String): View? {
    val realAgentId = if (TextUtils.isEmpty(agentId)) {
      roomInfo?.agentId.orEmpty()
    } else {
      agentId
    }
    val remoteUser = remoteUserSet.findByFigureId(realAgentId)
    val videoView = remoteUser?.rtcVideoView?.renderView
    DigitalRuntime.log(TAG, "getDigitalHumanView agentId: $agentId, view: $videoView")
    return videoView
  }

  /**
   * Returns false when called within 500 ms of the previous switchCamera call. The timestamp is
   * updated before the same-type check, so a same-type call also restarts the window. Example: a
   * call at 1000 ms followed by one at 1300 ms returns false.
   */
  override fun switchCamera(cameraType: IDigitalHumanRoom.CameraType): Boolean {
    if (isFastClick(lastSwitchCameraTime)) return false
    lastSwitchCameraTime = System.currentTimeMillis()
    DigitalRuntime.log(TAG, "switchCamera $cameraType, oldCamera: ${this.cameraType}")
    if (this.cameraType == cameraType) return true
    baiduRtcRoom?.switchCamera()
    this.cameraType = cameraType
    return true
  }

  /**
   * Each control keeps its own timestamp, so turnOffCamera right after turnOnCamera is not
   * debounced.
   */
  override fun turnOffCamera(): Boolean {
    if (isFastClick(lastTurnOffCameraTime)) return false
    lastTurnOffCameraTime = System.currentTimeMillis()
    DigitalRuntime.log(TAG, "turnOffCamera, oldCamera: $currentCameraOpen")
    currentCameraOpen = false
    baiduRtcRoom?.stopPreview()
    return true
  }

  /**
   * Mutes before disabling capture; turnOnMic does the reverse order, enabling capture before
   * unmuting.
   */
  override fun turnOffMic(): Boolean {
    if (isFastClick(lastTurnOffMicTime)) return false
    lastTurnOffMicTime = System.currentTimeMillis()
    DigitalRuntime.log(TAG, "turnOffMic $microphoneMute")
    microphoneMute = true
    baiduRtcRoom?.muteMicphone(true)
    baiduRtcRoom?.enableMicCapture(false)
    return true
  }

  override fun turnOnCamera(): Boolean {
    if (isFastClick(lastTurnOnCameraTime)) return false
    lastTurnOnCameraTime = System.currentTimeMillis()
    DigitalRuntime.log(TAG, "turnOnCamera, oldCamera: $currentCameraOpen")
    currentCameraOpen = true
    // Re-attaches the view built in initLocalPreView before starting the preview. That view is
    // null when the room does not send upstream video.
    baiduRtcRoom?.setLocalDisplay(rtcLocalPreview)
    baiduRtcRoom?.startPreview()
    return true
  }

  override fun turnOnMic(): Boolean {
    if (isFastClick(lastTurnOnMicTime)) return false
    lastTurnOnMicTime = System.currentTimeMillis()
    DigitalRuntime.log(TAG, "turnOnMic $microphoneMute")
    microphoneMute = false
    baiduRtcRoom?.enableMicCapture(true)
    baiduRtcRoom?.muteMicphone(false)
    return true
  }

  /**
   * Only the first speaking user is interrupted. With a null roomInfo, no request is sent and
   * callBack is not called.
   */
  override fun interrupt(callBack: IDHInterruptCallBack?) {
    DigitalRuntime.log(TAG, "interrupt, $callBack")
    val interruptibleUsers = remoteUserSet.filterByCondition(IsSpeakingUser)
    if (interruptibleUsers.isEmpty()) {
      DigitalRuntime.log(TAG, "interrupt error 无人说话")
      callBack?.onError(IDHInterruptCallBack.ILLEGAL_ERROR_CODE, IDHInterruptCallBack.ILLEGAL_ERROR_MSG)
    } else {
      roomInfo?.let { room ->
        val user = interruptibleUsers.first()
        user.interrupt(room.ak.orEmpty(), room.roomName.orEmpty(), room.businessToken.orEmpty(), callBack)
      }
    }
  }

  /**
   * Room creation is asynchronous. baiduRtcRoom must be assigned before initAndJoinRtcRoom,
   * because every step there reads it. The error path calls downwardEventHandler directly instead
   * of dispatchError, so it runs on the thread that delivers the callback.
   */
  fun setup() {
    DigitalRuntime.log(TAG, "init: ak: ${roomInfo?.ak}, mainRemoteUser: $mainRemoteRtcUser")
    DHRtcInit.createRtcRoom(object : DHRtcInit.RtcRoomCreateCallback {
      override fun onSuccess(rtcRoom: IRtcRoomEntry) {
        DigitalRuntime.log(TAG, "createRtcRoom, onSuccess")
        baiduRtcRoom = rtcRoom
        initAndJoinRtcRoom()
      }

      override fun onError(errorCode: String, errorMessage: String) {
        DigitalRuntime.log(TAG, "createRtcRoom, onError $errorCode, $errorMessage")
        downwardEventHandler?.onError(DHConstants.ErrorType.RTC_SDK_ERROR, "-1", "RTC SDK 房间创建失败", fatalError = true)
      }
    })
  }

  override fun setupDownward() {
    setup()
  }

  /**
   * The main user is added while baiduRtcRoom is already set, so user.setup receives the room.
   * initRtcRoom and joinRoom report problems by returning early, so later steps, including the
   * heartbeat, still run.
   */
  private fun initAndJoinRtcRoom() {
    // remoteUid defaults to 1 here, while joinRoom defaults it to 0 and rejects 0.
    val config = DigitalHumanConfig(roomInfo?.agentId.orEmpty(), roomInfo?.remoteUid ?: 1L)
    // Errors from adding the main user are re-raised as fatal, tagged with its figureId; the
    // lambda ignores the last argument.
    addNewDigitalHumanInner(config) { errorType, errorCode, errorMsg, subErrorType, subErrorCode, _ ->
      dispatchError(errorType, errorCode.toString(), errorMsg, subErrorType, subErrorCode, true, config.figureId)
    }
    mainRemoteRtcUser = remoteUserSet.require(config.figureId)
    DigitalRuntime.log(TAG, "init preEnter true")
    initRtcRoom()
    joinRoom()
    initLocalPreView()
    heartbeat()
  }

  /**
   * Builds a preview only when the room sends upstream and its video switch is on; otherwise
   * localPreView stays null and getLocalPreview returns null.
   */
  private fun initLocalPreView() {
    DigitalRuntime.log(TAG, "initLocalPreView: ${roomInfo?.isRTCUpstream}, ${roomInfo?.upwardVideoSwitch()}")
    if (roomInfo != null && roomInfo.isRTCUpstream && roomInfo.upwardVideoSwitch()) {
      this.rtcLocalPreview = baiduRtcRoom?.videoView()
      rtcLocalPreview?.init(context)
      rtcLocalPreview?.setVideoScaleType(IRtcVideoViewEntry.ScalingType.SCALE_ASPECT_FILL)
      baiduRtcRoom?.setLocalDisplay(rtcLocalPreview)
      this.localPreView = rtcLocalPreview?.renderView
      DigitalRuntime.log(TAG, "getLocalPreview $localPreView")
    }
  }

  /**
   * Checks the app id first, then the token. The first missing one reports 103 or 104 and skips
   * all RTC initialization, including handler registration and parameter settings.
   */
  private fun initRtcRoom() {
    if (TextUtils.isEmpty(roomInfo?.rtcAppId)) {
      DigitalRuntime.log(TAG, "initRtcRoom rtcAppId 为空，返回")
      dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "103", "rtcAppId 无效")
      return
    }
    if (TextUtils.isEmpty(roomInfo?.currentVideoCallRtcToken)) {
      DigitalRuntime.log(TAG, "joinRoom token 为空，错误返回")
      dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "104", "token 为空错误")
      return
    }
    // A null roomInfo disables both audio and video sending.
    val enableAudioSend = roomInfo?.let { it.isRTCUpstream && it.upwardAudioSwitch() } ?: false
    val enableVideoSend = roomInfo?.let { it.isRTCUpstream && it.upwardVideoSwitch() } ?: false
    DigitalRuntime.log(TAG, "initRtcRoom localVideo: $enableVideoSend, localAudio: $enableAudioSend")
    baiduRtcRoom?.setVerbose(DigitalRuntime.isDebugMode)
    baiduRtcRoom?.initWithAppId(context, roomInfo?.rtcAppId.orEmpty(), roomInfo?.currentVideoCallRtcToken.orEmpty())
    baiduRtcRoom?.setBaiduRtcEventHandler(rtcEventHandler)
    setRtcRoomConfig(enableAudioSend, enableVideoSend)
  }

  /**
   * Validates remoteUid (106), then currentVideoCallRtcUid (105), then roomName (102). The first
   * failure returns before any timer is armed or login is attempted, and a null baiduRtcRoom skips
   * everything without a report.
   */
  private fun joinRoom() {
    DigitalRuntime.log(TAG, "joinRoom, baiduRtcRoom: $baiduRtcRoom, roomName: ${roomInfo?.roomName}")
    if (baiduRtcRoom != null) {
      val remoteRtcUid = roomInfo?.remoteUid ?: 0L
      if (remoteRtcUid == 0L) {
        DigitalRuntime.log(TAG, "joinRoom: remoteRtcUid 为空，错误返回")
        dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "106", "remoteRtcUid 为空或不合法")
        return
      }
      val currentVideoCallRtcUid = roomInfo?.currentVideoCallRtcUid ?: 0L
      if (currentVideoCallRtcUid == 0L) {
        DigitalRuntime.log(TAG, "joinRoom: currentVideoCallRtcUid 为空，错误返回")
        dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "105", "currentVideoCallRtcUid 为空或不合法")
        return
      }
      if (TextUtils.isEmpty(roomInfo?.roomName)) {
        DigitalRuntime.log(TAG, "joinRoom roomName 为空，错误返回")
        dispatchError(DHConstants.ErrorType.DIGITAL_SDK_ERROR, "102", "RoomName 为空错误")
        return
      }
      // Both timeouts are in seconds. For example, 10 gives 10000 ms. A value of 0 or less arms no
      // timer, and a room that sends nothing upstream arms no publish timer.
      roomInfo?.timeoutJoinRoom?.let {
        if (it > 0) mainHandler.postDelayed(joinTimeoutRunnable, it * 1000L)
      }
      roomInfo?.timeoutPublish?.let {
        if (it > 0 && roomInfo.isRTCUpstream && roomInfo.upwardSwitch()) mainHandler.postDelayed(rtcLocalPushTimeoutRunnable, it * 1000L)
      }
      // The playback observer is registered only when both the PCM sample rate and the channel
      // count are positive.
      if (roomInfo != null && roomInfo.audioPCMSample != null) {
        if ((roomInfo.audioPCMSample ?: 0) > 0 && roomInfo.audioPCMChannels != null
            && (roomInfo.audioPCMChannels ?: 0) > 0) {
          // Forwards the remote playback PCM to the downward callback
          baiduRtcRoom?.registerAudioFrameObserver(object : Constants.IAudioFrameObserve {
            override fun onMixedAudioFrame(samples: Constants.RTCAudioSamples?) {}

            override fun onPlaybackAudioFrame(samples: Constants.RTCAudioSamples?) {
              if (samples != null) {
                // runCatching keeps an exception thrown by the downward callback from propagating
                // into the SDK's audio callback.
                runCatching {
                  downwardEventHandler?.onPlaybackAudioFrame(samples.data, samples.sampleRate, samples.channelCount)
                }
              }
            }

            override fun onRecordAudioFrame(samples: Constants.RTCAudioSamples?) {}

            override fun onRecordProcessedAudioFrame(samples: Constants.RTCAudioSamples?) {}
          })
        }
      }
      baiduRtcRoom?.loginRtcRoomWithRoomName(roomInfo?.roomName, currentVideoCallRtcUid, "", Constants.LoginOptions())
    }
  }

  /**
   * autoPublish is enabled only when something is sent, and the video parameters are copied only
   * with local video. audioFrequency may be set from localAudioFrequency and then overridden by a
   * positive audioPCMSample. For example, 48000 and 16000 give 16000.
   */
  private fun setRtcRoomConfig(localAudio: Boolean, localVideo: Boolean) {
    currentCameraOpen = localVideo
    val setting = RtcParameterSettings.getDefaultSettings().apply {
      hasData = true
      hasVideo = localVideo
      hasAudio = localAudio
    }
    if (localAudio || localVideo) setting.autoPublish = true

    if (localVideo) {
      roomInfo?.let {
        setting.videoHeight = it.localVideoHeight
        setting.videoWidth = it.localVideoWidth
        setting.videoFps = it.localVideoFps
        setting.videoGopSize = it.localVideoGopFpsSize
        setting.videoMaxkbps = it.localVideoMaxBitrate
        setting.videoMinkbps = it.localVideoMinBitrate
        setting.audioFrequency = it.localAudioFrequency
      }
      setting.enableFixedResolution = true
    }

    setting.ignoreUnknownSEI = true
    setting.enablePruneSignal = false
    setting.signalChannelMode = RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_TCP
    roomInfo?.audioPCMSample?.let { if (it.toInt() > 0) setting.audioFrequency = it.toInt() }
    roomInfo?.audioPCMChannels?.let { if (it.toInt() > 0) setting.outputAudioChannel = it.toInt() }

    baiduRtcRoom?.setParamsSettings(setting)
  }

  /**
   * Starting at 0 makes the first call of each control pass the debounce, since the current time
   * minus 0 is far above 500.
   */
  private var lastSwitchCameraTime: Long = 0
  private var lastTurnOnCameraTime: Long = 0
  private var lastTurnOnMicTime: Long = 0
  private var lastTurnOffMicTime: Long = 0
  private var lastTurnOffCameraTime: Long = 0

  /**
   * needQuit equal to 2 skips the server quit request; a null roomInfo still calls quitRoom, which
   * then only logs. Logout precedes destroy, and removing mainHandler callbacks last stops the
   * heartbeat and every timeout.
   */
  override fun destroyDownward() {
    DigitalRuntime.log(TAG, "release baiduRtcRoom $baiduRtcRoom, quit: ${roomInfo?.needQuit}")
    if (roomInfo == null || roomInfo.needQuit != 2) {
      quitRoom()
    }
    rtcLogout()
    baiduRtcRoom?.destroy()
    remoteUserSet.forEach { it.destroy() }
    baiduRtcRoom = null
    localPreView = null
    rtcLocalPreview = null
    mainHandler.removeCallbacksAndMessages(null)
  }

  /**
   * On the main thread the task runs inline and synchronously; otherwise it is posted and runs
   * later, in posting order.
   */
  internal fun runOnMainThread(task: () -> Unit) {
    if (Thread.currentThread() == Looper.getMainLooper().thread) {
      task()
    } else {
      mainHandler.post { task() }
    }
  }

  /**
   * Rejects a duplicate figureId with 501. Otherwise it creates and updates the user and sets it
   * up with the room if one exists. A user with a valid uid is done. One already fetching reports
   * 501, and any other user is marked as fetching.
   */
  private fun addNewDigitalHumanInner(
      config: DigitalHumanConfig,
      callback: (DHConstants.ErrorType, Int, String?, DHConstants.SubErrorType?, Int, Boolean) -> Unit
  ) {
    DigitalRuntime.log(TAG, "addNewDigitalHuman $config")
    val existingUser = remoteUserSet.findByFigureId(config.figureId)
    if (existingUser != null) {
      callback(DHConstants.ErrorType.DIGITAL_SDK_ERROR, 501,
          "Cannot add DigitalHuman with figureId ${config.figureId}: it already exists. Remove it first.",
          null, 0, false)
      return
    }
    val user = remoteUserSet.require(config.figureId)
    user.update(config)
    baiduRtcRoom?.let { user.setup(context, it) }
    if (user.hasValidUid) return
    if (user.flagIsFetchingUid) {
      callback(DHConstants.ErrorType.DIGITAL_SDK_ERROR, 501,
          "addNewDigitalHuman 添加 DigitalHumanConfig 时，正在 fetch 请求，不再重复执行 fetch 逻辑",
          null, 0, false)
      return
    }
    user.markFlagIsFetchingUid()
  }

  internal fun dispatchError(
      errorType: DHConstants.ErrorType,
      errorCode: String = "",
      errorMsg: String? = null,
      subErrorType: DHConstants.SubErrorType? = null,
      subErrorCode: Int = 0,
      fatalError: Boolean = true,
      errorResourceId: String? = null
  ) {
    // fatalError defaults to true, so callers must pass false explicitly for recoverable errors.
    runOnMainThread(DispatchErrorAction(errorType, errorCode, errorMsg, subErrorType, subErrorCode, fatalError, this, errorResourceId))
  }

  /**
   * The interval is in seconds; for example, 5 schedules the next request after 5000 ms. A
   * missing, zero or negative interval removes any pending heartbeat and stops the chain.
   */
  internal fun heartbeat() {
    val heartbeatInterval = roomInfo?.heartbeatInterval ?: 0L
    if (heartbeatInterval <= 0L) {
      DigitalRuntime.log(TAG, "heartbeat baiduRtcRoom ${roomInfo?.roomName}, 心跳间隔不合法或房间状态已经出现错误或销毁状态，不再进行心跳")
      mainHandler.removeCallbacks(heartbeatRunnable)
      return
    }
    mainHandler.postDelayed(heartbeatRunnable, heartbeatInterval * 1000L)
  }

  /**
   * destroyDownward calls this without agentId, so only the server quit request runs; that request
   * is sent only for a non-empty roomName.
   */
  private fun quitRoom(agentId: String? = null) {
    DigitalRuntime.log(TAG, "quitRoom baiduRtcRoom: roomName ${roomInfo?.roomName}, agentId: $agentId")
    if (agentId != null) {
      remoteUserSet.findByFigureId(agentId)?.let { user ->
        baiduRtcRoom?.removeRemoteDisplay(user.uid)
        user.destroy()
        remoteUserSet.remove(agentId)
      }
    }
    if (roomInfo != null) {
      val roomName = roomInfo.roomName?.takeIf { it.isNotEmpty() }
      if (roomName != null) {
        DHHttpRequest.quitRoom(roomInfo.ak.orEmpty(), roomInfo.businessToken.orEmpty(), roomName, QuitRoomCallback(roomName))
      }
    }
  }

  /**
   * Returns false when there is no RTC room.
   */
  private fun rtcLogout(): Boolean {
    return baiduRtcRoom?.logout() ?: false
  }

  /**
   * Leaves heartbeatRunnable pending; only heartbeat() or destroyDownward stops it.
   */
  internal fun cancelTimeOutCheck() {
    mainHandler.removeCallbacks(joinTimeoutRunnable)
    mainHandler.removeCallbacks(rtcLocalPushTimeoutRunnable)
    mainHandler.removeCallbacks(rtcReconnectTimeoutRunnable)
    mainHandler.removeCallbacks(remoteUserLeaveTimeoutRunnable)
    mainHandler.removeCallbacks(netErrorTimeoutRunnable)
  }

  /**
   * Disables and then enables the speakerphone, so it always ends enabled.
   */
  internal fun setEnableSpeakerphone() {
    DigitalRuntime.log(TAG, "setEnableSpeakerphone")
    baiduRtcRoom?.setEnableSpeakerphone(false)
    baiduRtcRoom?.setEnableSpeakerphone(true)
  }

  private fun hasReconnectingRemoteUser(): Boolean {
    return remoteUserSet.any(HasReconnectingRemoteUser)
  }

  private fun findReconnectingRemoteUser(): RemoteRtcUser? {
    return remoteUserSet.find(FindReconnectingRemoteUser)
  }

  companion object {
    private const val TAG = "DigitalHumanVideoCall"

    private const val CLICK_DELAY = 500L // 防快速点击间隔，单位毫秒

    @JvmStatic
    private fun isFastClick(lastClickTime: Long): Boolean {
      var flag = true
      val currentClickTime = System.currentTimeMillis()
      if ((currentClickTime - lastClickTime) >= CLICK_DELAY) flag = false
      return flag
    }
  }
}
