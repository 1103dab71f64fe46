package cn.m4399.operate.api;

/**
 * Every platform address the SDK requests, built from one base address. The base comes from the
 * system property "m4399.api.base" when the class loads, or from setBaseUrl(), which rebuilds
 * every field.
 */
public class ApiUrls {
    // Names of pages the platform hands out through gameGeturlUrl and oauthGetUrl; not addresses.
    public static final String complaintAddTag = "complaint_add";
    public static final String complaintListTag = "complaint_list";
    public static final String bindPhoneAction = "bind_phone";
    public static final String changePasswordAction = "change_password";

    // Whether the platform's test environment was chosen (user centre settings).
    public static boolean debug = false;

    private static String baseUrl;

    public static String sdkConfigUrl;
    public static String userValidateUrl;
    public static String oauthLoginUrl;
    public static String oauthLoginBackupUrl;
    public static String oauthCallbackUrl;
    public static String oauthLogoutUrl;
    public static String oauthRefreshInfoUrl;
    public static String oauthGetUrl;
    public static String oauthCaptchaUrl;
    public static String activationInfoUrl;
    public static String activationUseUrl;
    public static String realnameUrl;
    public static String smPhoneSmsUrl;
    public static String doSmPhoneValidateUrl;
    public static String aliApiIndexUrl;
    public static String gameGeturlUrl;
    public static String recommendIndexUrl;
    public static String forumsUrl;
    public static String visitHistoryUrl;
    public static String messageCheckUrl;
    public static String deviceReportUrl;
    public static String eventReportUrl;
    public static String couponInfoUrl;
    public static String couponUseUrl;
    public static String couponUnlockUrl;
    public static String couponGetUrl;
    public static String couponDelayedUrl;
    public static String gameConfUrl;
    public static String youbiBalanceUrl;
    public static String payOrderUrl;
    public static String wechatOrderUrl;
    public static String payHistoryUrl;
    public static String upgradeCheckUrl;
    public static String phonePicCodeUrl;
    public static String phoneSmsCodeUrl;
    public static String phoneBindUrl;
    public static String phoneBindStateUrl;
    public static String vipConfirmUrl;
    public static String personalInfoUrl;
    public static String personalInfoSaveUrl;

    static {
        setBaseUrl(System.getProperty("m4399.api.base", ""));
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String base) {
        baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        sdkConfigUrl = baseUrl + "/sdk/config";
        userValidateUrl = baseUrl + "/user/validate";
        oauthLoginUrl = baseUrl + "/oauth/login";
        oauthLoginBackupUrl = baseUrl + "/oauth/login_backup";
        oauthCallbackUrl = baseUrl + "/oauth/callback";
        oauthLogoutUrl = baseUrl + "/oauth/logout";
        oauthRefreshInfoUrl = baseUrl + "/oauth/refresh";
        oauthGetUrl = baseUrl + "/oauth/get";
        oauthCaptchaUrl = baseUrl + "/oauth/captcha";
        activationInfoUrl = baseUrl + "/activation/info";
        activationUseUrl = baseUrl + "/activation/use";
        realnameUrl = baseUrl + "/user/realname";
        smPhoneSmsUrl = baseUrl + "/phone/sms";
        doSmPhoneValidateUrl = baseUrl + "/phone/validate";
        aliApiIndexUrl = baseUrl + "/ali/index";
        gameGeturlUrl = baseUrl + "/game/geturl";
        recommendIndexUrl = baseUrl + "/recommend/index";
        forumsUrl = baseUrl + "/forums/list";
        visitHistoryUrl = baseUrl + "/forums/history";
        messageCheckUrl = baseUrl + "/message/check";
        deviceReportUrl = baseUrl + "/device/report";
        eventReportUrl = baseUrl + "/stat/event";
        couponInfoUrl = baseUrl + "/coupon/info";
        couponUseUrl = baseUrl + "/coupon/use";
        couponUnlockUrl = baseUrl + "/coupon/unlock";
        couponGetUrl = baseUrl + "/coupon/get";
        couponDelayedUrl = baseUrl + "/coupon/delayed";
        gameConfUrl = baseUrl + "/pay/config";
        youbiBalanceUrl = baseUrl + "/pay/balance";
        payOrderUrl = baseUrl + "/pay/order";
        wechatOrderUrl = baseUrl + "/pay/wechat";
        payHistoryUrl = baseUrl + "/pay/history";
        upgradeCheckUrl = baseUrl + "/upgrade/check";
        phonePicCodeUrl = baseUrl + "/phone/bind/captcha";
        phoneSmsCodeUrl = baseUrl + "/phone/bind/sms";
        phoneBindUrl = baseUrl + "/phone/bind";
        phoneBindStateUrl = baseUrl + "/phone/bind/state";
        vipConfirmUrl = baseUrl + "/user/vip/confirm";
        personalInfoUrl = baseUrl + "/user/personal";
        personalInfoSaveUrl = baseUrl + "/user/personal/save";
    }
}
