package cn.m4399.operate.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A game-circle post or question; a new one shows a dot until it is opened.
 */
public class CircleItem {
    private int id;
    private String title;
    private String url;
    private boolean isNew;

    /**
     * Missing fields fall back to 0, empty strings and false.
     */
    private CircleItem(JSONObject itemJson) {
        id = itemJson.optInt("id");
        title = itemJson.optString("title");
        url = itemJson.optString("url");
        // This flag drives the dot, and setNew changes it only in this object.
        isNew = itemJson.optBoolean("is_new");
    }

    public static List<CircleItem> parseList(JSONArray itemArray) {
        List<CircleItem> items = new ArrayList<CircleItem>();
        // A null array gives an empty list, not null.
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length(); i++) {
                items.add(new CircleItem(itemArray.optJSONObject(i)));
            }
        }
        return items;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * @param isNew false once the item has been opened
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
