/*
 * Hands game and order settings to the RechargeSettings singleton as one object. Provider is a
 * plain holder for the debug flag, game union, game name, screen orientation, excess-payment
 * support and server id. A caller fills it through the setters, then passes it to apply.
 */
package cn.m4399.recharge.control.config;

import cn.m4399.recharge.RechargeSettings;

/**
 * Applies a filled Provider to the process-wide RechargeSettings.
 */
public class RechargeConfig {

    public RechargeConfig() {
    }

    public void apply(Provider provider) {
        // The Provider is handed over as a whole object, so fill every field before calling.
        RechargeSettings.getInstance().setProvider(provider);
    }

    /**
     * The values the recharge pages read through RechargeSettings.
     */
    public static class Provider {
        private boolean debug;
        private String gameUnion;
        private String gameName;
        /**
         * Kept as a raw int; what each value means is left to the code that reads it.
         */
        private int orientation;
        private boolean supportExcess;
        private String serverId;

        public Provider() {
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public String getGameUnion() {
            return gameUnion;
        }

        public void setGameUnion(String gameUnion) {
            this.gameUnion = gameUnion;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public boolean isSupportExcess() {
            return supportExcess;
        }

        public void setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }
    }
}
