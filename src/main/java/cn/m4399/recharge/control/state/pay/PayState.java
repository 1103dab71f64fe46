package cn.m4399.recharge.control.state.pay;

/**
 * The state of an order, kept as its numeric code.
 */
public class PayState {
    /**
     * Stays 0 for a state built with the plain constructor; fromCode takes any code unchecked.
     */
    private int code;

    public PayState() {
    }

    public static PayState fromCode(int code) {
        PayState state = new PayState();
        state.code = code;
        return state;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
