/*
 * Hosts a digital-human video room inside a Flutter platform view and connects it to Dart over a
 * method channel of its own. Incoming Dart calls are moved to the main thread, where they drive
 * the room through a small lifecycle: idle, starting, active, destroying, destroyed. SDK callbacks
 * go through a handler bound to one room object and one epoch value, so events from a replaced or
 * torn-down room are dropped before they reach Dart. On the first rendered frame, the SDK's video
 * view is moved into the container that this platform view exposes. Disposal is guarded by an
 * atomic flag so its body runs once. It drops queued main-thread work, detaches the channel, and
 * destroys the room.
 */
package com.galrolin.fanshuzhinengban.digitalhuman

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.baidu.digitalhuman.entry.DigitalHumanCreator
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.videocall.IDHInterruptCallBack
import com.baidu.digitalhuman.interfaces.videocall.IDigitalHumanEventHandler
import com.baidu.digitalhuman.interfaces.videocall.IDigitalHumanRoom
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicBoolean

internal class DigitalHumanPlatformView(
    private val context: Context,
    messenger: BinaryMessenger,
    viewId: Int
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * DESTROYED blocks any further start. DESTROYING and DESTROYED make interrupt and mute quiet
     * no-ops.
     */
    private enum class RoomState {
        IDLE,
        STARTING,
        ACTIVE,
        DESTROYING,
        DESTROYED,
    }

    companion object {
        private const val TAG = "DigitalHumanView"
    }

    /**
     * Stable view handed to Flutter. The SDK's video view is swapped in and out of it.
     */
    private val container = FrameLayout(context)
    /**
     * Appending viewId gives every platform view instance its own channel.
     */
    private val channel = MethodChannel(
        messenger,
        "fanshu/digital_human_view_" + viewId
    )
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * May be set from any thread by dispose(), so callbacks can stop posting at once. The plain
     * disposed flag is only written inside the main-thread teardown.
     */
    private val disposeRequested = AtomicBoolean(false)
    private var disposed = false
    private var room: IDigitalHumanRoom? = null
    private var roomState = RoomState.IDLE
    /**
     * Bumped on every start and every real teardown, so a handler built with an older value fails
     * isCurrentRoom even for the same room object. For example, start sets 1 and destroy sets 2,
     * after which handlers holding 1 go silent.
     */
    private var roomEpoch = 0L
    /**
     * Agent id from the start call, preferred over the callback's id when fetching the SDK view.
     */
    private var agentId: String? = null

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * Runs inline when already on the main thread; otherwise it posts to mainHandler. Posted
     * actions are discarded if dispose clears the handler first.
     */
    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * The dispose flag is checked on the calling thread to avoid posting needless work. The room
     * is checked again on the main thread, because teardown may run between the post and its
     * execution.
     */
    private fun runForRoom(
        expectedRoom: IDigitalHumanRoom,
        expectedEpoch: Long,
        action: () -> Unit
    ) {
        if (disposeRequested.get()) return
        runOnMain {
            if (isCurrentRoom(expectedRoom, expectedEpoch)) {
                action()
            }
        }
    }

    /**
     * Uses identity (===) rather than equality, and requires a matching epoch and a room that is
     * not being torn down. STARTING passes, so callbacks fired during setup are delivered.
     */
    private fun isCurrentRoom(expectedRoom: IDigitalHumanRoom, expectedEpoch: Long): Boolean =
        !disposed &&
            !disposeRequested.get() &&
            room === expectedRoom &&
            roomEpoch == expectedEpoch &&
            roomState != RoomState.DESTROYING &&
            roomState != RoomState.DESTROYED

    /**
     * Every event reaches Dart as the single method "event", with a map payload. The "event" key
     * is added last and so overrides any same key in data. All callers reach this only from
     * main-thread code.
     */
    private fun emitOnMain(event: String, data: Map<String, Any?> = emptyMap()) {
        if (disposed || disposeRequested.get()) return
        channel.invokeMethod("event", data + ("event" to event))
    }

    private fun emitForRoom(
        expectedRoom: IDigitalHumanRoom,
        expectedEpoch: Long,
        event: String,
        data: Map<String, Any?> = emptyMap()
    ) {
        runForRoom(expectedRoom, expectedEpoch) {
            emitOnMain(event, data)
        }
    }

    /**
     * While a room exists this returns success at once, without reading the arguments. agentId, ak
     * and businessToken must be non-blank; backgroundUrl may be null.
     */
    private fun startOnMain(call: MethodCall, result: MethodChannel.Result) {
        if (disposed || disposeRequested.get() || roomState == RoomState.DESTROYED) {
            result.error("VIEW_DISPOSED", "数字人视图已释放", null)
            return
        }
        if (room != null) {
            result.success(null)
            return
        }

        val nextAgentId = call.argument<String>("agentId").orEmpty()
        val ak = call.argument<String>("ak").orEmpty()
        val businessToken = call.argument<String>("businessToken").orEmpty()
        val backgroundUrl = call.argument<String>("backgroundUrl")
        if (nextAgentId.isBlank() || ak.isBlank() || businessToken.isBlank()) {
            result.error("INVALID_CONFIG", "数字人初始化参数不完整", null)
            return
        }

        // Bumped before creation so the handler built below captures the new epoch, invalidating
        // handlers from any earlier room.
        roomEpoch += 1
        val epoch = roomEpoch
        roomState = RoomState.STARTING
        agentId = nextAgentId
        try {
            val createdRoom = DigitalHumanCreator.createDigitalHumanRoom(
                context,
                ak,
                nextAgentId,
                businessToken,
                null,
                backgroundUrl,
                null,
                null
            )
            // Stored before setup so that callbacks fired during setup already see this room as
            // current.
            room = createdRoom
            createdRoom.setEventHandler(createEventHandler(createdRoom, epoch))
            createdRoom.setup()
            // If a callback during setup tore the room down, for example a fatal onError, the room
            // and epoch no longer match and start reports failure.
            if (!isCurrentRoom(createdRoom, epoch)) {
                result.error("ROOM_CREATE_FAILED", "数字人房间启动失败", null)
                return
            }
            // The mic is also turned off again in onJoinRoom.
            createdRoom.turnOffMic()
            if (!isCurrentRoom(createdRoom, epoch)) {
                result.error("ROOM_CREATE_FAILED", "数字人房间启动失败", null)
                return
            }
            roomState = RoomState.ACTIVE
            result.success(null)
        } catch (throwable: Throwable) {
            Log.e(TAG, "Create room failed", throwable)
            // Called without arguments, so it unconditionally releases whatever room was stored,
            // including a partly set-up one, before the error is returned.
            destroyRoomOnMain()
            result.error(
                "ROOM_CREATE_FAILED",
                throwable.message ?: "数字人房间创建失败",
                null
            )
        }
    }

    /**
     * Each callback captures this room and epoch, so only the room that built the handler can
     * emit. Reply start sends speaking=true, while reply finish and interrupt send speaking=false
     * with the same requestId.
     */
    private fun createEventHandler(
        expectedRoom: IDigitalHumanRoom,
        expectedEpoch: Long
    ): IDigitalHumanEventHandler =
        object : IDigitalHumanEventHandler {
            override fun onReplyStart(requestId: String, agentId: String?) {
                emitForRoom(
                    expectedRoom,
                    expectedEpoch,
                    "speaking",
                    mapOf("speaking" to true, "requestId" to requestId)
                )
            }

            override fun onReplyFinish(requestId: String, agentId: String?) {
                emitForRoom(
                    expectedRoom,
                    expectedEpoch,
                    "speaking",
                    mapOf("speaking" to false, "requestId" to requestId)
                )
            }

            override fun onInterrupt(requestId: String, agentId: String?) {
                emitForRoom(
                    expectedRoom,
                    expectedEpoch,
                    "speaking",
                    mapOf("speaking" to false, "requestId" to requestId)
                )
            }

            override fun onError(
                errorType: DHConstants.ErrorType,
                errorCode: String,
                errorMsg: String?,
                subErrorType: DHConstants.SubErrorType?,
                subErrorCode: String?,
                fatalError: Boolean,
                agentId: String?
            ) {
                // The event is emitted before a fatal teardown, because emitting afterwards would
                // fail the current-room checks and be dropped.
                runForRoom(expectedRoom, expectedEpoch) {
                    emitOnMain(
                        if (fatalError) "fatalError" else "error",
                        mapOf(
                            "code" to errorCode,
                            "message" to (errorMsg ?: "数字人 SDK 错误"),
                            "subCode" to subErrorCode,
                            "agentId" to agentId
                        )
                    )
                    if (fatalError) {
                        destroyRoomOnMain(expectedRoom, expectedEpoch)
                    }
                }
            }

            override fun onJoinRoom(roomName: String) {
                runForRoom(expectedRoom, expectedEpoch) {
                    // A mic failure here is only logged; the join event is still sent if the room
                    // remains current.
                    try {
                        expectedRoom.turnOffMic()
                    } catch (throwable: Throwable) {
                        Log.w(TAG, "Turn off mic after joining room failed", throwable)
                    }
                    if (isCurrentRoom(expectedRoom, expectedEpoch)) {
                        emitOnMain("roomJoined", mapOf("roomName" to roomName))
                    }
                }
            }

            override fun onFirstFrame(agentId: String) {
                // The view is attached first, and the event is re-checked because attaching can
                // find the room already replaced.
                runForRoom(expectedRoom, expectedEpoch) {
                    attachDigitalHumanViewOnMain(expectedRoom, expectedEpoch, agentId)
                    if (isCurrentRoom(expectedRoom, expectedEpoch)) {
                        emitOnMain("firstFrame", mapOf("agentId" to agentId))
                    }
                }
            }

            override fun onVideoStuck(stuckDuration: Long, agentId: String?) {
                emitForRoom(
                    expectedRoom,
                    expectedEpoch,
                    "videoStuck",
                    mapOf("durationMs" to stuckDuration, "agentId" to agentId)
                )
            }

            // Reply timing and local camera frames are ignored.
            override fun onReplyTime(requestId: String, updateTime: Long, agentId: String?) = Unit

            override fun onLocalCameraFirstFrame() = Unit
        }

    private fun attachDigitalHumanViewOnMain(
        expectedRoom: IDigitalHumanRoom,
        expectedEpoch: Long,
        callbackAgentId: String?
    ) {
        // The check is repeated after fetching the view, since the SDK call might change room
        // state.
        if (!isCurrentRoom(expectedRoom, expectedEpoch)) return
        // Without a view from the SDK, nothing is attached and the container keeps its current
        // content.
        val view = expectedRoom.getDigitalHumanView(agentId ?: callbackAgentId) ?: return
        if (!isCurrentRoom(expectedRoom, expectedEpoch)) return
        (view.parent as? ViewGroup)?.removeView(view)
        container.removeAllViews()
        container.addView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    /**
     * With no room, or during teardown, the call quietly succeeds. Asynchronous interrupt failures
     * arrive later as an "error" event, guarded by the epoch captured at call time. A synchronous
     * throw yields ROOM_INTERRUPT_FAILED.
     */
    private fun interruptOnMain(result: MethodChannel.Result) {
        if (disposed || disposeRequested.get() || roomState == RoomState.DESTROYING) {
            result.success(null)
            return
        }
        val currentRoom = room ?: run {
            result.success(null)
            return
        }
        val currentEpoch = roomEpoch
        try {
            currentRoom.interrupt(object : IDHInterruptCallBack {
                override fun onError(errorCode: Int, errorMsg: String?) {
                    emitForRoom(
                        currentRoom,
                        currentEpoch,
                        "error",
                        mapOf(
                            "code" to errorCode,
                            "message" to (errorMsg ?: "打断数字人失败")
                        )
                    )
                }
            })
            result.success(null)
        } catch (throwable: Throwable) {
            Log.w(TAG, "Interrupt room failed", throwable)
            result.error(
                "ROOM_INTERRUPT_FAILED",
                throwable.message ?: "打断数字人失败",
                null
            )
        }
    }

    private fun muteOnMain(call: MethodCall, result: MethodChannel.Result) {
        if (disposed || disposeRequested.get() || roomState == RoomState.DESTROYING) {
            result.success(null)
            return
        }
        val currentRoom = room ?: run {
            result.success(null)
            return
        }
        try {
            // A missing "muted" argument is treated as false.
            currentRoom.mute(call.argument<Boolean>("muted") ?: false)
            result.success(null)
        } catch (throwable: Throwable) {
            Log.w(TAG, "Mute room failed", throwable)
            result.error(
                "ROOM_MUTE_FAILED",
                throwable.message ?: "数字人静音失败",
                null
            )
        }
    }

    /**
     * When given a room and epoch, this acts only if that pair is still current; without arguments
     * it tears down unconditionally. Once destroying or destroyed, further calls return early.
     */
    private fun destroyRoomOnMain(
        expectedRoom: IDigitalHumanRoom? = null,
        expectedEpoch: Long? = null
    ) {
        if (
            expectedRoom != null &&
            expectedEpoch != null &&
            !isCurrentRoom(expectedRoom, expectedEpoch)
        ) {
            return
        }
        if (roomState == RoomState.DESTROYING || roomState == RoomState.DESTROYED) return

        val currentRoom = room
        // State, epoch, room and agentId are all cleared before destroy() runs, so any callback
        // fired during destroy fails isCurrentRoom.
        roomState = RoomState.DESTROYING
        roomEpoch += 1
        room = null
        agentId = null
        container.removeAllViews()

        // Even with no room to release, the state becomes DESTROYED, so later start calls are
        // refused.
        if (currentRoom == null) {
            roomState = RoomState.DESTROYED
            return
        }
        try {
            currentRoom.destroy()
        } catch (throwable: Throwable) {
            Log.w(TAG, "Destroy room failed", throwable)
        } finally {
            // This runs even if destroy() throws, so the view never stays stuck in DESTROYING.
            roomState = RoomState.DESTROYED
        }
    }

    override fun getView(): View = container

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every call is handled on the main thread, so room fields are only touched there.
        // expectReply is acknowledged without doing anything.
        runOnMain {
            when (call.method) {
                "start" -> startOnMain(call, result)
                "interrupt" -> interruptOnMain(result)
                "mute" -> muteOnMain(call, result)
                "expectReply" -> result.success(null)
                "destroy" -> {
                    destroyRoomOnMain()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun dispose() {
        // compareAndSet lets only the first dispose proceed, and sets the flag at once so
        // callbacks stop queuing work.
        if (!disposeRequested.compareAndSet(false, true)) return
        runOnMain {
            disposed = true
            // Drops this handler's pending posts, including queued callback actions, before the
            // channel is detached and the room destroyed.
            mainHandler.removeCallbacksAndMessages(null)
            channel.setMethodCallHandler(null)
            destroyRoomOnMain()
        }
    }
}
