/*
 * Connects a video call's microphone uplink to a speech recognition engine and feeds remote
 * playback audio in as a reference signal. setupUpward runs a chain: ACE init, then VAD init, and
 * only after both succeed does it post the start parameters and start recognition with the event
 * listener below. Engine events are posted to the main thread and turned into success or error
 * calls on the registered upward callback. Mic toggles send mute or unmute commands to the shared
 * engine, with a separate debounce for each direction. destroyUpward clears pending main-thread
 * work and the callback, cancels recognition and posts the close parameters.
 */
package com.baidu.digitalhuman.amu.videocall

import aec.PlayCache
import aec.PlayCacheHolder
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import app.support.FallbackHelper
import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.amu.AMUAsrAceManager
import com.baidu.digitalhuman.amu.AMUAsrAvdManager
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHAsrParams
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallUpwardService
import com.baidu.speech.utils.LogUtil
import com.baidu.speech.utils.ResampleManager
import poster.EventPosterHolder
import poster.PostEvent
import speech.asr.AsrManager
import speech.asr.EventListener
import java.io.ByteArrayInputStream
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * description: ASR 上行服务实现
 * @param context：Android Context
 * @param params：ASR 所需的参数集合
 */
class DHAMUUpwardServiceImpl(private val context: Context, private val params: DHAsrParams) :
    IDHVideoCallUpwardService {

    /**
     * Time of the last accepted turn-on and turn-off, each checked only by its own method through
     * isFastClick. An off right after an on is therefore never rejected as a fast click.
     */
    private var lastTurnOnMicTime = 0L
    private var lastTurnOffMicTime = 0L

    // 上行返回回调
    private var upwardCallback: IDHVideoCallUpwardService.VideoCallUpwardCallback? = null
    /**
     * Set only on the VAD success path, just before startAsr, so getAsrParams can pass it as
     * vad.res-path.
     */
    private var vadPath: String? = null

    companion object {
        /**
         * Debounce window in milliseconds for mic toggles.
         */
        private const val CLICK_DELAY = 500L

        /**
         * Sent to onError as strings, for example "-3" for any ACE or VAD init failure.
         */
        private const val ERROR_CODE_CALLBACK_EXCEPTION = -1
        private const val ERROR_CODE_ASR_EXIT = -2
        private const val ERROR_CODE_VAD_EXCEPTION = -3

        @JvmStatic
        private fun isFastClick(lastClickTime: Long): Boolean {
            // Example: last accepted at 1000 and now 1400 gives 400 < 500, so the call is ignored.
            // At 1500 the gap is 500, which is not below the window, so the call is accepted. With
            // the initial value 0, the first toggle is accepted.
            return System.currentTimeMillis() - lastClickTime < CLICK_DELAY
        }
    }

    /**
     * Failure at either init stage is reported with the same VAD code and message, so the callback
     * cannot tell which stage failed.
     */
    override fun setupUpward() {
        DigitalRuntime.log("DigitalUpwardAmuServiceImpl", "setupUpward, $upwardCallback")
        AMUAsrAceManager.init(
            context,
            DigitalRuntime.isDebugMode,
            DHAsrParams("123", "123", "123"),
            object : AMUAsrAceManager.AceInitCallback {
                override fun onSuccess() {
                    // VAD init starts only from inside the ACE success callback, so the two stages
                    // always run in order.
                    AMUAsrAvdManager.init(
                        context,
                        params,
                        object : AMUAsrAvdManager.VadInitCallback {
                            override fun onFail() {
                                upwardCallback?.onError(
                                    DHConstants.ErrorType.AMU_SPEECH_ERROR,
                                    "$ERROR_CODE_VAD_EXCEPTION",
                                    "VAD 初始化失败"
                                )
                            }

                            override fun onSuccess(vadPkgPath: String) {
                                // When no callback is registered at this moment, nothing happens.
                                // vadPath stays unset and recognition does not start, so
                                // setUpwardCallback must come before VAD init finishes.
                                upwardCallback?.let {
                                    // An empty package path is treated like a VAD failure and
                                    // reported with code -3.
                                    vadPkgPath.takeIf { it.isNotEmpty() }?.let {
                                        vadPath = it
                                        // The start pam event is queued before the engine is
                                        // started.
                                        postAsrEvent(params.startPamParams)
                                        AsrManager.startAsr(context, getAsrParams(), eventListener)
                                    } ?: upwardCallback?.onError(
                                        DHConstants.ErrorType.AMU_SPEECH_ERROR,
                                        "$ERROR_CODE_VAD_EXCEPTION",
                                        "VAD 初始化失败"
                                    )
                                }
                            }
                        })
                }

                override fun onFail() {
                    upwardCallback?.onError(
                        DHConstants.ErrorType.AMU_SPEECH_ERROR,
                        "$ERROR_CODE_VAD_EXCEPTION",
                        "VAD 初始化失败"
                    )
                }
            })
    }

    override fun destroyUpward() {
        DigitalRuntime.log("DigitalUpwardAmuServiceImpl", "destroy")
        // Dropping queued dispatches and nulling the callback means no event reaches the old
        // callback after destroy. Events posted later find a null callback and do nothing.
        mainHandler.removeCallbacksAndMessages(null)
        upwardCallback = null
        // The cancel command is sent under the AsrManager class lock. When engine is null, no
        // command is sent.
        synchronized(AsrManager::class.java) {
            LogUtil.e("d", "exitASR")
            AsrManager.engine?.sendCommand("asr.cancel", null, null)
        }
        postAsrEvent(params.closePamParams)
    }

    override fun turnOnMic(): Boolean {
        // Returns false only when debounced. It returns true even when the engine is null and no
        // unmute is sent.
        if (isFastClick(lastTurnOnMicTime)) return false
        lastTurnOnMicTime = System.currentTimeMillis()
        DigitalRuntime.log("DigitalUpwardAmuServiceImpl", "turnOnMic")
        Log.i("d", "unmuteASR ${AsrManager.engine}")
        if (AsrManager.engine != null) {
            // The command parameters are an empty JSON object, "{}".
            val json = JSONObject()
            AsrManager.engine.sendCommand("asr.unmute", json.toString(), null)
        }
        return true
    }

    override fun turnOffMic(): Boolean {
        if (isFastClick(lastTurnOffMicTime)) return false
        lastTurnOffMicTime = System.currentTimeMillis()
        DigitalRuntime.log("DigitalUpwardAmuServiceImpl", "turnOffMic")
        LogUtil.e("d", "muteASR")
        if (AsrManager.engine != null) {
            val json = JSONObject()
            AsrManager.engine.sendCommand("asr.mute", json.toString(), null)
        }
        return true
    }

    override fun setUpwardCallback(upwardCallback: IDHVideoCallUpwardService.VideoCallUpwardCallback?) {
        this.upwardCallback = upwardCallback
    }

    /**
     * Writes remote playback PCM into the shared reference ring buffer. A frame is dropped when
     * the holder's PlayCache is not PlayCache.current or when the frame is empty.
     */
    override fun onPlaybackAudioFrame(audioData: ByteArray, sample: Int, channel: Int) {
        val playCache = PlayCacheHolder.instance
        val length = audioData.size
        val currentTimeMillis = System.currentTimeMillis()
        if (playCache !== PlayCache.current) {
            LogUtil.c("BD>PlayCache", "bad PlayCache instance or len error: $length")
            return
        }
        if (length == 0) {
            LogUtil.c("BD>PlayCache", "len error: $length, sample: -1")
            return
        }
        if (Math.abs(Int.MAX_VALUE) == 1 || playCache.sampleRate != sample) {
            LogUtil.e(
                "BD>PlayCache",
                "first package or sample rate changed, before: ${playCache.sampleRate}, now: $sample"
            )
            LogUtil.b("BD>PlayCache", "reset")
        }
        // A new positive rate is stored. For any rate other than 16000, the old resampler is
        // released and replaced by one that converts 1 channel from that rate to 16000.
        if (sample > 0 && playCache.sampleRate != sample) {
            LogUtil.e("BD>PlayCache", "write sample changed, before: ${playCache.sampleRate}, now: $sample")
            playCache.sampleRate = sample
            if (sample != 16000) {
                playCache.resampler?.release()
                val resampler = ResampleManager()
                playCache.resampler = resampler
                resampler.initialize(1, playCache.sampleRate, 16000)
            }
        }
        PlayCache.playCount = Int.MAX_VALUE
        LogUtil.g(
            "BD>PlayCache",
            "write thread name: ${Thread.currentThread().name}, ref sample: $sample, off: 0, len: $length" +
                    ", ttsIndex: 2147483647, wm: ${FallbackHelper.getTagFromPcm(audioData)}" +
                    ", currentTime: $currentTimeMillis, feature: 0"
        )
        // limit counts all bytes ever written, as a Long. The write position is limit modulo the
        // buffer size, so the array is reused from the start once it is full.
        val ringBuffer = PlayCache.refBuffer
        if (ringBuffer != null && length > 0) {
            // 写入环形缓冲区，写到末尾后从头继续
            var rest = 0
            synchronized(ringBuffer) {
                val data = ringBuffer.data
                // The buffer is reallocated when it is missing or not 983040 bytes long. Old
                // contents are discarded, but limit is kept.
                if (data == null || 983040 != data.size) {
                    ringBuffer.data = ByteArray(983040)
                }
                // head is the number of bytes that fit between the write position and the array
                // end. Example: limit 983000 and length 100 give a position of 983000, 40 free
                // bytes, head 40 and rest 60. Example without wrap: limit 100 and length 50 give
                // head 50 and rest 0.
                val head = Math.min(
                    length.toLong(),
                    ringBuffer.data.size - ringBuffer.limit % ringBuffer.data.size
                ).toInt()
                rest = length - head
                val endOffset: Int
                if (head > 0) {
                    val buffer = ringBuffer.data
                    System.arraycopy(audioData, 0, buffer, ringBuffer.limit.toInt() % buffer.size, head)
                    // The offset just past the head part. In the wrap example, (983000 + 40) %
                    // 983040 = 0.
                    endOffset = ((ringBuffer.limit % ringBuffer.data.size + head.toLong()) % ringBuffer.data.size).toInt()
                    ringBuffer.limit += head.toLong()
                } else {
                    endOffset = 0
                }
                if (rest > 0) {
                    // The wrapped remainder is copied to the start of the array. In the example,
                    // 60 bytes go to offset 0 and limit becomes 983100.
                    System.arraycopy(audioData, head, ringBuffer.data, 0, rest)
                    ringBuffer.limit += rest.toLong()
                } else {
                    // With no wrap, rest takes the end offset, 150 in the example. Either way,
                    // rest ends as the array offset just after the last byte written.
                    rest = endOffset
                }
            }
            // playPos is set outside the lock, from the value computed inside it.
            PlayCache.playPos = rest
            LogUtil.b("BD>PlayCache", "write currentPosition: ${PlayCache.playPos}")
        }
    }

    private fun amuErrorReport(code: String, content: String) {
        try {
            val json = JSONObject()
            json.put("room_name", params.deviceId)
            json.put("error_msg", content)
            json.put("error_code", code)
            json.put("fatal_error", 1)
        } catch (e: Exception) {

        }
    }

    /**
     * Combines DHAsrParams with fixed engine settings. vadPath is read here, so this must run
     * after the VAD success path stores it. A JSONException is swallowed, and the object built so
     * far is returned.
     */
    private fun getAsrParams(): JSONObject {
        val json = JSONObject()
        try {
            json.put("pid", params.pid)
            json.put("key", params.key)
            json.put("decoder-server.url", params.url)
            // The uid is added only for a non-empty deviceId. The pam is added only when
            // speechParams is non-null.
            if (!TextUtils.isEmpty(params.deviceId)) {
                json.put("decoder-server.uid", params.deviceId)
            }
            if (DigitalRuntime.isDebugMode) {
                json.put("log_level", 2)
            }
            params.speechParams?.let {
                json.put("decoder-server.pam", it)
            }
            json.put("trigger-mode", 1)
            json.put("asr.enable-mutiply-speech", 1)
            json.put("net_type", 3)
            json.put("decoder", 0)
            json.put("enable_audio_player", false)

            json.put("audio.source", 1)
            // 输入音频的声道。
            json.put("audio.channel.config", 12)
            json.put("audio_compression_type", 3)

            json.put("accept-audio-data", false)
            json.put("accept-audio-volume", false)

            json.put("is_llm_scene", false)

            json.put("vad", 3)
            json.put("enable-early-return", true)
            json.put("vad.res-path", vadPath)
        } catch (e: JSONException) {
        }
        log("getAsrParams: $json")
        return json
    }

    /**
     * description: ASR 事件监听实现
     */
    private val eventListener by lazy {
        // Everything the engine reports is handled in a block posted to mainHandler, so
        // upwardCallback methods run on the main thread whatever thread the engine uses.
        object : EventListener {
            override fun onEvent(
                name: String?,
                params: String?,
                data: ByteArray?,
                offset: Int,
                length: Int
            ) {
                // Logs every event except one exact params string, which is passed over.
                if (!TextUtils.equals(
                        "{\"sn\":\"\",\"snIndex\":0}",
                        params
                    )
                ) log("executeVoiceItem，name: $name, params: $params")
                mainHandler.post {
                    // Only ready, exit and finish have effects. Partial results and all other
                    // names are ignored.
                    when (name) {
                        "asr.ready" -> {
                            upwardCallback?.onSuccess()
                        }
                        "asr.exit" -> {
                            upwardCallback?.onError(
                                DHConstants.ErrorType.AMU_SPEECH_ERROR,
                                "$ERROR_CODE_ASR_EXIT",
                                "ASR 收音退出"
                            )
                            amuErrorReport("$ERROR_CODE_ASR_EXIT", "ASR 收音退出")
                        }
                        "asr.partial" -> {
                        }
                        "asr.finish" -> {
                            //引擎完成本次识别。
                            val error: Int = try {
                                // Null params become "", which fails to parse and yields -1. A
                                // missing error key yields 0. Both fall into the empty else
                                // branch.
                                JSONObject(params ?: "").optInt("error")
                            } catch (e: Exception) {
                                log("收音错误, 错误码解析异常 ${e.message}")
                                -1
                            }
                            when (error) {
                                in 1000..2999 -> {
                                    upwardCallback?.onError(
                                        DHConstants.ErrorType.AMU_SPEECH_ERROR,
                                        "$error",
                                        "收音上行网络错误"
                                    )
                                    amuErrorReport("$error", "收音上行网络错误")
                                }
                                // Code 9001 is reported as a missing recording permission.
                                9001 -> {
                                    upwardCallback?.onError(
                                        DHConstants.ErrorType.AMU_SPEECH_ERROR,
                                        "$error",
                                        "无录音权限错误"
                                    )
                                    amuErrorReport("$error", "无录音权限错误")
                                }
                                else -> {
                                }
                            }

                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * 进行主线程转换
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Queues a stream event on the shared EventPoster carrying the pam string as bytes, plus pid,
     * key, stream URL and optional uid. Its listener only logs replies.
     */
    private fun postAsrEvent(pamString: String?) {
        val paramsJson = HashMap<String, Any>()
        paramsJson["pid"] = params.pid
        paramsJson["key"] = params.key
        // Uses streamUrl, not the url that getAsrParams sends to the engine. A null streamUrl
        // becomes "".
        paramsJson["decoder-server.url"] = params.streamUrl ?: ""
        if (DigitalRuntime.isDebugMode) {
            paramsJson["log_level"] = 2
        }
        if (!TextUtils.isEmpty(params.deviceId)) {
            paramsJson["decoder-server.uid"] = params.deviceId ?: ""
        }
        log("postAsrEvent ${params.streamUrl}, $pamString")

        val listener = object : EventListener {
            override fun onEvent(
                name: String?,
                params: String?,
                data: ByteArray?,
                offset: Int,
                length: Int
            ) {
                log("postAsrEvent onEvent, ${name}, ${params}, $offset, $length")
            }
        }
        // A null or empty pam string posts an event with no stream.
        val dataStream: ByteArrayInputStream? = if (!TextUtils.isEmpty(pamString)) {
            try {
                ByteArrayInputStream(pamString!!.toByteArray())
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }

        if (context != null) {
            if (!paramsJson.containsKey("dumi_client_id")) {
                paramsJson["dumi_client_id"] = "dumiclientid"
            }
            if (!paramsJson.containsKey("dcs_data_pam")) {
                paramsJson["dcs_data_pam"] = "pam"
            }
            // 未指定日志级别时按系统日志开关决定
            if (!paramsJson.containsKey("log_level")) {
                // Picks the most verbose Android level enabled for the BDSPEECH tag: 2 (VERBOSE),
                // else 3 (DEBUG), else 10. The level is also stored in LogUtil.b.
                var level = 2
                if (!Log.isLoggable("BDSPEECH", 2)) {
                    level = 3
                    if (!Log.isLoggable("BDSPEECH", 3)) {
                        level = 10
                    }
                }
                paramsJson["log_level"] = level
                LogUtil.b = level
            } else {
                var level = 10
                try {
                    // If the stored value cannot be cast to Int, the level stays 10.
                    level = paramsJson["log_level"] as Int
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                LogUtil.b = level
            }
            LogUtil.e("d", "startEventStreamPostConcurrent paramsJson=${JSONObject(paramsJson).toString()}")
            val poster = EventPosterHolder.poster
            try {
                // The lazy init, the counter step and the enqueue all happen under poster.lock, so
                // concurrent posts get distinct counter values.
                synchronized(poster.lock) {
                    if (!poster.initialized) {
                        poster.init(context)
                    }
                    // The counter wraps within 0..1023. For example, 1023 becomes 0, and the UUID
                    // keeps message ids unique across the wrap.
                    poster.messageCounter = (poster.messageCounter + 1) % 1024
                    val messageId = "${UUID.randomUUID()}-${poster.messageCounter}"
                    paramsJson["messageId"] = messageId
                    paramsJson["dcs_data"] = "stream"
                    LogUtil.e("c", "startEventPost, dcsMessageid=$messageId, dataStream:$dataStream")
                    val event = PostEvent()
                    event.messageId = messageId
                    event.params = paramsJson
                    event.listener = listener
                    event.stream = dataStream
                    LogUtil.b("c", "eventQueue put begin, queue size:${poster.eventQueue.size}")
                    // 队列积压过多时关闭并清空已有事件
                    if (poster.eventQueue.size >= 60) {
                        try {
                            LogUtil.e("c", "eventQueue clear")
                            for (item in poster.eventQueue) {
                                item.stream?.close()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            LogUtil.f("c", e)
                        }
                        poster.eventQueue.clear()
                    }
                    poster.eventQueue.put(event)
                    LogUtil.b("c", "eventQueue put end, queue size:${poster.eventQueue.size}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.f("c", e)
            }
        } else {
            LogUtil.c("d", "context or listener is null, EventPost failed")
        }
    }

    /**
     * Sends all messages in this class under one fixed tag.
     */
    private fun log(content: String) {
        DigitalRuntime.log("DigitalUpwardAmuServiceImpl", content)
    }
}
