/*
 * Reads a fixed set of game-assist link and action strings from a JSON object once, at
 * construction, and exposes them through read-only getters.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

public class GameAssistConfig {
	private String websiteAction;
	private String gameCircleAction;
	private String strategyAction;
	private String recommend;
	private String video;
	private String giftAction;
	private String gameCircleWap;
	private String giftWap;
	private String strategyWap;

	/**
	 * optString returns an empty string for any missing key, so every field is non-null after
	 * construction. A null json argument throws NullPointerException on the first read.
	 */
	public GameAssistConfig(JSONObject json) {
		websiteAction = json.optString("game_assist_website_action");
		gameCircleAction = json.optString("game_assist_game_circle_action");
		strategyAction = json.optString("game_assist_strategy_action");
		recommend = json.optString("game_assist_recommend");
		// The video field is read from the key spelled game_assist_vedio, so a key spelled any
		// other way leaves it empty.
		video = json.optString("game_assist_vedio");
		giftAction = json.optString("game_assist_gift_action");
		gameCircleWap = json.optString("game_assist_game_circle_wap");
		giftWap = json.optString("game_assist_gift_wap");
		strategyWap = json.optString("game_assist_strategy_wap");
	}	

	public String getWebsiteAction() {
		return websiteAction;
	}

	public String getGameCircleAction() {
		return gameCircleAction;
	}

	public String getStrategyAction() {
		return strategyAction;
	}

	public String getRecommend() {
		return recommend;
	}

	public String getVideo() {
		return video;
	}

	public String getGiftAction() {
		return giftAction;
	}

	public String getGameCircleWap() {
		return gameCircleWap;
	}

	public String getGiftWap() {
		return giftWap;
	}

	public String getStrategyWap() {
		return strategyWap;
	}
}
