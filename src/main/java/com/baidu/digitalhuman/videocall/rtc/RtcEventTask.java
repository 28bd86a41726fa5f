/*
 * Runnable whose tag picks a static method to call with the stored object. Tags 0 through 6 cast
 * the object to DHRTCVideoCallRoomImpl, and any other tag treats it as a Function0. The cast is
 * checked only at run time.
 */
package com.baidu.digitalhuman.videocall.rtc;

import kotlin.jvm.functions.Function0;

/**
 * RTC 事件任务, tag 决定对房间执行的操作.
 */
public final class RtcEventTask implements Runnable {

  public final Object room;
  public final int    tag;

  public RtcEventTask(Object room, int tag) {
    this.tag = tag;
    this.room = room;
  }

  @Override
  public final void run() {
    switch (this.tag) {
      case 0:
        DHRTCVideoCallRoomImpl$rtcEventHandler$1$onFirstVideoFrame$3$1.enableSpeakerphone((DHRTCVideoCallRoomImpl)this.room);
        return;
      case 1:
        DHRTCVideoCallRoomImpl.onHeartbeat((DHRTCVideoCallRoomImpl)this.room);
        return;
      case 2:
        DHRTCVideoCallRoomImpl.onJoinTimeout((DHRTCVideoCallRoomImpl)this.room);
        return;
      case 3:
        DHRTCVideoCallRoomImpl.onRtcReconnectTimeout((DHRTCVideoCallRoomImpl)this.room);
        return;
      case 4:
        DHRTCVideoCallRoomImpl.onRtcLocalPushTimeout((DHRTCVideoCallRoomImpl)this.room);
        return;
      case 5:
        DHRTCVideoCallRoomImpl.onRemoteUserLeaveTimeout((DHRTCVideoCallRoomImpl)this.room);
        return;
      case 6:
        DHRTCVideoCallRoomImpl.onNetErrorTimeout((DHRTCVideoCallRoomImpl)this.room);
        return;
      default:
        // The default branch reuses the room field to hold an action. Creating the task with a
        // room object and an unlisted tag throws ClassCastException.
        DHRTCVideoCallRoomImpl.runFunction((Function0)this.room);
        return;
    }
  }
}
