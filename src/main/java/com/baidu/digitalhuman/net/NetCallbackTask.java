/*
 * Runnable that carries a callback, a response and a params map to a static dispatcher when run.
 * The constructor fixes all four fields. Mode 0 calls dispatchEmptyResponse, and every other mode
 * calls dispatchFailure, each with the same three stored values.
 */
package com.baidu.digitalhuman.net;

import com.baidu.digitalhuman.interfaces.net.DHNetCallback;
import com.baidu.digitalhuman.interfaces.net.DHNetResponse;

import java.util.Map;

/**
 * 回调分发任务, mode 决定调用哪一个分发方法.
 */
public final class NetCallbackTask implements Runnable {

  public final DHNetCallback callback;
  public final DHNetResponse response;
  public final Map        params;
  public final int        mode;

  public NetCallbackTask(DHNetCallback callback,
                  DHNetResponse response,
                  Map params,
                  int mode) {
    this.mode = mode;
    this.callback = callback;
    this.response = response;
    this.params = params;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        DHHttpNetworkImpl$post$1.dispatchEmptyResponse(this.callback, this.response, this.params);
        return;
      default:
        DHHttpNetworkImpl$post$1.dispatchFailure(this.callback, this.response, this.params);
        return;
    }
  }
}
