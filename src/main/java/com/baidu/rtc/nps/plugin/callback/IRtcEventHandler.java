/*
 * Room event callbacks as one abstract class rather than an interface, with no abstract method, so
 * a listener subclasses it and overrides only the events it cares about. The room calls these
 * methods; nothing here keeps state or needs calls in any order.
 */
package com.baidu.rtc.nps.plugin.callback;

import android.os.Bundle;

import com.baidu.rtc.nps.plugin.data.Constants;

import java.nio.ByteBuffer;
import com.baidu.rtc.logreport.HUDStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Events of an RTC room. Every callback does nothing unless overridden.
 */
public abstract class IRtcEventHandler {

    /**
     * Errors and warnings (onWarning) share one shape: a numeric code, a message and a Bundle; the
     * default body ignores all three.
     */
    public void onError(int errorCode, String msg, Bundle bundle) {}

    public void onConnectionStateChanged(int state, int reason) {}

    public void onLoginSuccess(long roomId, long uid, int elapsed) {}

    public void onNetworkChanged(boolean available) {}

    public void onRoomDataMessage(ByteBuffer msg) {}

    public void onUserMessage(long id, String msg) {}

    /**
     * Joins and leaves each pass the user's id and name, so an override can keep a roster keyed by
     * uid.
     */
    public void onRemoteUserJoinRoom(long uid, String name) {}

    public void onRemoteUserLeaveRoom(long uid, String name) {}

    /**
     * Audio and video availability arrive as separate calls per user, each with its own flag.
     */
    public void onRemoteUserAudioAvailable(long uid, String name, boolean available) {}

    public void onRemoteUserVideoAvailable(long uid, String name, boolean available) {}

    public void onRoomDisbanded(long roomId) {}

    public void onFirstVideoFrame(long uid, int width, int height) {}

    public void onRecvSEI(long uid, byte[] sei) {}

    public void onUserKickOff(long uid) {}

    public void onMediaStateChanged(boolean direction, int state) {}

    public void onSendMediaState(int mediaType, int state) {}

    public void onStreamChangedState(long uid, String name, int state, ArrayList<Constants.RtcStream> streams) {}

    public void onWarning(int warningCode, String msg, Bundle bundle) {}

    public void onSwitchRole(int code, String msg) {}

    /** The primary remote user's statistics come alone with primary true, the other users' together. */
    public void onEngineStatisticsInfo(boolean primary, List<HUDStatistics> statistics) {}
}
