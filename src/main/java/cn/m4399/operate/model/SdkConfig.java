/*
 * Holds one game's settings. The key, package and version are fixed by the constructor. Everything
 * else starts at a default and is overwritten by fromJson, which returns the same object so it can
 * be chained after construction. Later fromJson calls overwrite again. Only the channel id and the
 * two ping thresholds fall back to their current values when a key is missing. Every other string
 * goes back to "" and every other flag to its default.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

/**
 * The game's settings: its key and package from the host, the rest from the platform's config
 * (the "game" object of the config answer).
 */
public class SdkConfig {
    /**
     * Never read from JSON, so fromJson cannot change these three.
     */
    private final String gameKey;
    private final String packageName;
    private final String version;
    /**
     * The only string that fromJson leaves unchanged when its key is missing, so a value from
     * setChannelId survives a config without channel_id.
     */
    private String channelId = "";
    private String clientId = "";
    private String gameId = "";
    private String forumsId = "";
    private String gameName = "";
    private String gameUnion = "";
    private String gameBoxUrl = "";
    private String servicePhone = "";
    private String inquiryAppId = "";
    private String pingHost = "";
    /**
     * These defaults hold until a config supplies ping_fluent or ping_normal. A later config
     * without those keys keeps whatever was last read.
     */
    private int pingFluentThreshold = 100;
    private int pingNormalThreshold = 300;
    private String circleAction = "", circleUrl = "";
    private String giftAction = "", giftUrl = "";
    private String strategyAction = "", strategyUrl = "";
    /**
     * All false until fromJson runs. There, missing keys give false, except ball_enabled, which
     * gives true.
     */
    private boolean forum, autoUpdateAdapted, suidEnabled, suidRequired, tempAccountEnabled,
            shareEnabled, ballEnabled, commonQqEnabled, gameboxOauthEnabled, pingEnabled;

    public SdkConfig(String gameKey, String packageName, String version) {
        this.gameKey = gameKey;
        this.packageName = packageName;
        this.version = version;
    }

    /**
     * Expects a non-null object. Calling it twice is not a merge: a key present the first time but
     * missing the second resets that string to "" or that flag to its default.
     */
    public SdkConfig fromJson(JSONObject json) {
        // Uses the current value as the fallback, unlike the lines below, which fall back to "".
        channelId = json.optString("channel_id", channelId);
        clientId = json.optString("client_id", "");
        gameId = json.optString("game_id", "");
        forumsId = json.optString("forums_id", "");
        gameName = json.optString("game_name", "");
        gameUnion = json.optString("game_union", "");
        gameBoxUrl = json.optString("gamebox_url", "");
        servicePhone = json.optString("service_phone", "");
        inquiryAppId = json.optString("inquiry_app_id", "");
        pingHost = json.optString("ping_host", "");
        // A missing key keeps the current value, so the first config without ping_fluent leaves
        // 100 and the first without ping_normal leaves 300.
        pingFluentThreshold = json.optInt("ping_fluent", pingFluentThreshold);
        pingNormalThreshold = json.optInt("ping_normal", pingNormalThreshold);
        circleAction = json.optString("circle_action", "");
        circleUrl = json.optString("circle_url", "");
        giftAction = json.optString("gift_action", "");
        giftUrl = json.optString("gift_url", "");
        strategyAction = json.optString("strategy_action", "");
        strategyUrl = json.optString("strategy_url", "");
        forum = json.optBoolean("has_forum", false);
        autoUpdateAdapted = json.optBoolean("auto_update_adapted", false);
        suidEnabled = json.optBoolean("suid_enabled", false);
        suidRequired = json.optBoolean("suid_required", false);
        tempAccountEnabled = json.optBoolean("temp_account_enabled", false);
        shareEnabled = json.optBoolean("share_enabled", false);
        // The only flag that is on when the config says nothing about it.
        ballEnabled = json.optBoolean("ball_enabled", true);
        commonQqEnabled = json.optBoolean("common_qq_enabled", false);
        gameboxOauthEnabled = json.optBoolean("gamebox_oauth_enabled", false);
        pingEnabled = json.optBoolean("ping_enabled", false);
        return this;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Called before fromJson, this value is kept unless the config carries channel_id. Called
     * after, it replaces what the config gave.
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getForumsId() {
        return forumsId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    /** The download page of the game-centre app. */
    public String getGameBoxUrl() {
        return gameBoxUrl;
    }

    /** "name,number" of the customer service. */
    public String getServicePhone() {
        return servicePhone;
    }

    public String getInquiryAppId() {
        return inquiryAppId;
    }

    public String getPingHost() {
        return pingHost;
    }

    public int getPingFluentThreshold() {
        return pingFluentThreshold;
    }

    public int getPingNormalThreshold() {
        return pingNormalThreshold;
    }

    public String getCircleAction() {
        return circleAction;
    }

    public String getCircleUrl() {
        return circleUrl;
    }

    public String getGiftAction() {
        return giftAction;
    }

    public String getGiftUrl() {
        return giftUrl;
    }

    public String getStrategyAction() {
        return strategyAction;
    }

    public String getStrategyUrl() {
        return strategyUrl;
    }

    public boolean hasForum() {
        return forum;
    }

    public boolean isAutoUpdateAdapted() {
        return autoUpdateAdapted;
    }

    public boolean isSuidEnabled() {
        return suidEnabled;
    }

    public boolean isSuidRequired() {
        return suidRequired;
    }

    public boolean isTempAccountEnabled() {
        return tempAccountEnabled;
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }

    public boolean isBallEnabled() {
        return ballEnabled;
    }

    public boolean isCommonQqEnabled() {
        return commonQqEnabled;
    }

    public boolean isGameboxOauthEnabled() {
        return gameboxOauthEnabled;
    }

    public boolean isPingEnabled() {
        return pingEnabled;
    }
}
