/*
 * Wraps one JSON link entry on top of BaseItem and builds capped lists of them from a JSON array.
 */
package cn.m4399.operate.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkItem extends BaseItem {
	private String link;

	private LinkItem(JSONObject itemJson) {
		super(itemJson);
		link = itemJson.optString("link");
	}

	public static List<LinkItem> parseList(JSONArray itemArray, int num) {
		List<LinkItem> items = new ArrayList<LinkItem>();
		if (itemArray != null && itemArray.length() >0) {
			// Stops at num or the array length, whichever is smaller. For example, num 3 over 5
			// entries gives 3 items, and a num of 0 or less gives an empty list.
			for (int i = 0; i < num && i < itemArray.length(); i++) {
				items.add(new LinkItem(itemArray.optJSONObject(i)));
			}
		}
		return items;
	}

	public String getUrl() {
		return link;
	}
}
