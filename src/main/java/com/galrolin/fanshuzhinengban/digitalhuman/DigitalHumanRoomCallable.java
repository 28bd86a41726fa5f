/*
 * Carries a room, a view, a room id and one argument into a Kotlin Function0 so the work can run
 * later. Selectors 0 and 1 forward the join-room and first-frame event methods with a String
 * argument. Any other selector hands a nested Function0 to DigitalHumanPlatformView.runForRoom.
 * The meaning and type of arg depend entirely on the selector.
 */
package com.galrolin.fanshuzhinengban.digitalhuman;

import com.baidu.digitalhuman.interfaces.videocall.IDigitalHumanRoom;

import kotlin.jvm.functions.Function0;

public final class DigitalHumanRoomCallable implements Function0 {
    public final Object arg;
    public final IDigitalHumanRoom room;
    public final long roomId;
    public final int selector;
    public final DigitalHumanPlatformView view;

    /**
     * Always selector 0, so arg must be the String the join-room forward expects; note that the
     * room comes before the view here.
     */
    public DigitalHumanRoomCallable(IDigitalHumanRoom iDigitalHumanRoom, DigitalHumanPlatformView digitalHumanPlatformView, long j, String str) {
        this.selector = 0;
        this.room = iDigitalHumanRoom;
        this.view = digitalHumanPlatformView;
        this.roomId = j;
        this.arg = str;
    }

    /**
     * The caller picks the selector, so arg must match it: a String for 1, and a Function0 for 2
     * or any other value besides 0.
     */
    public DigitalHumanRoomCallable(DigitalHumanPlatformView digitalHumanPlatformView, IDigitalHumanRoom iDigitalHumanRoom, long j, Object obj, int i) {
        this.selector = i;
        this.view = digitalHumanPlatformView;
        this.room = iDigitalHumanRoom;
        this.roomId = j;
        this.arg = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return DigitalHumanPlatformView$createEventHandler$1.onJoinRoomForward(this.room, this.view, this.roomId, (String) this.arg);
            case 1:
                return DigitalHumanPlatformView$createEventHandler$1.onFirstFrameForward(this.room, this.view, this.roomId, (String) this.arg);
            // The cast happens only at invoke time, so a non-Function0 arg fails here rather than
            // at construction.
            default:
                return DigitalHumanPlatformView.runForRoom(this.view, this.room, this.roomId, (Function0) this.arg);
        }
    }
}
