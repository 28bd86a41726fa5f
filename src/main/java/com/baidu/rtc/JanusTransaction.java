package com.baidu.rtc;

import android.os.Message;

import com.baidu.rtc.base.util.CommonUtils;

import org.json.JSONObject;

/**
 * One signalling request and what to do with its answer, matched by its random transaction id.
 */
public class JanusTransaction {
    public interface SuccessCallback {
        void success(JSONObject response);
    }

    public final String transactionId = CommonUtils.randomAlphanumeric(12);
    /** The request as sent. */
    public JSONObject content;
    /** Local data kept with the request for when its answer comes. */
    public Message message;
    public SuccessCallback successCallback;
}
