/*
 * Checks the recharge main page and its choices against StubServer through RechargeTestBase. It
 * covers the account, sum and product shown on opening, the chooser rows and the youbi balance,
 * and how coupon and channel choice change the sum. It also covers an empty pay config reaching
 * the listener, channels whose amount rules reject the sum, the card page's dialer and recreation,
 * and excess support letting cards round up. Most tests use the default payConfig, where chooser
 * positions 0, 1 and 2 are youbi, WeChat and the grouped cards.
 */
package cn.m4399.recharge;

import static cn.m4399.operate.LoginSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppEnvironment;
import cn.m4399.stub.server.PayApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issues 11, 16 and 27: recharge() opens the pay pages with the stand-in's channels; channel and
 * coupon choice, a channel that cannot take the amount, the card page, config error, excess support.
 */
public class RechargeTest extends RechargeTestBase {

    @Test
    public void rechargeOpensTheMainPageWithTheChannelsAndTheSum() throws Exception {
        init(payConfig());
        recharge(20, "mark-1");

        // The page opened, so the listener has not been called.
        assertNull(finished);
        assertEquals("player1", text("rec_account"));
        assertEquals("20", text("sum"));
        // 20 yuan at rate 10 gives 200 of the configured currency as the product.
        assertEquals("200元宝", text("product_name"));
        // No coupons were given, so the coupon row is hidden.
        assertEquals(View.GONE, view("coupon_view").getVisibility());

        view("choose_channel_view").performClick();
        CommonActivity chooser = Robolectric.buildActivity(CommonActivity.class,
                shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        ListView list = chooser.findViewById(id("channel_lv"));
        // Four channels make three rows, because the two cards sharing icon 3 form one row.
        assertEquals(3, list.getAdapter().getCount());
        View weChat = list.getAdapter().getView(1, null, list);
        assertEquals("微信支付", text(weChat, "item_text"));
        assertEquals(0xFF333333, ((TextView) weChat.findViewById(id("item_text"))).getCurrentTextColor());
        assertEquals("移动充值卡", text(list.getAdapter().getView(2, null, list), "item_text"));
        // The youbi balance arrives from the server after the list appears, so the test polls; the
        // 120.00 set in startServer shows as 120.
        waitFor(() -> text(list.getAdapter().getView(0, null, list), "item_remaind_money").equals("（余额：120游币）"));
        // Runs pending main-thread work before reading the laid-out first child, which must show
        // the same balance.
        idle();
        assertEquals("（余额：120游币）", text(list.getChildAt(0), "item_remaind_money"));
    }

    @Test
    public void deviceInfoIsNullUntilSet() {
        // Setting the phone must not fill in device info that was set to null.
        AppEnvironment.getInstance().setDeviceInfo(null);
        AppEnvironment.getInstance().setPhone("13800000000");
        assertNull(AppEnvironment.getInstance().getDeviceInfo());
    }

    @Test
    public void channelAndCouponSetTheSum() throws Exception {
        server.coupons.give(player.uid, "game-1", "c-5", 5, 10);
        server.coupons.give(player.uid, "game-1", "c-3", 3, 10);
        init(payConfig());
        // Excess support is on before recharge so the card case at the end can take 20.
        OperateCenter.getInstance().setSupportExcess(true);
        recharge(20, "mark-2");

        // The largest coupon is chosen: 20 - 5, the full sum struck through.
        assertEquals("15", text("sum"));
        // When a coupon lowers the sum, the original amount is also shown.
        assertEquals("原价20元", text("origin_money"));
        assertEquals("已选优惠券：抵扣5元", text("tv_coupon_url"));

        // Position 1 is c-3, so the sum becomes 20 - 3 = 17.
        chooseCoupon(1);
        assertEquals("17", text("sum"));
        assertEquals("已选优惠券：抵扣3元", text("tv_coupon_url"));

        // chooseChannel returns "chosen" when the chooser finished, meaning the channel was
        // accepted.
        assertEquals("chosen", chooseChannel(0));
        assertEquals("游币", text("main_channel"));
        assertEquals("17", text("sum"));

        // A card cannot take 20 as it is; with excess the coupon becomes a bonus instead.
        assertEquals("chosen", chooseChannel(2));
        // The sum goes back to 20 and the original price hides; the bonus 30 is coupon c-3's 3
        // yuan times rate 10.
        assertEquals("20", text("sum"));
        assertEquals(View.GONE, view("origin_money").getVisibility());
        assertEquals("200元宝+30元宝", text("product_name"));
        // The pay button changes to the next-step label, since cards open a form first.
        assertEquals("下一步", text("goto_pay"));
    }

    @Test
    public void aConfigErrorReachesTheListener() throws Exception {
        // With an empty pay config, recharge opens no page and the listener gets isSuc false, code
        // 3008 and the message.
        init(new JSONObject());
        recharge(20, "mark-3");

        assertEquals(false, finished[0]);
        assertEquals(3008, finished[1]);
        assertEquals("获取充值配置失败，请稍后重试", finished[2]);
    }

    @Test
    public void aChannelThatCannotTakeTheAmountShowsItsCardPageOrWhy() throws Exception {
        // Only two channels: youbi for 5 to 5000 and a card for 10, 30 or 50, so 3 fits neither as
        // it is.
        init(PayApi.payConfig("元宝", 10, new JSONObject()
                .put("67", PayApi.channel("游币", 1, "5-5000"))
                .put("72", PayApi.channel("骏网一卡通", 2, "10,30,50"))));
        OperateCenter.getInstance().setSupportExcess(true);
        recharge(3, "mark-5");

        // With excess on, the card takes 3 by rising to its smallest value, 10, and its form
        // opens.
        chooseChannel(1);
        view("goto_pay").performClick();
        idle();
        assertEquals("10", text("sum"));
        assertEquals(View.VISIBLE, view("serial").getVisibility());

        // Back to the main page to try youbi; its range starts at 5, and paying 3 ends on the
        // result page and in the listener with code 6002.
        page.onBackPressed();
        idle();
        chooseChannel(0);
        view("goto_pay").performClick();
        idle();
        assertEquals("不支持该金额", text("pay_result"));
        assertEquals(false, finished[0]);
        assertEquals(6002, finished[1]);
        assertEquals("不支持该金额", finished[2]);
    }

    @Test
    public void theCardPageHotlineOpensTheDialerAndThePageIsMadeAgainOrClosesWithoutTheSdk() throws Exception {
        init(payConfig());
        recharge(30, "mark-6");
        chooseChannel(2);
        view("goto_pay").performClick();
        idle();

        // Clears earlier started activities so the next one read is the dialer.
        shadowOf(page).clearNextStartedActivities();
        view("sdk_telephone").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI uses the number shown in the hotline view.
        assertEquals("tel:" + text("sdk_telephone"), dial.getDataString());

        // Made again (e.g. on a theme change), twice; then once more after the SDK's settings are
        // gone, as after the game's process ended.
        page.recreate();
        idle();
        page.recreate();
        idle();
        // No toast after two recreations while the settings provider is still set.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Clearing the provider leaves the next recreation without SDK settings, which must show
        // the expired toast.
        RechargeSettings.getInstance().setProvider(null);
        page.recreate();
        idle();
        assertEquals("页面已过期", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void excessSupportLetsCardsTakeAnAmountTheyDoNotHave() throws Exception {
        init(payConfig());
        recharge(20, "mark-4");
        // Without excess, 20 is not a card value, so the chooser stays open and the row label
        // gives the reason.
        assertEquals("不支持该金额", chooseChannel(2));

        OperateCenter.getInstance().setSupportExcess(true);
        // After switching excess on, the same row is accepted.
        assertEquals("chosen", chooseChannel(2));
        assertEquals("移动充值卡", text("main_channel"));
    }
}
