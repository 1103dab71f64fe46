/*
 * Loads the current user's order history for this game and passes the outcome to every registered
 * RecordCallback. Each addCallback starts a new load: all callbacks first hear onLoading, then a
 * quiet RequestTask fetches the orders using the user's uid and token and the game union. Only a
 * successful reply replaces records. Afterwards every callback gets onRecordsLoaded with 0 or the
 * failure code and reads the data through getRecords.
 */
package cn.m4399.recharge.core.record;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppEnvironment;
import cn.m4399.recharge.config.RequestTask;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.UserAccount;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's orders in this game, loaded from the pay server for each page that registers.
 */
public class RecordManager {
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static RecordManager instance;

    /**
     * Pages listening for loads. A page that registers twice is kept twice and is notified twice,
     * and remove takes out only one entry.
     */
    private final List<RecordCallback> callbacks = new ArrayList<RecordCallback>();
    /**
     * The orders from the last successful load. It is null until the first success and keeps its
     * old value when a later load fails.
     */
    private HistoryOrder[] records;

    public static synchronized RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    public HistoryOrder[] getRecords() {
        return records;
    }

    /**
     * Registers the callback and loads the records again.
     */
    public void addCallback(RecordCallback callback) {
        callbacks.add(callback);
        load();
    }

    /**
     * Unregisters the callback, e.g. when its page's view is destroyed.
     */
    public void removeCallback(RecordCallback callback) {
        callbacks.remove(callback);
    }

    private void load() {
        for (RecordCallback callback : callbacks) {
            callback.onLoading();
        }
        RequestParams params = new RequestParams();
        params.put("uid", UserAccount.getInstance().getUid());
        params.put("token", UserAccount.getInstance().getToken());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        new RequestTask<HistoryOrder[]>(AppEnvironment.getAppContext(), new RequestTask.Request<HistoryOrder[]>(params) {
            @Override
            protected String getUrl() {
                return ApiUrls.payHistoryUrl;
            }

            @Override
            protected HistoryOrder[] parse(JSONObject result) {
                JSONArray orders = result.optJSONArray("orders");
                // Turns each entry of the "orders" array into a HistoryOrder, in reply order.
                // "state" is read as an int and every other field as a string that defaults to "".
                HistoryOrder[] parsed = new HistoryOrder[orders.length()];
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.optJSONObject(i);
                    parsed[i] = new HistoryOrder(o.optString("uid"), o.optString("uname"), o.optString("game_name"),
                            o.optString("game_union"), o.optString("server"), o.optString("pay_id"), o.optString("mark"),
                            o.optString("money"), o.optString("subject"), o.optString("time"), o.optString("order"),
                            o.optInt("state"));
                }
                return parsed;
            }
        }, new RequestTask.Callback<HistoryOrder[]>() {
            @Override
            public void onResult(boolean ok, int code, String message, HistoryOrder[] data) {
                if (ok) {
                    records = data;
                }
                // Loops over a copy, so a callback that removes itself, or registers another and
                // so starts a new load, during onRecordsLoaded does not break the iteration.
                for (RecordCallback callback : new ArrayList<RecordCallback>(callbacks)) {
                    callback.onRecordsLoaded(ok ? 0 : code);
                }
            }
        }).execute(RequestTask.FLAG_QUIET, null);
    }
}
