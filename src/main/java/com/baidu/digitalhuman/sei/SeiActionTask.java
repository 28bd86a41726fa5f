/*
 * Runnable holding an action and a mode. Mode 0 passes the action to
 * DHSeiHelperBaseImpl.runFunction, and any other mode passes it to
 * DigitalHumanRoomImpl.invokeFunction.
 */
package com.baidu.digitalhuman.sei;

import com.baidu.digitalhuman.videocall.DigitalHumanRoomImpl;

import kotlin.jvm.functions.Function0;

/**
 * 执行 action 的任务, mode 决定由哪个类来执行.
 */
public final class SeiActionTask implements Runnable {

  public final Function0 action;
  public final int       mode;

  public SeiActionTask(int mode, Function0 action) {
    this.mode = mode;
    this.action = action;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        DHSeiHelperBaseImpl.runFunction(this.action);
        return;
      default:
        DigitalHumanRoomImpl.invokeFunction(this.action);
        return;
    }
  }
}
