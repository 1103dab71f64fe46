/*
 * Gets an envelope word, keeps it until it is used, and passes it to the Alipay wallet through the
 * clipboard. loadWord reuses the word saved under key_unused_word or, when that is empty, posts to
 * ApiUrls.aliApiIndexUrl and saves a non-empty reply; both paths copy the word to the clipboard.
 * useWord copies it again, launches the wallet, then records the time and empties the saved word.
 * Because of this, at most one launch per calendar day passes its checks.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 *
 * Operator for Ali-pay envelope.
 */
public class AliEnvelopeManager {

    /**
     * Opened from the session's app context, so SdkSession must already hold one when the manager
     * is created.
     */
    private final SharedPreferences prefs;

    private String envelopeWord;

    public AliEnvelopeManager() {
        Context context = SdkSession.getInstance().getAppContext();
        prefs = context.getSharedPreferences("m4399_giab_persister", Context.MODE_PRIVATE);
    }

    public boolean isAvailable() {
        // True when the wallet has a launch intent and no use is recorded since today's start. A
        // never-used install reads key_use_at as 0, which counts as expired.
        return getAlipayIntent() != null && isExpired();
    }

    public boolean canUseWord() {
        Logger.debug("====> Unable to use word: %s, %s, %s",
                isExpired(), hasWord(), getAlipayIntent() != null);
        return isAvailable() && hasWord();
    }

    public void loadWord() {
        String localWord = prefs.getString("key_unused_word", "");
        // A saved but unused word is reused without a request until useWord clears it.
        if (!TextUtils.isEmpty(localWord)) {
            Logger.debug("====> Use local ali envelope word: %s", localWord);
            envelopeWord = localWord;
            copyWordToClipboard();
        } else {
            fetchRemoteWord();
        }
    }

    private void fetchRemoteWord() {
        final String url = ApiUrls.aliApiIndexUrl;
        new HttpClient().post(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject reply) {
                super.onSuccess(statusCode, headers, reply);
                // Only code 100 with a result object is accepted; a null reply or any other code
                // is logged and leaves envelopeWord unchanged.
                if (reply == null || reply.optInt("code") != 100
                        || reply.optJSONObject("result") == null) {

                    Logger.error("Request Ali envelope word failed: ", reply);
                    return;
                }
                // optString yields an empty string when result has no code, which hasWord below
                // rejects, so nothing is saved.
                envelopeWord = reply.optJSONObject("result").optString("code");
                Logger.debug("====> Remote ali envelope word red: %s", envelopeWord);
                if (hasWord()) {
                    AliEnvelopeManager.this.prefs.edit().putString("key_unused_word", envelopeWord)
                            .apply();
                    copyWordToClipboard();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("Request Ali envelope word failed: ", errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable error) {
                super.onFailure(statusCode, headers, responseString, error);
                Logger.debug("Request Ali envelope word failed");
            }
        });
    }

    public void useWord(Context context) {
        // Returns quietly when the wallet is missing, a use is already recorded today, or no word
        // is loaded.
        if (!canUseWord()) {
            Logger.debug("====> Unable to use word: %s, %s, %s",
                    isExpired(), hasWord(), getAlipayIntent() != null);
            return;
        }
        copyWordToClipboard();

        try {
            Logger.debug("====> Try use word via Ali Wallet: %s", envelopeWord);
            context.startActivity(getAlipayIntent());
            // Reached only if startActivity did not throw, so a failed launch keeps the word saved
            // and today's use unrecorded.
            recordUse();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(SdkSession.getInstance().getAppContext().getApplicationContext(),
                    ResourceUtils.findString("m4399_ope_install_ali_wallet"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void copyWordToClipboard() {
        // API 11 and up use the content ClipboardManager with plain-text ClipData; older releases
        // use the text ClipboardManager.
        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager cmb = (ClipboardManager) SdkSession.getInstance().getAppContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);

            if (cmb != null) {
                // 将文本内容放到系统剪贴板里。
                cmb.setPrimaryClip(ClipData.newPlainText("Ali Envelop word", envelopeWord));
            }
        } else {
            android.text.ClipboardManager clip = (android.text.ClipboardManager) SdkSession
                    .getInstance().getAppContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);

            // 将文本内容放到系统剪贴板里。
            clip.setText(envelopeWord);
        }
    }

    private void recordUse() {
        prefs.edit().putLong("key_use_at", System.currentTimeMillis())
                .putString("key_unused_word", "")
                .apply();
    }

    private boolean hasWord() {
        return !TextUtils.isEmpty(envelopeWord);
    }

    private Intent getAlipayIntent() {
        return SdkSession.getInstance().getAppContext().getPackageManager()
                .getLaunchIntentForPackage("com.eg.android.AlipayGphone");
    }

    private boolean isExpired() {
        long lastUseAt = prefs.getLong("key_use_at", 0);
        return lastUseAt < getDayStartMillis();
    }

    // Start of the current day, in milliseconds.
    private long getDayStartMillis() {
        Calendar cal = Calendar.getInstance();
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        cal.clear();
        // Subtracts the time already past today: at 09:30:15.250 it removes (9*3600+30*60+15)*1000
        // = 34,215,000 ms, giving 00:00:00.250 today, so the current millisecond part remains. The
        // product stays below 86,400,000 and fits an int.
        return System.currentTimeMillis() - (h * 60 * 60 + m * 60 + s) * 1000;
    }
}
