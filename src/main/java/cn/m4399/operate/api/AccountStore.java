/*
 * Keeps the uids of accounts signed in on the device as a JSON array string in SharedPreferences,
 * newest first. Every read and write goes through load and save, so init must run before any other
 * call.
 */
package cn.m4399.operate.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that have signed in on this device (their uids, latest first), kept across starts.
 */
public class AccountStore {
    private static AccountStore instance;
    private SharedPreferences prefs;

    /**
     * Lazy single instance; prefs stays null until init(context).
     */
    public static synchronized AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    public AccountStore init(Context context) {
        prefs = context.getSharedPreferences("m4399_ope_accounts", Context.MODE_PRIVATE);
        return this;
    }

    public String[] getAccounts() {
        List<String> accounts = load();
        return accounts.toArray(new String[accounts.size()]);
    }

    public void addAccount(String uid) {
        List<String> accounts = load();
        // Remove then insert at the front keeps each uid once: [a, b] plus b gives [b, a].
        accounts.remove(uid);
        accounts.add(0, uid);
        save(accounts);
    }

    public boolean removeAccount(String uid) {
        List<String> accounts = load();
        boolean removed = accounts.remove(uid);
        // Saved even when the uid was absent, rewriting the same list.
        save(accounts);
        return removed;
    }

    private List<String> load() {
        List<String> accounts = new ArrayList<String>();
        try {
            // Unreadable stored text yields the entries read before the error, and the next save
            // overwrites it.
            JSONArray array = new JSONArray(prefs.getString("accounts", "[]"));
            for (int i = 0; i < array.length(); i++) {
                accounts.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    private void save(List<String> accounts) {
        // apply() writes in the background, but the next load already sees the new list.
        prefs.edit().putString("accounts", new JSONArray(accounts).toString()).apply();
    }
}
