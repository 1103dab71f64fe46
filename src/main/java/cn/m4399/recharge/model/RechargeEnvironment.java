package cn.m4399.recharge.model;

/**
 * The pay environment's addresses that other screens read; the coupon help page comes with the
 * current order's coupon query.
 */
public class RechargeEnvironment {
    private static final RechargeEnvironment instance = new RechargeEnvironment();

    public static RechargeEnvironment getInstance() {
        return instance;
    }

    public CouponHelper getUrlConfig() {
        // Read on each call, so it follows the current order's coupons.
        return PayOrder.getInstance().getCoupons();
    }
}
