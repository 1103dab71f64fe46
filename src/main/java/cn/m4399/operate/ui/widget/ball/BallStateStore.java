/*
 * Stores floating-ball flags and a per-day click counter as SdkSession string properties. Each key
 * is keyPrefix plus a fixed suffix, so setKeyPrefix switches to a separate set of values.
 * recordClickToday increments, and isClickAllowedToday reads, a counter whose key includes today's
 * date, so each new day starts from zero.
 */
package cn.m4399.operate.ui.widget.ball;

import java.util.Calendar;

import cn.m4399.operate.api.SdkSession;

/**
 * 按前缀记录指示球的点击、拖动、首次启动状态及当日点击次数。
 */
public class BallStateStore {
    private String keyPrefix;

    public BallStateStore(String prefix) {
        keyPrefix = prefix;
    }

    public void setKeyPrefix(String prefix) {
        keyPrefix = prefix;
    }

    public void setClickedBall() {
        SdkSession.getInstance().setProperty(keyPrefix + "CLICK_BALL", "true");
    }

    public boolean isClickedBall() {
        // Unset keys read as the string default, and Boolean.parseBoolean treats anything other
        // than "true" (case-insensitive) as false.
        return Boolean.parseBoolean(
                SdkSession.getInstance().get(keyPrefix + "CLICK_BALL", "false"));
    }

    public void setDraggedBall() {
        SdkSession.getInstance().setProperty(keyPrefix + "DRAG_BALL", "true");
    }

    public boolean isDraggedBall() {
        return Boolean.parseBoolean(
                SdkSession.getInstance().get(keyPrefix + "DRAG_BALL", "false"));
    }

    public void clearFistStart() {
        SdkSession.getInstance().setProperty(keyPrefix + "FIST_START", "false");
    }

    /**
     * Defaults to true, so a prefix counts as first start until clearFistStart writes "false".
     */
    public boolean isFistStart() {
        return Boolean.parseBoolean(
                SdkSession.getInstance().get(keyPrefix + "FIST_START", "true"));
    }

    /**
     * @return 用户本日未点击指示球超过 3 次
     */
    public boolean isClickAllowedToday() {
        Calendar calendar = Calendar.getInstance();
        // 只记录当天数据
        String dateKey = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        // The date part uses Calendar.MONTH, which is zero-based, so January 5 becomes "-0-5". A
        // missing key reads as 0, while a stored non-numeric value makes parseInt throw.
        int clickBallTime = Integer.parseInt(SdkSession.getInstance().get(keyPrefix + "CLICK_CLOCK_SATE" + dateKey, "0"));

        // Counts 0 to 2 are allowed, so the third recordClickToday on a day blocks the rest of
        // that day.
        if (clickBallTime < 3) {
            return true;
        } else {
            return false;
        }
    }

    public void recordClickToday() {
        Calendar calendar = Calendar.getInstance();
        // 只记录当天数据
        String dateKey = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        int clickBallTime = Integer.parseInt(SdkSession.getInstance().get(keyPrefix + "CLICK_CLOCK_SATE" + dateKey, "0"));
        ++clickBallTime;
        // The count is stored as a decimal string, matching the parseInt reads.
        SdkSession.getInstance().setProperty(keyPrefix + "CLICK_CLOCK_SATE" + dateKey, clickBallTime + "");
    }
}
