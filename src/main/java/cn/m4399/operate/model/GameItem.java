/*
 * Builds recommended-game entries from a server JSON array. Each entry takes its name and picture
 * from the parent and adds a page address and a download address. A missing key reads as an empty
 * string.
 */
package cn.m4399.operate.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A recommended game: its page and its download address.
 */
public class GameItem extends BaseItem {
    private String url;
    private String downloadUrl;

    private GameItem(JSONObject itemJson) {
        super(itemJson);
        url = itemJson.optString("url");
        downloadUrl = itemJson.optString("download_url");
    }

    /**
     * Keeps at most num items, in array order. A null array, or a num of zero or less, gives an
     * empty list. For example, num 3 over a five-item array keeps items 0 to 2, and num 8 over a
     * five-item array keeps all five.
     */
    public static List<GameItem> parseList(JSONArray itemArray, int num) {
        List<GameItem> items = new ArrayList<GameItem>();
        if (itemArray != null) {
            for (int i = 0; i < num && i < itemArray.length(); i++) {
                items.add(new GameItem(itemArray.optJSONObject(i)));
            }
        }
        return items;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
