/*
 * Keeps the game's recharge settings in a lazily created process-wide singleton that forwards
 * every read and the excess write to a RechargeConfig.Provider. The Builder fills a new Provider
 * through chained setters, and create hands it to RechargeConfig.apply, then logs the singleton.
 * Every accessor except hasProvider dereferences the provider, so setProvider must have run before
 * they are used.
 */
package cn.m4399.recharge;

import android.content.pm.ActivityInfo;

import cn.m4399.recharge.control.config.RechargeConfig;
import cn.m4399.recharge.utils.common.Logger;

public class RechargeSettings {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static RechargeSettings instance;

    private RechargeConfig.Provider provider;

    private RechargeSettings() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public synchronized static RechargeSettings getInstance() {
        if (instance == null) {
            instance = new RechargeSettings();
        }
        return instance;
    }

    /**
     * The only accessor usable before setProvider; the others read through the provider.
     */
    public final boolean hasProvider() {
        return provider != null;
    }

    public final String getGameUnion() {
        return provider.getGameUnion();
    }

    public final String getGameName() {
        return provider.getGameName();
    }

    public final int getOrientation() {
        return provider.getOrientation();
    }

    public final boolean isSupportExcess() {
        return provider.isSupportExcess();
    }

    public void setSupportExcess(boolean supportExcess) {
        // Writes through to the provider, so RechargeManager's setter and deducePayId's read see
        // the same value.
        provider.setSupportExcess(supportExcess);
    }

    public final String getServerId() {
        return provider.getServerId();
    }

    public void setProvider(RechargeConfig.Provider provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        // Built from the getters, so it also needs a provider.
        return "RechargeSettings: {" +
                "gameUnion: " + getGameUnion() + ", " +
                "gameName" + getGameName() + ", " +
                "orientation: " + getOrientation() + ", " +
                "supportExcess: " + isSupportExcess() + ", " +
                "serverId: " + getServerId() + "}";
    }

    static public class Builder {
        /**
         * Each Builder gets a fresh config and provider; setters only change the provider until
         * create.
         */
        private RechargeConfig config;
        private RechargeConfig.Provider provider;

        public Builder() {
            config = new RechargeConfig();
            provider = new RechargeConfig.Provider();
        }

        /**
         * 是否调试
         *
         * @param debugMode 是
         */
        public Builder setDebug(boolean debugMode) {
            provider.setDebug(debugMode);
            return this;
        }

        /**
         * 设置 gameUnion
         *
         * @param gameUnion gameUnion
         */
        public Builder setGameUnion(String gameUnion) {
            provider.setGameUnion(gameUnion);
            return this;
        }

        /**
         * 设置 gameName
         *
         * @param gameName gameName
         */
        public Builder setGameName(String gameName) {
            provider.setGameName(gameName);
            return this;
        }

        /**
         * 设置界面方向
         *
         * @param orientation 界面方向
         */
        public Builder setOrientation(int orientation) {
            // Only these four orientations are accepted; any other value is dropped and the
            // provider keeps its own.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                    orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                    orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ||
                    orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                provider.setOrientation(orientation);
            }
            return this;
        }

        /**
         * 设置是否是超额充值，若不设置默认为 false
         *
         * @param supportExcess 是否是超额充值
         */
        public Builder setSupportExcess(boolean supportExcess) {
            provider.setSupportExcess(supportExcess);
            return this;
        }

        /**
         * 设置区服 id
         *
         * @param serverId 区服 id
         */
        public Builder setServerId(String serverId) {
            provider.setServerId(serverId);
            return this;
        }

        /**
         * 应用自定义设置
         */
        public void create() {
            // The log line calls toString on the singleton, which reads every value through its
            // provider.
            config.apply(provider);
            Logger.debug("After RechargeSettings created: " + RechargeSettings.getInstance());
        }
    }
}
