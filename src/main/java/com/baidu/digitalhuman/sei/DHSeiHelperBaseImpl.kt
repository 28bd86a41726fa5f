/*
 * Follows the digital human's reply lifecycle from SEI payloads and lets the caller interrupt a
 * reply. onSeiReceived decodes each payload into a SeiMsg on the calling thread, then applies it
 * on the main thread. A REPLYING frame starts or replaces the current answer and reports elapsed
 * reply time, while a LISTENING frame ends it. The end of a reply is reported as onInterrupt when
 * isSendInterrupt is set and as onReplyFinish otherwise. interrupt sends its request through
 * DHHttpRequest only while an answer is active and no interrupt is pending.
 */
package com.baidu.digitalhuman.sei

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.model.SeiDigitalStatus
import com.baidu.digitalhuman.interfaces.model.SeiMsg
import com.baidu.digitalhuman.interfaces.net.DHNetResult
import com.baidu.digitalhuman.interfaces.videocall.IDHInterruptCallBack
import com.baidu.digitalhuman.net.DHHttpRequest
import com.baidu.digitalhuman.net.NetError
import com.baidu.digitalhuman.net.OnDataLoaded
import org.json.JSONException
import org.json.JSONObject

class DHSeiHelperBaseImpl : IDHSeiHelper {

    /**
     * Bound to the main looper. runOnMainThread posts through it when called from another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last decoded payload; an identical consecutive payload is dropped. It is updated
     * before parsing, so a repeated malformed payload is also dropped after the first attempt.
     */
    private var lastSeiContent: String? = null

    /**
     * Set when an interrupt is sent. Cleared by SEI handling or a failed interrupt request, and it decides between
     * onInterrupt and onReplyFinish.
     */
    var isSendInterrupt = false

    /**
     * Both ids are -1 while no reply is active. They are taken from the first REPLYING caption of
     * a new answer and reset to -1 when that reply ends.
     */
    var currentReplyQuestionId: Long = -1
    var currentReplyAnswerId: Long = -1

    /**
     * replyTime at which onReplyTime last fired; reset to 0 for each new reply.
     */
    var lastReplyTime: Long = 0

    companion object {
        private const val TAG = "DHSeiHelperBaseImpl"
    }

    /**
     * Returns true only while an answer id is held and no interrupt is pending.
     */
    override fun isDigitalHumanSpeaking(): Boolean {
        DigitalRuntime.log(TAG, "isDigitalHumanSpeaking ${currentReplyAnswerId}, ${isSendInterrupt}")
        if (currentReplyAnswerId == -1.toLong()) {
            return false
        }
        if (isSendInterrupt) {
            DigitalRuntime.log(TAG, "已经发送过中断请求，请稍后再试")
            return false
        }
        return true
    }

    override fun interrupt(
        ak: String,
        roomName: String,
        businessToken: String,
        callBack: IDHInterruptCallBack?,
    ) {
        DigitalRuntime.log(TAG, "interrupt $roomName, $currentReplyAnswerId")
        if (!isDigitalHumanSpeaking()) {
            callBack?.onError(IDHInterruptCallBack.ILLEGAL_ERROR_CODE, IDHInterruptCallBack.ILLEGAL_ERROR_MSG)
            return
        }

        // Set before the request goes out, so a second interrupt call is rejected until SEI
        // handling or a failure clears the flag. The answer id is captured for the comparison in
        // onError.
        isSendInterrupt = true
        val interruptAnswerId = currentReplyAnswerId
        DHHttpRequest.requestInterrupt(ak, roomName, businessToken, currentReplyQuestionId, currentReplyAnswerId, object : OnDataLoaded<DHNetResult> {

            // Success only logs. The flag stays set until the reply ends, so that end is reported
            // as onInterrupt.
            override fun onDataLoaded(data: DHNetResult) {
                DigitalRuntime.log(TAG, "interrupt: ${currentReplyAnswerId}, onDataLoaded: ${data.errno}, ${data.errorMsg}")
            }

            override fun onError(error: NetError) {
                DigitalRuntime.log(TAG, "interrupt: ${currentReplyAnswerId}, onError: ${error.errno}, ${error.errorMsg}")
                // The flag is cleared only if the same answer is still current. The caller's
                // onError runs on whatever thread delivered the error, without waiting for this
                // post.
                runOnMainThread {
                    if (currentReplyAnswerId == interruptAnswerId) {
                        isSendInterrupt = false
                    }
                }
                callBack?.onError(error.errno, error.errorMsg)
            }
        })
    }

