/*
 * Parses one SEI JSON payload into the digital human's status, listening reason, caption details,
 * business extension and three timing values. loadFromJSON overwrites fields in place on an
 * existing instance.
 */
package com.baidu.digitalhuman.interfaces.model

import org.json.JSONObject

class SeiData {
    var captionInfo: CaptionInfo? = null
    var digitalStatus = SeiDigitalStatus.DEFAULT
    var seiRoomChangeListeningReason: SeiRoomChangeListeningReason? = null
    // The raw s_dh_rs code, kept here because SERVER_OTHER stands for every code but 1 and 2.
    var seiRoomChangeListeningReasonValue: Int? = null
    var bizExt: String? = null

    var tZbSource: Long = 0L
    var tZbTTS: Long = 0L
    var tZbSend: Long = 0L

    fun loadFromJSON(jsonObject: JSONObject) {
        val ds = jsonObject.optInt("s_dh")
        // s_dh 1 maps to LISTENING and 3 to REPLYING. Any other value, including 2 or a missing
        // key (optInt gives 0), falls back to DEFAULT.
        digitalStatus = when (ds) {
            1 -> SeiDigitalStatus.LISTENING
            3 -> SeiDigitalStatus.REPLYING
            else -> SeiDigitalStatus.DEFAULT
        }
        // Both reason fields are written only for LISTENING, so under other statuses they keep
        // whatever an earlier load set.
        if (digitalStatus == SeiDigitalStatus.LISTENING) {
            val rcReason = jsonObject.optInt("s_dh_rs")
            seiRoomChangeListeningReasonValue = rcReason
            // A missing s_dh_rs reads as 0 and, like every code other than 1 and 2, becomes
            // SERVER_OTHER.
            seiRoomChangeListeningReason = when (rcReason) {
                1 -> SeiRoomChangeListeningReason.INTERRUPT
                2 -> SeiRoomChangeListeningReason.SERVER_TIMEOUT
                else -> SeiRoomChangeListeningReason.SERVER_OTHER
            }
        }
        // Each load replaces captionInfo with a new CaptionInfo.
        captionInfo = CaptionInfo().apply {
            caption = jsonObject.optString("caption")
        }
        captionInfo?.captionId = jsonObject.optString("caption_id")
        // Absent numeric ids become -1; replyTime also gets -1 here, not its field default of 0.
        captionInfo?.questionId = jsonObject.optLong("q_id", CaptionInfo.QUESTION_ID_DEFAULT)
        captionInfo?.trunkId = jsonObject.optLong("t_id", CaptionInfo.QUESTION_ID_DEFAULT)
        captionInfo?.answerId = jsonObject.optLong("a_id", CaptionInfo.QUESTION_ID_DEFAULT)
        captionInfo?.captionIndex = jsonObject.optLong("c_idx", CaptionInfo.QUESTION_ID_DEFAULT)
        captionInfo?.replyTime = jsonObject.optLong("reply_time", CaptionInfo.QUESTION_ID_DEFAULT)
        bizExt =  jsonObject.optString("biz_ext")

        tZbSource = jsonObject.optLong("t_zb_source")
        tZbTTS = jsonObject.optLong("t_zb_tts")
        tZbSend = jsonObject.optLong("t_zb_send")
    }


    class CaptionInfo {
        var caption: String? = null
        var captionId: String? = null
        var questionId: Long = QUESTION_ID_DEFAULT
        var captionIndex: Long? = null
        var trunkId: Long? = null
        var answerId: Long = QUESTION_ID_DEFAULT
        var replyTime: Long = 0
       companion object {
            const val QUESTION_ID_DEFAULT: Long = -1
        }
    }
}
