package cn.m4399.recharge.control.payimpl;

import android.util.SparseArray;

/**
 * The last order of each pay id in the current recharge, so its page can be opened again, and the
 * youbi balance fetched before the pages open.
 */
public class PayImplCache {
    /**
     * Static, so the entries outlive every PayImpl, and clear() starts the next recharge empty.
     */
    private static SparseArray<PayImplCache> caches = new SparseArray<PayImplCache>();
    private static String youbi;

    public Data data;

    public static synchronized PayImplCache get(int payId) {
        PayImplCache cache = caches.get(payId);
        if (cache == null) {
            cache = new PayImplCache();
            caches.put(payId, cache);
        }
        return cache;
    }

    /**
     * Drops the youbi balance too, so it is fetched again for the next recharge.
     */
    public static synchronized void clear() {
        caches.clear();
        youbi = null;
    }

    public static void setYoubi(String balance) {
        youbi = balance;
    }

    /**
     * An order was created and its page opened.
     */
    public boolean isValid() {
        // An order id or hint alone is not enough; the page's url must be set.
        return data != null && data.url != null;
    }

    public static class Data {
        public String orderId;
        public String url;
        public String hint;

        public Data(String orderId, String hint) {
            this.orderId = orderId;
            this.hint = hint;
        }
    }
}
