package cn.m4399.operate.model;

import org.json.JSONObject;

/**
 * A pop the server pushes to the ball: title, text and the page its click opens.
 */
public class PopInfo {
    private String title;
    private String content;
    private String url;

    /**
     * Absent keys become empty strings, so none of the getters returns null.
     */
    public PopInfo(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        url = json.optString("url");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
