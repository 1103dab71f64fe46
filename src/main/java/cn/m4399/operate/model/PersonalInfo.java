/*
 * Extracts real name, birthday, QQ and phone from JSON into fields, each defaulting to an empty
 * string when its key is absent.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

public class PersonalInfo {
	private String realname;
	private String birthday;
	private String qq;
	private String phone;

	public PersonalInfo(JSONObject json) {
		realname = json.optString("personal_realname", "");
		birthday = json.optString("personal_birthday", "");
		qq = json.optString("personal_qq", "");
		phone = json.optString("personal_phone", "");
	}

	public String getRealname() {
		return realname;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getPhone() {
		return phone;
	}

	public String getQq() {
		return qq;
	}
}
