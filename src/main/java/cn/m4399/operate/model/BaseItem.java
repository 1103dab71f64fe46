package cn.m4399.operate.model;

import org.json.JSONObject;

/**
 * A list item read from the server: its name and its picture address as the value.
 */
public class BaseItem extends NameValue {

    public BaseItem(JSONObject itemJson) {
        // Missing keys give empty strings through optString, never null.
        super(itemJson.optString("name"), itemJson.optString("pic"));
    }
}
