/*
 * Tracks one remote digital human in an RTC room, identified by figureId: its RTC uid, which can
 * be written only once, the fetching, reconnect and timeout flags, its video view and an SEI
 * helper. setup must succeed before rtcVideoView exists, and destroy detaches the stuck callback
 * and drops the view. SEI messages, interrupt requests and the speaking check are all forwarded to
 * the same lazily created helper.
 */
package com.baidu.digitalhuman.videocall.remote

import android.content.Context
import android.view.View
import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.videocall.IDHInterruptCallBack
import com.baidu.digitalhuman.sei.DHSeiHelperBaseImpl
import com.baidu.digitalhuman.sei.IDHSeiHelper
import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry
import com.baidu.rtc.nps.plugin.entry.IRtcVideoViewEntry

private const val TAG = "RemoteRtcUser"

private const val UID_INVALID = 0L

class RemoteRtcUser(val figureId: String) {
    // 仅在尚无有效uid且新值有效时写入
    var _uid = UID_INVALID
        set(value) {
            // Write-once rule: after a nonzero uid is stored, later assignments, including a reset
            // to 0, are silently ignored. A successful write also clears the fetching flag.
            if (UID_INVALID == field && UID_INVALID != value) {
                field = value
                flagIsFetchingUid = false
            }
        }

    val uid: Long
        get() = _uid

    val hasValidUid: Boolean
        get() = UID_INVALID != uid

    // 是否已收到首帧视频
    var firstFrameReceived = false
    // 标记是否正在获取uid
    var flagIsFetchingUid = false
        /**
         * Set only through markFlagIsFetchingUid, and cleared by resetFlagIsFetchingUid or by a
         * successful uid write.
         */
        private set
    // 标记是否等待重连
    var flagWaitForReconnecting = false
    // 标记是否等待超时处理
    var flagWaitForTimeoutError = false

    var rtcVideoView: IRtcVideoViewEntry? = null
        private set

    /**
     * Created on first access and then reused for every SEI message and interrupt of this user.
     */
    val seiEventHelper: IDHSeiHelper by lazy { DHSeiHelperBaseImpl() }

    fun destroy() {
        // Does nothing if setup never created a view or destroy already ran.
        val vv = rtcVideoView ?: return
        vv.setVideoStuckCallback(null)
        rtcVideoView = null
    }

    fun interrupt(ak: String, roomName: String, businessToken: String, callBack: IDHInterruptCallBack?) {
        seiEventHelper.interrupt(ak, roomName, businessToken, callBack)
    }

    fun isSpeaking(): Boolean {
        return seiEventHelper.isDigitalHumanSpeaking()
    }

    fun markFlagIsFetchingUid() {
        // The flag is raised only when no valid uid is known and it is not already set, so
        // repeated calls are harmless.
        return if (hasValidUid || flagIsFetchingUid) {
            Unit
        } else {
            flagIsFetchingUid = true
        }
    }

    fun onSeiMessage(seiData: ByteArray?, intervalReplyTime: Int, seiEventHandler: IDHSeiHelper.SeiEventHandler?) {
        seiEventHelper.onSeiReceived(figureId, seiData, intervalReplyTime, seiEventHandler)
    }

    fun resetFlagIsFetchingUid() {
        flagIsFetchingUid = false
    }

    /**
     * Returns Unit only when a new view was created and initialised. It returns null if a view
     * already exists or the room supplies none, so calling it again never re-initialises the view.
     */
    fun setup(context: Context, baiduRtcRoom: IRtcRoomEntry): Unit? {
        if(rtcVideoView == null) {
            val vv = baiduRtcRoom.videoView() ?: return null
            vv.init(context)
            vv.setVideoScaleType(IRtcVideoViewEntry.ScalingType.SCALE_ASPECT_FILL)
            // These listeners only log attach and detach events, which is useful when tracing
            // where the render view went.
            vv.renderView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    DigitalRuntime.log(TAG, "rtcVideoView $v: onViewAttachedToWindow")
                }

                override fun onViewDetachedFromWindow(v: View) {
                    DigitalRuntime.log(TAG, "rtcVideoView $v: onViewDetachedFromWindow")
                }
            })
            rtcVideoView = vv
            return Unit
        }
        return null
    }

    override fun toString(): String {
        return "RemoteRtcUser:: figureId:$figureId uid:$uid super:${super.toString()}"
    }

    fun update(config: DigitalHumanConfig): Boolean {
        // A config for a different figure is ignored and reports false.
        return if (figureId == config.figureId) {
            updateUid(config.chatUid)
        } else {
            false
        }
    }

    fun updateUid(uid: Long): Boolean {
        // Applies the same write-once check as the _uid setter and reports whether the uid was
        // taken. For example, 0 then 123 returns true, and a later 123 then 456 returns false.
        return if (UID_INVALID == _uid && UID_INVALID != uid) {
            _uid = uid
            resetFlagIsFetchingUid()
            true
        } else {
            false
        }
    }
}
