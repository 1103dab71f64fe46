/*
 * Keeps one payment record for the order history: user, game, server, channel type, mark, money,
 * subject, time, order id and a PayState decoded from its int code. toArray lists the fields in
 * the same order the twelve-argument constructor takes them and turns the state back into its
 * code, so a record can be rebuilt from that array.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.control.state.pay.PayState;

public final class HistoryOrder {
    private String uid;
    private String userName;
    private String gameName;
    private String gameUnion;
    private String server;
    private String channelType;
    private String mark;
    private String money;
    private String subject;
    /**
     * Epoch milliseconds as a string when stamped by the eleven-argument constructor; otherwise
     * whatever the caller passed.
     */
    private String payTime;
    private String payOrder;
    private PayState state;

    /**
     * Leaves every field null; toArray calls state.getCode(), so it needs a record from one of the
     * other constructors.
     */
    public HistoryOrder() {
    }

    /**
     * Stamps payTime with the current time and maps state through PayState.fromCode.
     */
    public HistoryOrder(String uid, String userName, String gameName, String gameUnion, String server,
                        String channelType, String mark, String money, String subject, String payOrder, int state) {
        this.uid = uid;
        this.userName = userName;
        this.gameName = gameName;
        this.gameUnion = gameUnion;
        this.server = server;
        this.channelType = channelType;
        this.mark = mark;
        this.money = money;
        this.subject = subject;
        this.payTime = String.valueOf(System.currentTimeMillis());
        this.payOrder = payOrder;
        this.state = PayState.fromCode(state);
    }

    /**
     * Runs the eleven-argument constructor, then overwrites its fresh timestamp with the given
     * payTime, so a stored time is kept.
     */
    public HistoryOrder(String uid, String userName, String gameName, String gameUnion, String server,
                        String channelType, String mark, String money, String subject, String payTime,
                        String payOrder, int state) {
        this(uid, userName, gameName, gameUnion, server, channelType, mark, money, subject, payOrder, state);
        this.payTime = payTime;
    }

    public String getMoney() {
        return money;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getPayOrder() {
        return payOrder;
    }

    public PayState getState() {
        return state;
    }

    public Object[] toArray() {
        return new Object[]{
                uid,
                userName,
                gameName,
                gameUnion,
                server,
                channelType,
                mark,
                money,
                subject,
                payTime,
                payOrder,
                state.getCode()
        };
    }

    @Override
    public String toString() {
        return "HistoryOrder [" +
                "uid=" + uid +
                ", uname=" + userName +
                ", gname=" + gameName +
                ", gunion=" + gameUnion +
                ", server=" + server +
                ", ctype=" + channelType +
                ", mark=" + mark +
                ", money=" + money +
                ", subject=" + subject +
                ", ptime=" + payTime +
                ", porder=" + payOrder +
                ", state=" + state +
                "]";
    }
}
