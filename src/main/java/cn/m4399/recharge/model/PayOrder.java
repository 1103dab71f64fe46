/*
 * Holds the order being paid: user, token, server, mark, amount, subject, card details, the chosen
 * ChannelItem and a CouponHelper for that amount. A shared instance comes from getInstance and is
 * refilled by update from a request map. copy makes a detached order whose coupon helper shares
 * the same coupon list. getPayableMoney subtracts the selected coupon unless the channel is
 * preferred or confirmable; encode signs that payable amount together with the user fields, and
 * toHistoryOrder turns the order into a history record.
 */
package cn.m4399.recharge.model;

import android.util.Base64;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class PayOrder {

    /**
     * Created lazily by getInstance or update and then reused; copy does not touch it.
     */
    private static PayOrder instance;

    private String token = "";
    private String userName = "";
    private String uid = "";
    // 服务器
    private String server = "";
    // 充值标记
    private String mark = "";
    // 充值面额
    private String money = "";
    // 充值物品名
    private String subject = "";
    // 订单信息
    private String orderExtra;
    private String body = "";
    private String extra1 = "";
    private String extra2 = "";
    private String extra3 = "";
    // 显示的商品名
    private String productName = "";
    // 点卡卡号、密码、面额
    private String cardSerial = "";
    private String cardPassword = "";
    private String cardAmount = "";
    // 是否已就绪
    private boolean ready = true;
    /**
     * Built from money's initial empty string, since money is initialized above; update and copy
     * replace it with a helper for the real amount.
     */
    private CouponHelper coupons = new CouponHelper(money);
    //支付渠道
    private ChannelItem channel = null;

    private PayOrder() {
    }

    /**
     * Used only by copy.
     */
    private PayOrder(String token, String userName, String uid, String server, String mark, String money,
                     String subject, String body, String extra1, String extra2, String extra3) {
        setToken(token);
        setUserName(userName);
        setUid(uid);
        setServer(server);
        setMark(mark);
        setMoney(money);
        setSubject(subject);
        setBody(body);
        setExtra1(extra1);
        setExtra2(extra2);
        setExtra3(extra3);
    }

    public static PayOrder getInstance() {
        if (null == instance) {
            instance = new PayOrder();
        }
        return instance;
    }

    /**
     * Although called on an object, it fills the shared static instance, creating it if needed,
     * and returns that instance. Keys read are token, uname, uid, server, mark, je and subject; a
     * missing key sets null. It resets ready, drops the channel and installs a fresh CouponHelper,
     * which drops any selected coupon. productName, card fields, extras and orderExtra keep their
     * earlier values.
     */
    public PayOrder update(HashMap<String, String> params) {
        if (null == instance) {
            instance = new PayOrder();
        }
        PayOrder order = instance;
        order.token = params.get("token");
        order.userName = params.get("uname");
        order.uid = params.get("uid");
        order.server = params.get("server");
        order.mark = params.get("mark");
        order.money = params.get("je");
        order.subject = params.get("subject");
        order.body = RechargeSettings.getInstance().getGameName();
        order.ready = true;
        order.coupons = new CouponHelper(order.money);
        order.channel = null;
        return order;
    }

    /**
     * Game name and union are read from RechargeSettings at call time, and the record's time is
     * now.
     */
    public HistoryOrder toHistoryOrder(String channelType, String orderId) {
        String gameName = RechargeSettings.getInstance().getGameName();
        String gameUnion = RechargeSettings.getInstance().getGameUnion();
        return new HistoryOrder(uid, userName, gameName, gameUnion, server, channelType,
                mark, money, subject, orderId, 3);
    }

    public CouponHelper getCoupons() {
        return this.coupons;
    }

    /**
     * Concatenates game union, gameKey, payable amount, mark, uid, URL-encoded user name and token
     * with no separators. It Base64-encodes the result URL-safe without line breaks, digests that,
     * and returns characters 8 to 23, sixteen in all. Because the payable amount is included,
     * selecting a coupon or changing the channel changes the result; if a coupon is selected, the
     * channel must already be set. If URL encoding fails, the raw name is used.
     */
    public String encode(String gameKey) {
        String encodedUname = userName;
        try {
            encodedUname = URLEncoder.encode(userName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e("URLEncode use name failed: %s", e.getMessage());
        }
        StringBuffer encodeOrigin = new StringBuffer();
        encodeOrigin.append(RechargeSettings.getInstance().getGameUnion())
                .append(gameKey)
                .append(getPayableMoney())
                .append(mark)
                .append(uid)
                .append(encodedUname)
                .append(token);
        String sign = Base64.encodeToString(encodeOrigin.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        sign = StringUtils.digest(sign);
        // Needs a digest of at least 24 characters, or substring throws.
        return sign.substring(8, 24);
    }

    /**
     * Shares the channel object and, through withMoney, the coupon list, URL and selected serial;
     * card fields and orderExtra are not copied.
     */
    public PayOrder copy() {
        PayOrder clone = new PayOrder(getToken(), getUserName(), getUid(), getServer(), getMark(),
                getMoney(), getSubject(), getBody(), getExtra1(), getExtra2(), getExtra3());
        clone.ready = ready;
        clone.productName = productName;
        clone.coupons = coupons.withMoney(getMoney());
        clone.setChannel(channel);
        return clone;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    /**
     * Example: money "100" and a coupon of 20 give "80". If the result is 0 or less, as with a
     * coupon of 100 or an unparsable money read as -1, the original money string is returned. The
     * channel must be set whenever a coupon is selected.
     */
    public String getPayableMoney() {
        if (getCoupon() != null && !channel.preferred && !channel.isConfirmable()) {
            int payable = StringUtils.parseInt(money, -1) - getCoupon().getAmount();
            return payable > 0 ? String.valueOf(payable) : money;
        }
        return money;
    }

    public Coupon getCoupon() {
        return coupons.findSelected();
    }

    /**
     * Unparsable money gives the fallback -1.
     */
    public int getMoneyValue() {
        return StringUtils.parseInt(money, -1);
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getOrderExtra() {
        return orderExtra;
    }

    public void setOrderExtra(String extra) {
        this.orderExtra = extra;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    @Override
    public String toString() {
        return "Order: ["
                + token + ", "
                + userName + ", "
                + uid + ", "
                + server + ", "
                + mark + ", "
                + money + ", "
                + subject + ", "
                + body + ", "
                + extra1 + ", "
                + extra2 + ", "
                + extra3 + "]";
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCardSerial() {
        return cardSerial;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public String getCardPassword() {
        return cardPassword;
    }

    public void setCardPassword(String cardPassword) {
        this.cardPassword = cardPassword;
    }

    public String getCardAmount() {
        return cardAmount;
    }

    public void setCardAmount(String cardAmount) {
        this.cardAmount = cardAmount;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    public void setChannel(ChannelItem channel) {
        this.channel = channel;
    }
}
