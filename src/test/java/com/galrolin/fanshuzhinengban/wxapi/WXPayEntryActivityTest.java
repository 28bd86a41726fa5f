/*
 * Checks WXPayEntryActivity with pay responses packaged the way the pay SDK sends them:
 * payResponse sends a PayResp bundle to the activity through MMessageActV2 and picks up the
 * resulting intent from the shadow application. One test feeds four result codes, one at launch
 * and three through newIntent, and checks each reaches Flutter as onPaymentResult on CHANNELS[0]
 * with its matching message and two log lines under the MainActivity tag. The other checks that an
 * intent without the SDK token finishes the activity with nothing logged.
 */
package com.galrolin.fanshuzhinengban.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import com.galrolin.fanshuzhinengban.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    /** The pay response as the WeChat app sends it back: the SDK's PayResp bundle through MMessageActV2. */
    public static Intent payResponse(int errCode) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.toBundle(bundle);
        // This token extra is what the forged-intent test removes, so it is the only difference
        // between the two cases.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp/?funcid=pay";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // send starts the target activity; Robolectric records the start instead of running it, so
        // the intent is read back here for the test to launch itself.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void payCodesReachFlutterTheCallbackAndTheReceiver() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The first response arrives as the launch intent, the others through onNewIntent, so both
        // entry paths run in one activity.
        ActivityController<WXPayEntryActivity> pay = Robolectric.buildActivity(WXPayEntryActivity.class, payResponse(0)).setup();
        pay.newIntent(payResponse(-2));
        pay.newIntent(payResponse(-4));
        pay.newIntent(payResponse(-1));
        // One idle lets all four deliveries run before sent is counted.
        ShadowLooper.idleMainLooper();

        String[] messages = {"支付成功", "支付取消", "支付拒绝", "支付失败"};
        int[] codes = {0, -2, -4, -1};
        // Exactly four messages, in response order, with nothing else sent on any channel.
        assertEquals(4, messenger.sent.size());
        for (int i = 0; i < 4; i++) {
            BinaryMessenger.Outgoing call = messenger.sent.get(i);
            assertEquals(MainActivity.CHANNELS[0], call.channel);
            assertEquals("onPaymentResult", call.method);
            Map<?, ?> args = (Map<?, ?>) call.arguments;
            // Only code 0 gives success true; codes 0, -2, -4 and -1 pair in order with the four
            // messages.
            assertEquals(codes[i] == 0, args.get("success"));
            assertEquals(codes[i], args.get("errorCode"));
            assertEquals(messages[i], args.get("errorMessage"));
            assertTrue(logged("支付结果回调: errCode=" + codes[i] + ", message=" + messages[i]));
            assertTrue(logged("MainActivity收到微信支付结果: errCode=" + codes[i] + ", message=" + messages[i]));
        }
    }

    @Test
    public void anIntentNotFromWeChatFinishesTheActivity() {
        Intent forged = payResponse(0);
        // Removing only the token leaves a valid PayResp, so the refusal rests on that extra
        // alone.
        forged.removeExtra(ConstantsAPI.Token.WX_TOKEN_KEY);
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, forged).setup().get();
        assertTrue(activity.isFinishing());
        // An empty MainActivity log shows no result was forwarded.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());
    }

    /**
     * Matches whole messages under the MainActivity tag, where both the pay activity's and
     * MainActivity's lines are expected.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals(message));
    }
}