    override fun onSeiReceived(
        agentId: String,
        seiData: ByteArray?,
        intervalReplyTime: Int,
        seiEventHandler: IDHSeiHelper.SeiEventHandler?,
    ) {
        // Captured before parsing and passed to onReplyStart as the moment the frame arrived.
        val currentVSeiHandleTime = System.currentTimeMillis()
        if (seiData == null) {
            DigitalRuntime.log(TAG, "onSeiReceived seiData 内容为空")
            return
        }
        // Returns early for an empty payload, a repeated payload or JSON that fails to parse.
        val seiContent = createSeiContent(seiData) ?: return

        // ui线程再次处理
        runOnMainThread {
            val subData = seiContent.subData ?: return@runOnMainThread
            if (subData.digitalStatus == SeiDigitalStatus.REPLYING) {
                val captionInfo = subData.captionInfo
                if (captionInfo == null || captionInfo.answerId < 0) {
                    return@runOnMainThread
                }

                // 如果收到新的answerId，则代表上一轮回复已终止
                if (currentReplyAnswerId > 0 && captionInfo.answerId != currentReplyAnswerId) {
                    DigitalRuntime.log(TAG, "onSeiReceived 结束旧回复 ${currentReplyAnswerId}")
                    if (isSendInterrupt) {
                        seiEventHandler?.onInterrupt(currentReplyAnswerId.toString(), agentId)
                    } else {
                        seiEventHandler?.onReplyFinish(currentReplyAnswerId.toString(), agentId)
                    }
                    currentReplyAnswerId = -1
                    currentReplyQuestionId = -1
                    isSendInterrupt = false
                    lastReplyTime = 0
                }

                // 如果currentReplyAnswerId<=0，则代表是新一轮回复，哪怕之前回复是同样的内容
                if (currentReplyAnswerId <= 0) {
                    currentReplyAnswerId = captionInfo.answerId.toLong()
                    currentReplyQuestionId = captionInfo.questionId.toLong()
                    DigitalRuntime.log(TAG, "onSeiReceived 开始新回复 ${currentReplyAnswerId}")
                    seiEventHandler?.onReplyStart(captionInfo.answerId.toString(), currentVSeiHandleTime, subData, agentId)
                }

                // 按预定时间间隔回调当前回复耗时
                if (intervalReplyTime > 0 && captionInfo.replyTime - lastReplyTime >= intervalReplyTime) {
                    lastReplyTime = captionInfo.replyTime
                    seiEventHandler?.onReplyTime(captionInfo.answerId.toString(), captionInfo.replyTime, agentId)
                }
            } else if (subData.digitalStatus == SeiDigitalStatus.LISTENING) {
                DigitalRuntime.log(TAG, "onSeiReceived 回复结束 ${currentReplyAnswerId}, ${seiContent.subData?.captionInfo?.answerId}, isSendInterrupt ${isSendInterrupt}")
                // Falls back to the current id when the caption has none. If neither id is
                // positive, no callback fires, but the state is still reset.
                var answerId: Long = seiContent.subData?.captionInfo?.answerId ?: -1
                if (answerId < 0 && currentReplyAnswerId > 0) {
                    answerId = currentReplyAnswerId
                }
                if (answerId > 0) {
                    if (isSendInterrupt) {
                        seiEventHandler?.onInterrupt(answerId.toString(), agentId)
                    } else {
                        seiEventHandler?.onReplyFinish(answerId.toString(), agentId)
                    }
                }
                isSendInterrupt = false

                currentReplyAnswerId = -1
                currentReplyQuestionId = -1
                lastReplyTime = 0

            }
        }
    }

    private fun createSeiContent(seiData: ByteArray?): SeiMsg? {
        if (seiData == null || seiData.isEmpty()) {
            return null
        }
        val content = String(seiData, Charsets.UTF_8)
        if (TextUtils.isEmpty(content) || TextUtils.equals(content, lastSeiContent)) {
            return null
        }
        lastSeiContent = content
        DigitalRuntime.log(TAG, "getNewSeiContent 处理新的 SEI 数据， content: ${content}")
        try {
            val seiContent = SeiMsg()
            seiContent.loadFromJSON(JSONObject(content))
            return seiContent
        } catch (e: JSONException) {
            DigitalRuntime.log(TAG, "getNewSeiContent getNewSeiContent 解析异常， content: ${content}")
        }

        return null
    }

    /**
     * Runs inline when already on the main thread, so state updates happen before onSeiReceived
     * returns. Otherwise the update is posted and runs later.
     */
    private fun runOnMainThread(run: Function0<Unit>) {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            run.invoke()
        } else {
            mainHandler.post { run.invoke() }
        }
    }

}
