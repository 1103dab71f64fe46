/*
 * Holds one coupon read from a JSON object, with defaults for missing keys, plus display state:
 * whether it is ready, a countdown in seconds and the text that shows it. parse fills the stored
 * fields and marks the coupon ready when its delay is 0. parseWithId does the same and also reads
 * coupon_id. Expiry is stored in seconds and scaled to milliseconds when compared or formatted.
 * available is only changed through its setter.
 */
package cn.m4399.recharge.model;

import java.util.Calendar;

import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.TimeFormatter;

import org.json.JSONObject;

public final class Coupon {

    protected boolean available;

    private String gameKey;
    private String gameName;
    private String serial;
    private String couponId;
    private int mAmount = 0;
    private long took;
    private long expiredTime;
    private int limit;
    private boolean locked;
    private int delay;

    private boolean ready;
    private String conditionText;
    private int delayTime;

    /**
     * A null object gives null strings, amount 0, limit 0 and delay 0, so the coupon still counts
     * as ready. The -1 limit default applies only when the object exists but lacks the key.
     */
    public static Coupon parse(JSONObject jo) {
        Coupon coupon = new Coupon();

        if (jo != null) {
            coupon.gameKey = jo.optString("game_key", "");
            coupon.gameName = jo.optString("game_name", "");
            coupon.serial = jo.optString("coupon_cid", "");
            coupon.mAmount = jo.optInt("coupon_amount", 0);
            coupon.took = jo.optLong("coupon_took", 0);
            coupon.expiredTime = jo.optLong("coupon_expired", 0);
            coupon.limit = jo.optInt("coupon_limit", -1);

            coupon.locked = jo.optBoolean("coupon_locked", false);
            coupon.delay = jo.optInt("coupon_delay", 0);
        }
        coupon.ready = coupon.delay == 0;
        coupon.delayTime = coupon.delay;
        return coupon;
    }

    /**
     * A null object returns a bare Coupon that never went through parse, so unlike parse(null) its
     * ready flag stays false.
     */
    public static Coupon parseWithId(JSONObject jo) {
        Coupon coupon = new Coupon();
        if (jo != null) {
            // Parse the whole information of coupon.
            coupon = parse(jo);

            coupon.couponId = jo.optString("coupon_id", "");
        }
        return coupon;
    }

    public int getDelay() {
        return delay;
    }

    public void setReady(boolean isReady) {
        ready = isReady;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Stays null until setDelayTime is first called, because parse does not build it.
     */
    public String getConditionText() {
        return conditionText;
    }

    public int getDelayTime() {
        return delayTime;
    }

    /**
     * Stores the seconds and rebuilds conditionText as zero-padded minutes and seconds. For
     * example, 125 gives min 2 and sec 5, formatted as "02" and "05". Minutes of 100 or more print
     * every digit.
     */
    public void setDelayTime(int second) {
        this.delayTime = second;
        int min = second / 60;
        int sec = second - min * 60;
        String minStr = min < 10 ? "0" + min : min + "";
        String secStr = sec < 10 ? "0" + sec : sec + "";
        conditionText = String.format(ResourceUtils.getString("m4399_ope_get_condition"), minStr, secStr);
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getGameName() {
        return gameName;
    }

    public String getSerial() {
        return serial;
    }

    public String getCouponId() {
        return couponId;
    }

    public int getAmount() {
        return mAmount;
    }

    /**
     * expiredTime is in seconds, hence the ×1000. When the formatted date starts with the current
     * year plus the year separator, that text is removed, so dates in this year show without a
     * year. String.replace removes every occurrence, not only the leading one.
     */
    public String getExpireDate() {
        String format = TimeFormatter.format(expiredTime * 1000, ResourceUtils.getString("m4399_ope_coupon_date_format"));
        String prefix = ((Integer) Calendar.getInstance().get(Calendar.YEAR)).toString() + ResourceUtils.getString("m4399_ope_coupon_date_year_split");
        if (format.startsWith(prefix)) {
            return format.replace(prefix, "");
        }
        return format;
    }

    public boolean isExpired() {
        // True from the expiry instant on; a missing coupon_expired (0) always counts as expired.
        return System.currentTimeMillis() >= expiredTime * 1000;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("(");
        sb.append("mGamekey='").append(gameKey).append('\'');
        sb.append(", mGameName='").append(gameName).append('\'');
        sb.append(", mSerial='").append(serial).append('\'');
        sb.append(", mAmount=").append(mAmount);
        sb.append(", mTook='").append(took).append('\'');
        sb.append(", mExpired='").append(expiredTime).append('\'');
        sb.append(", mLimit=").append(limit);
        sb.append(", mLocked=").append(locked);
        sb.append(", mAvailable=").append(available);
        sb.append(')');
        return sb.toString();
    }
}
