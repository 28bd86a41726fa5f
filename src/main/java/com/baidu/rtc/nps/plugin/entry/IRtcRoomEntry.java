/*
 * Declares one RTC room. IRtcPluginManager.createRtcRoom returns a new BaiduRtcRoomClient as this
 * type on each call. Video goes to IRtcVideoViewEntry views, and remote displays are keyed by long
 * uids, the same type login takes for the local user.
 */
package com.baidu.rtc.nps.plugin.entry;

import android.content.Context;

import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.data.Constants;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;

/**
 * One RTC room: login, local capture and preview, remote displays, speaker and mic.
 */
public interface IRtcRoomEntry {

    void setVerbose(boolean verbose);

    void initWithAppId(Context context, String appId, String token);

    void setBaiduRtcEventHandler(IRtcEventHandler handler);

    /**
     * RtcParameterSettings.getDefaultSettings gives a fresh object with every field at its
     * default, as a starting point.
     */
    void setParamsSettings(RtcParameterSettings settings);

    void registerAudioFrameObserver(Constants.IAudioFrameObserve observer);

    void loginRtcRoomWithRoomName(String roomName, long uid, String displayName, Constants.LoginOptions options);

    boolean logout();

    void destroy();

    IRtcVideoViewEntry videoView();

    void setLocalDisplay(IRtcVideoViewEntry view);

    void setRemoteDisplay(IRtcVideoViewEntry view, long uid);

    void removeRemoteDisplay(long uid);

    void startPreview();

    void stopPreview();

    void switchCamera();

    void muteMicphone(boolean mute);

    void enableMicCapture(boolean enable);

    void muteSpeaker(boolean mute);

    void setEnableSpeakerphone(boolean enable);
}
