/*
 * Packs one of two deferred calls on a DigitalHumanPlatformView into a Kotlin Function0. The
 * constructor used fixes the selector: 0 forwards a method call with its Result, and 1 emits a
 * named event with a map. invoke casts the stored fields back and returns whatever the forwarded
 * static method returns.
 */
package com.galrolin.fanshuzhinengban.digitalhuman;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.functions.Function0;

public final class DigitalHumanInvoker implements Function0 {
    /**
     * input and data are typed Object so both constructors can share them; what they hold depends
     * on the selector.
     */
    public final Object data;
    public final Object input;
    public final int selector;
    public final DigitalHumanPlatformView view;

    public DigitalHumanInvoker(MethodCall methodCall, DigitalHumanPlatformView digitalHumanPlatformView, MethodChannel.Result result) {
        this.selector = 0;
        this.input = methodCall;
        this.view = digitalHumanPlatformView;
        this.data = result;
    }

    public DigitalHumanInvoker(DigitalHumanPlatformView digitalHumanPlatformView, String str, Map map) {
        this.selector = 1;
        this.view = digitalHumanPlatformView;
        this.input = str;
        this.data = map;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return DigitalHumanPlatformView.onMethodCallForward((MethodCall) this.input, this.view, (MethodChannel.Result) this.data);
            // Reached only by the String-and-Map constructor, because the other constructor always
            // sets selector 0.
            default:
                return DigitalHumanPlatformView.emitOnMainForward(this.view, (String) this.input, (Map) this.data);
        }
    }
}
