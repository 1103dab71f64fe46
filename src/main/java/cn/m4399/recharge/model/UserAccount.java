package cn.m4399.recharge.model;

import cn.m4399.common.BaseInitListener;

import java.util.HashMap;

/**
 * The paying user of the current recharge: the order parameters given to startRecharge.
 */
public class UserAccount {
    private static UserAccount instance;

    /**
     * Empty until setParams; the getters return null for keys that were not given.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    public static synchronized UserAccount getInstance() {
        if (instance == null) {
            instance = new UserAccount();
        }
        return instance;
    }

    /**
     * Keeps the parameters and refills the shared order with them.
     */
    public UserAccount setParams(HashMap<String, String> params) {
        // The map is kept as given, so later changes to the caller's map show through the getters.
        this.params = params;
        PayOrder.getInstance().update(params);
        return this;
    }

    public Verifier getVerifier() {
        // A new Verifier on each call; it holds no state of its own.
        return new Verifier();
    }

    public String getUid() {
        return params.get("uid");
    }

    public String getToken() {
        return params.get("token");
    }

    public String getAccountName() {
        return params.get("uname");
    }

    /**
     * Checks the user's state with the server through the coupon query for the order amount,
     * which also loads the coupons the pay page offers.
     */
    public class Verifier {
        public void verify(BaseInitListener listener, CouponHelper.AmountChecker checker) {
            PayOrder.getInstance().getCoupons().query(listener, checker);
        }
    }
}
