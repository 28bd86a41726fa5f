/*
 * Serves several Flutter method channels with one handler type. Each instance keeps the activity
 * and a selector fixed at construction. Every call that arrives, together with its Result, is
 * passed to one of eight static MainActivity methods, with the stored activity as first argument.
 * Which handler answers depends only on the selector, not on the method name inside the call.
 */
package com.galrolin.fanshuzhinengban;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

// Routes method calls of several channels to the matching MainActivity handler.
public final class MethodCallRouter implements MethodChannel.MethodCallHandler {
    /**
     * Values 0 to 6 pick specific handlers; every other value falls to the default branch.
     */
    public final int selector;
    public final MainActivity activity;

    public MethodCallRouter(MainActivity mainActivity, int i) {
        this.selector = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.selector) {
            case 0:
                MainActivity.onFirstChannelCall(this.activity, methodCall, result);
                break;
            case 1:
                MainActivity.onSecondChannelCall(this.activity, methodCall, result);
                break;
            case 2:
                MainActivity.onThirdChannelCall(this.activity, methodCall, result);
                break;
            case 3:
                MainActivity.onFourthChannelCall(this.activity, methodCall, result);
                break;
            case 4:
                MainActivity.onFifthChannelCall(this.activity, methodCall, result);
                break;
            case 5:
                MainActivity.onSixthChannelCall(this.activity, methodCall, result);
                break;
            case 6:
                MainActivity.onSeventhChannelCall(this.activity, methodCall, result);
                break;
            // Selector 7 lands here, and so does any unexpected value such as -1 or 8, so a wrong
            // selector reaches the eighth handler instead of failing.
            default:
                MainActivity.onEighthChannelCall(this.activity, methodCall, result);
                break;
        }
    }
}
