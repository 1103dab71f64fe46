/*
 * Drives the pay flow end to end under Robolectric against StubServer. Each test opens the
 * recharge page through RechargeTestBase, picks a channel and taps pay. It then steers the order
 * from the server side by marking it paid or leaving it unpaid, or acts as the pay page through
 * its JavaScript bridge. Finally it checks the listener's {isSuc, code, msg} in finished and the
 * result page's texts. payAndOpenPage finds the new order by the order count taken just before the
 * tap, so no other order may be made in between. Further tests cover WeChat without the app, the
 * card form, SMS pay, coupon thresholds and the order history, including two open pages sharing
 * one history load.
 */
package cn.m4399.recharge;

import static cn.m4399.operate.LoginSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.AliEnvelopeDialog;
import cn.m4399.recharge.control.payimpl.webpay.GlassPayWebDialog;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.stub.server.PayApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.List;

/**
 * Issues 12, 16 and 27: paying through a channel on the stand-in's billing, the result page and the
 * listener, the card page, SMS pay, the coupons an order is offered and the order history.
 */
public class PayFlowTest extends RechargeTestBase {

    /** Taps pay and waits for the order's pay page; returns the bridge the dialog hands the page. */
    private GlassPayWebDialog.PageBridge payAndOpenPage() throws Exception {
        // The count before the tap is the index the new order will take in the server's list; with
        // 2 earlier orders, for example, the new one is orders().get(2).
        int orders = server.pay.orders().size();
        view("goto_pay").performClick();
        // The pay page is a dialog fragment shown asynchronously, so the test polls for its tag
        // instead of reading it right after the click.
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("GlassPayWebDialog") != null);
        PayApi.Order order = server.pay.orders().get(orders);
        WebView web = (WebView) page.getSupportFragmentManager().findFragmentByTag("GlassPayWebDialog").getView();
        // Checks that the dialog's WebView was pointed at the server's pay page for exactly this
        // order id, so a page opened for an older order fails here.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/pay/page?order=" + order.id));
        // Page JavaScript reaches the SDK through the interface registered as m4399Pay; the tests
        // call its methods directly to play the page.
        return (GlassPayWebDialog.PageBridge) shadowOf(web).getJavascriptInterface("m4399Pay");
    }

    /**
     * Throws if the server recorded no order, since get(-1) is out of range.
     */
    private PayApi.Order lastOrder() {
        List<PayApi.Order> orders = server.pay.orders();
        return orders.get(orders.size() - 1);
    }

    /**
     * Picks position 0, which in payConfig's chooser order is the youbi channel 67.
     */
    private void startWithYoubi(String mark) throws Exception {
        init(payConfig());
        recharge(20, mark);
        chooseChannel(0);
    }

    @Test
    public void anUnpaidOrderEndsInFailure() throws Exception {
        startWithYoubi("mark-11");
        GlassPayWebDialog.PageBridge bridge = payAndOpenPage();
        // The order carries the requested amount and channel 67's id as pay_id.
        assertEquals("20", lastOrder().params.get("money"));
        assertEquals("67", lastOrder().params.get("pay_id"));

        // The page reports the status URL of an order nobody marked paid, so the flow must end in
        // failure.
        bridge.onUrl(server.pay.statusUrl(lastOrder().id));
        waitFor(() -> finished != null);

        // An unpaid order yields isSuc false and code 6002, and the result page shows the order
        // id.
        assertEquals(false, finished[0]);
        assertEquals(6002, finished[1]);
        assertEquals("支付失败", text("pay_result"));
        assertEquals("支付未完成，可返回重新支付", text("pay_result_short"));
        assertEquals(lastOrder().id, text("pay_eorder"));
    }

    @Test
    public void anOrderMarkedPaidEndsInSuccessAndTheEnvelopeOffer() throws Exception {
        // The envelope word the server hands out after payment; the test expects it on the
        // clipboard at the end.
        server.pay.envelopeWord = "红包口令";
        // Makes an Alipay launcher activity resolvable in the shadow package manager before the
        // flow starts, so the envelope check below runs with that app present.
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(alipay);
        packages.addIntentFilterForActivity(alipay, launcher);
        startWithYoubi("mark-12");
        GlassPayWebDialog.PageBridge bridge = payAndOpenPage();
        // Marking the order paid on the server before the bridge reports the URL makes the status
        // lookup find it paid.
        server.pay.markPaid(lastOrder().id);

        bridge.onUrl(server.pay.statusUrl(lastOrder().id));
        waitFor(() -> finished != null);

        assertEquals(true, finished[0]);
        assertEquals(9000, finished[1]);
        assertEquals("充值成功", text("pay_result"));
        // Advances the main looper clock by one second so delayed work posted after the success
        // page runs; plain idle() would leave it queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AliEnvelopeDialog);
        // The server's envelope word becomes the first item of the primary clip.
        assertEquals("红包口令", ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void leavingThePageIsProcessing() throws Exception {
        startWithYoubi("mark-13");
        // onLeave plays the user leaving the pay page without any status URL; the order stays open
        // and the listener gets isSuc false with code 9002.
        payAndOpenPage().onLeave();
        waitFor(() -> finished != null);

        assertEquals(false, finished[0]);
        assertEquals(9002, finished[1]);
        assertEquals("订单处理中，请稍后查看到账情况", text("pay_result_short"));
    }

    @Test
    public void weChatPayNeedsWeChat() throws Exception {
        init(payConfig());
        recharge(20, "mark-14");
        // Position 1 is WeChat; no WeChat app is registered, so paying only shows a toast.
        chooseChannel(1);
        view("goto_pay").performClick();
        idle();

        assertEquals("请先安装最新版微信", ShadowToast.getTextOfLatestToast());
        // No order reached the server, so the toast comes before any order request.
        assertEquals(0, server.pay.orders().size());
    }

    @Test
    public void aCardIsPaidWithItsSerialAndPassword() throws Exception {
        init(payConfig());
        recharge(30, "mark-15");
        // Position 2 is the row grouping the two cards; paying first opens the card form rather
        // than an order.
        chooseChannel(2);
        view("goto_pay").performClick();
        idle();

        assertEquals("30", text("sum"));
        // Before a card type is picked and the fields are filled, the pay button is disabled.
        assertEquals(false, view("goto_pay").isEnabled());
        ((GridView) view("card_type_gridview")).getChildAt(1).performClick();
        // Child 1 of the type grid is the second card under the shared icon, channel 74, whose id
        // the order carries below.
        idle();
        ((EditText) view("serial")).setText("1234567890");
        ((EditText) view("passwd")).setText("secret");
        // The card form's pay button goes through the same pay page dialog, so payAndOpenPage
        // applies here too.
        GlassPayWebDialog.PageBridge bridge = payAndOpenPage();

        PayApi.Order order = lastOrder();
        assertEquals("74", order.params.get("pay_id"));
        assertEquals("1234567890", order.params.get("card_serial"));
        assertEquals("secret", order.params.get("card_passwd"));
        // card_amount is the card value, equal here to the 30 asked for.
        assertEquals("30", order.params.get("card_amount"));
        server.pay.markPaid(order.id);
        bridge.onUrl(server.pay.statusUrl(order.id));
        waitFor(() -> finished != null);
        assertEquals(9000, finished[1]);
    }

    @Test
    public void anSmsChannelSendsTheMessageOfItsOrder() throws Exception {
        // SEND_SMS is granted up front, since the test expects the message to be sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Adds SMS channel 86, type 4 and range 1-5000, and names it primary_sms; it appears as
        // position 3 after payConfig's three rows.
        JSONObject config = payConfig().put("primary_sms", 86);
        config.getJSONObject("pay_channels").put("86", PayApi.channel("短信支付", 4, "1-5000"));
        init(config);
        recharge(20, "mark-17");
        chooseChannel(3);
        view("goto_pay").performClick();
        // The SMS flow opens no pay page, so the test waits directly for the listener.
        waitFor(() -> finished != null);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("86", lastOrder().params.get("pay_id"));
        assertEquals(server.pay.smsNumber, sms.getDestinationAddress());
        // The text is "PAY", the order id and the amount, sent to the number the server publishes.
        assertEquals("PAY " + lastOrder().id + " 20", sms.getText());
        // Sending alone does not pay the order, so the result is failure with code 6002.
        assertEquals(false, finished[0]);
        assertEquals(6002, finished[1]);
        assertEquals("支付失败", text("pay_result"));
    }

    @Test
    public void onlyCouponsTheOrderReachesAndNoneUsedUpAreOffered() throws Exception {
        // c-25 needs an order of 200, which 60 does not reach; c-5 needs 50, so only it applies:
        // 60 - 5 = 55.
        server.coupons.give(player.uid, "game-1", "c-25", 25, 200);
        server.coupons.give(player.uid, "game-1", "c-5", 5, 50);
        init(payConfig());
        recharge(60, "mark-18");
        chooseChannel(0);
        assertEquals("55", text("sum"));
        GlassPayWebDialog.PageBridge bridge = payAndOpenPage();
        // The order names the coupon it used.
        assertEquals("c-5", lastOrder().params.get("coupon"));
        server.pay.markPaid(lastOrder().id);
        bridge.onUrl(server.pay.statusUrl(lastOrder().id));
        waitFor(() -> finished != null);

        // Cleared so the next recharge waits for a new page instead of returning on the old
        // result.
        finished = null;
        recharge(60, "mark-19");
        // Once c-5 is spent, no coupon that 60 reaches is left, so the coupon row is hidden.
        assertEquals(ViewGroup.GONE, view("coupon_view").getVisibility());
    }

    @Test
    public void theHistoryListsTheOrders() throws Exception {
        startWithYoubi("mark-16");
        payAndOpenPage().onLeave();
        waitFor(() -> finished != null);

        // go_help and then the nav bar's right child lead to the order list, whose adapter is set
        // once the history has loaded.
        view("go_help").performClick();
        idle();
        tapNav(view("nav"), true);
        waitFor(() -> view("lv_order_list") != null && ((ListView) view("lv_order_list")).getAdapter() != null);

        ListView list = (ListView) view("lv_order_list");
        // The only order is the one left open through onLeave.
        assertEquals(1, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("订单号：" + lastOrder().id, ((TextView) row.getChildAt(0)).getText().toString());
        // The second line holds the amount, a time matched loosely with .*, and the unpaid state.
        assertTrue(((TextView) row.getChildAt(1)).getText().toString().matches("20元  .*  未支付"));
    }

    @Test
    public void anOpenHistoryShowsTheOrdersOfALaterLoadAndALeftOneIsNotLoadedInto() throws Exception {
        init(payConfig());
        recharge(20, "mark-20");
        // Keeps the first page, since recharge() below replaces the page field with a new
        // activity.
        RechargeActivity first = page;
        // After two taps on the right child, the first page shows its order list, still empty at
        // this point.
        tapNav(view("nav"), true);
        tapNav(view("nav"), true);
        ListView firstList = (ListView) view("lv_order_list");
        waitFor(() -> view("tv_no_record").getVisibility() == View.VISIBLE);

        // A second pay page makes an order and opens its history; the first page's history loads too.
        recharge(20, "mark-21");
        chooseChannel(0);
        payAndOpenPage().onLeave();
        waitFor(() -> finished != null);
        view("go_help").performClick();
        idle();
        tapNav(view("nav"), true);
        // The first page's list, still open, gets an adapter from the load made for the second
        // page.
        waitFor(() -> firstList.getAdapter() != null);
        assertEquals(View.GONE, first.findViewById(id("tv_no_record")).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(id("ll_record_container")).getVisibility());

        // The first page leaves its history and opens it anew: the list it left gets no new rows.
        ListAdapter left = firstList.getAdapter();
        // Points the helpers back at the first page, so view() and tapNav act on it.
        page = first;
        page.onBackPressed();
        idle();
        tapNav(view("nav"), true);
        waitFor(() -> ((ListView) view("lv_order_list")).getAdapter() != null);
        // The first list keeps the same adapter object, so the reload after leaving wrote nothing
        // into the list that was left.
        assertSame(left, firstList.getAdapter());
    }
}
