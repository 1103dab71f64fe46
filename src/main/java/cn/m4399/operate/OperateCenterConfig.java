/*
 * Carries the game's SDK settings, built with the nested Builder. The Builder starts from defaults
 * (no debug log, landscape, no excess recharge, logo style one, left position) and keeps the
 * application context of the Context it is given. The built object copies the builder's values and
 * offers only getters; OperateCenter stores it through setConfig. Builder.setOrientation also
 * writes the orientation to the SdkSession property screen_orientation as soon as it is called,
 * not at build time.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.api.SdkSession;

public class OperateCenterConfig {

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
    }

    public enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP
    }

    private Context mAppContext;
    private boolean debugEnabled;
    private int mOrientation;
    private boolean supportExcess;
    private PopLogoStyle popLogoStyle;
    private String gameKey;
    private PopWinPosition popWinPosition;

    public OperateCenterConfig(Builder builder) {
        mAppContext = builder.appContext;
        debugEnabled = builder.debugEnabled;
        mOrientation = builder.orientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public boolean isSupporExcess() {
        return supportExcess;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    /**
     * Maps styles one to four onto 0 to 3; a null style throws NullPointerException at the switch
     * rather than reaching default.
     */
    public int getPopLogoStyle() {
        switch (popLogoStyle) {
            case POPLOGOSTYLE_ONE:
                return 0;
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
            default:
                return 0;
        }
    }

    public String getGameKey() {
        return gameKey;
    }

    @Override
    public String toString() {
        return "OperateCenterConfig [mDebugEnabled=" + debugEnabled + ", mOrientation="
                + mOrientation
                + ", mSupportExcess=" + supportExcess + ", mGameKey=" + gameKey + ", mPopLogoStyle="
                + popLogoStyle + ", mPopWinPosition=" + popWinPosition + "]";
    }

    // represents builder of Configurations
    static public class Builder {

        Context appContext;
        boolean debugEnabled;
        int orientation;
        boolean supportExcess;
        PopLogoStyle popLogoStyle;
        String gameKey;
        PopWinPosition popWinPosition;

        /**
         * ctx must not be null, and only its application context is kept, so passing an Activity
         * does not hold a reference to it.
         */
        public Builder(Context ctx) {
            initDefaultValues();
            this.appContext = ctx.getApplicationContext();
        }

        public Builder setDebugEnabled(boolean isDebugMode) {
            this.debugEnabled = isDebugMode;
            return this;
        }

        public Builder setOrientation(int orientation) {
            // Only LANDSCAPE (0), PORTRAIT (1), SENSOR_LANDSCAPE (6) and SENSOR_PORTRAIT (7) are
            // accepted; any other value keeps the current one. For example, -1 (unspecified)
            // leaves the default 0 in place.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                this.orientation = orientation;
            }
            // Runs on every call, accepted or not, so the session property holds the builder's
            // current orientation. The value is written at this point, not when build is called.
            SdkSession.getInstance().setProperty("screen_orientation",
                    String.valueOf(this.orientation));
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
            this.popLogoStyle = popLogoStyle;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition popWinPosition) {
            this.popWinPosition = popWinPosition;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values; later setter calls do
         * not change configs already built.
         */
        public OperateCenterConfig build() {
            return new OperateCenterConfig(this);
        }

        private void initDefaultValues() {
            // default hide debug log.
            debugEnabled = false;
            // landscape by default
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // default: not support receiving excess amount for recharge
            supportExcess = false;
            gameKey = "GAME_KEY_PLACEHOLDER";
            // default popLogoStyle
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            // default popWinPosition
            popWinPosition = PopWinPosition.POS_LEFT;
        }
    }
}
