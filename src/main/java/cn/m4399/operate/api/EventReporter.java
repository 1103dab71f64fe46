package cn.m4399.operate.api;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.common.http.HttpClient;

/**
 * Sends a user-action statistic (ball, user centre, game circle and quit entries) to the platform.
 * The answer is not waited for.
 */
public class EventReporter {

    /**
     * The event id is sent as a decimal string. Its meaning is set by the caller.
     */
    public static void reportEvent(int id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("event", String.valueOf(id));
        params.put("game_key", SdkSession.getInstance().getGameInfo().getGameKey());
        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());
        // Signed like ApiRequest's requests. The empty handler drops both the answer and any
        // failure.
        new HttpClient().post(ApiUrls.eventReportUrl,
                RequestSigner.buildParams(params, ApiUrls.eventReportUrl),
                new JsonHttpResponseHandler());
    }
}
