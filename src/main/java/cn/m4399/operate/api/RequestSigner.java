package cn.m4399.operate.api;

import android.net.Uri;

import com.loopj.android.http.RequestParams;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds request params with a time stamp and a signature over the request's path and params.
 */
public class RequestSigner {

    /**
     * sign = md5(path + "?" + the params sorted by name as k=v joined by "&" + "&time=" + time).
     */
    public static RequestParams buildParams(Map<String, String> params, String url) {
        // The TreeMap sorts keys by name, which the signature depends on. A caller's own "time"
        // key is overwritten by the next line.
        TreeMap<String, String> sorted = new TreeMap<String, String>(params);
        sorted.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        // Only the path is signed, not the host or query. For path /u/check with uid=7 and
        // state=s, the text is "/u/check?state=s&time=T&uid=7".
        StringBuilder plain = new StringBuilder(Uri.parse(url).getPath()).append('?');
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            plain.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            requestParams.put(entry.getKey(), entry.getValue());
        }
        // This drops the trailing '&'. "sign" is added afterwards, so it is never part of its own
        // input.
        requestParams.put("sign", md5(plain.substring(0, plain.length() - 1)));
        return requestParams;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // %032x keeps leading zeros, so the hex is always 32 characters. Signum 1 keeps the
            // digest positive.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
