/*
 * Keeps the logged-in account's state in memory and mirrors it into SdkSession properties under
 * fixed keys. A new instance reloads those keys in its initializer. The JSON methods overwrite
 * fields from server responses and write them back through toMap. logout blanks the account fields
 * after backing them up for restoreState. A SuidStore, created by requestSuid and filled by
 * fetchTempUser, holds the guest suid and a flag that fromJson and resolveSuid use to choose
 * between the guest suid and the real suid.
 */
package cn.m4399.operate.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.api.SuidStore;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import com.ssjjsy.tempaccount.OnGetTempUserCallBack;
import com.ssjjsy.tempaccount.TempUser;
import com.ssjjsy.tempaccount.TempUserManager;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfo {
	private String state;
	private String code;
	private String name;
	private String nick;
	private String uid;
	private String bindedPhone;
	private String serverSerial;
	private String avatar;
	private String accessToken;
	private String accountType;
	private String hello;
	private String suid;
	/**
	 * Guest suid store. It stays null until requestSuid runs, and fromJson only updates suid while
	 * it exists.
	 */
	private SuidStore tempAccount;
	/**
	 * Copy of the identity fields taken at logout and used by restoreState.
	 */
	private UserInfo backup;
	private boolean activated;
	private int phoneBound;// 是否绑定手机
	private boolean idChecked;// 是否已经实名认证过
	private int idCardState;
	private int loginValidateType = -1;// 登录验证类型
	private String loginValidateUrl;// 登录验证网页地址
	private String loginUrl;
	private String loginBackupUrl;
	private String vipQq;
	private String vipQqName;
	private int vipState;

	{
		// This initializer runs on every construction, including the backup copy, so each new
		// UserInfo starts from whatever was last saved to the session. setAccountType here also
		// writes the normalized type back to the session.
		SdkSession session = SdkSession.getInstance();
		state = session.get("state", "");
		code = session.get("code", "");
		name = session.get("USER_NAME", "");
		nick = session.get("NICK", "");
		uid = session.get("UID", "");
		bindedPhone = session.get("bindedphone", "");
		serverSerial = session.get("SERVER_SERIAL", "");
		avatar = "";
		accessToken = session.get("access_token", "");
		setAccountType(session.get("account_type", ""));
		suid = session.get("suid", "-1");
		hello = "";

		idChecked = Boolean.parseBoolean(session.get("id_checked", "false"));
		// parseInt throws NumberFormatException if the stored text is not an integer.
		idCardState = Integer.parseInt(session.get("idcard_state", "0"));

		activated = Boolean.parseBoolean(session.get("activated", "false"));
		phoneBound = Integer.parseInt(session.get("phone_bound", "-1"));
	}

	/**
	 * org.json's isNull is true both for an absent key and for an explicit null, so either case
	 * falls back to the username.
	 */
	private String parseNick(JSONObject json) {
		if (json.isNull("nick"))
			return json.optString("username", "");
		return json.optString("nick", "");
	}

	/**
	 * Overwrites every account field from a server response but does not persist it, which is left
	 * to save or saveFromJson. serverSerial is reset to 0, and a missing account_type becomes 4399
	 * without normalization.
	 */
	public UserInfo fromJson(JSONObject json) {
		state = json.optString("state", "");
		code = json.optString("code", "");
		name = json.optString("username", "");
		nick = parseNick(json);
		uid = json.optString("uid", "");
		bindedPhone = json.optString("bindedphone", "");
		avatar = json.optString("avatar_middle", "");
		hello = json.optString("hello", "");
		accessToken = json.optString("access_token", "");
		accountType = json.optString("account_type", "4399");
		serverSerial = "0";
		activated = json.optBoolean("activated", false);
		phoneBound = json.optInt("phone_bound", -1);
		idChecked = json.optBoolean("id_checked", false);
		idCardState = json.optInt("idcard_state", 0);
		vipState = json.optInt("vip_state", 0);
		vipQq = json.optString("vip_qq", "");
		vipQqName = json.optString("vip_qq_name", "");
		// The suid is taken from the response only after requestSuid has created the store;
		// otherwise the old suid stays. For example, a stored guest suid of 123 and a response
		// suid of 123 set the flag, so resolveSuid then returns the real suid.
		if (tempAccount != null) {
			String cur_suid = tempAccount.getSuid();
			suid = json.optString("suid", "");
			if (TextUtils.equals(suid, cur_suid)) {
				// 返回的suid与本地游客suid相同时设置标志
				tempAccount.setFlag(true);
			}
		}
		return this;
	}

	/**
	 * Writes the 14 entries returned by toMap into the session in one call.
	 */
	public UserInfo save() {
		SdkSession.getInstance().putAllProperties(toMap());
		return this;
	}

	public UserInfo saveFromJson(JSONObject json) {
		fromJson(json);
		save();
		return this;
	}

	/**
	 * Uses the same field mapping as fromJson, except that the account type is forced to 4399 and
	 * neither suid nor serverSerial is touched. The result is persisted immediately.
	 */
	public UserInfo loginFromJson(JSONObject json) {
		state = json.optString("state", "");
		code = json.optString("code", "");
		name = json.optString("username", "");
		nick = parseNick(json);
		uid = json.optString("uid", "");
		bindedPhone = json.optString("bindedphone", "");
		avatar = json.optString("avatar_middle", "");
		hello = json.optString("hello", "");
		accessToken = json.optString("access_token", "");
		accountType = "4399";
		activated = json.optBoolean("activated", false);
		phoneBound = json.optInt("phone_bound", -1);
		idChecked = json.optBoolean("id_checked", false);
		idCardState = json.optInt("idcard_state", 0);
		vipState = json.optInt("vip_state", 0);
		vipQq = json.optString("vip_qq", "");
		vipQqName = json.optString("vip_qq_name", "");
		SdkSession.getInstance().putAllProperties(toMap());
		return this;
	}

	public UserInfo saveFromJsonWithTag(JSONObject json, String pluginTag) {
		saveFromJson(json);
		return this;
	}

	/**
	 * Unlike fromJson, a missing state or code keeps its current value and nick is not derived
	 * from username. suid is always replaced, becoming empty when absent, and the guest flag is
	 * left alone. The result is persisted.
	 */
	public UserInfo refreshFromJson(JSONObject json) {
		state = json.optString("state", state);
		code = json.optString("code", code);
		nick = json.optString("nick", "");
		uid = json.optString("uid");
		suid = json.optString("suid", "");
		bindedPhone = json.optString("bindedphone", "");
		name = json.optString("username", "");
		avatar = json.optString("avatar_middle", "");
		hello = json.optString("hello", "");
		accessToken = json.optString("access_token", "");
		accountType = json.optString("account_type", "4399");
		activated = json.optBoolean("activated", false);
		phoneBound = json.optInt("phone_bound", -1);
		idChecked = json.optBoolean("id_checked", false);
		idCardState = json.optInt("idcard_state", 0);

		vipState = json.optInt("vip_state", 0);
		vipQq = json.optString("vip_qq", "");
		vipQqName = json.optString("vip_qq_name", "");
		SdkSession.getInstance().putAllProperties(toMap());
		return this;
	}

	/**
	 * Backs up first, then blanks the identity fields and persists them. The suid, activation,
	 * phone, ID and VIP fields keep their values.
	 */
	public UserInfo logout() {
		backupState();
		state = "";
		code = "";
		name = "";
		nick = "";
		uid = "";
		bindedPhone = "";
		serverSerial = "0";
		avatar = "";
		hello = "";
		accessToken = "";
		accountType = "";
		SdkSession.getInstance().putAllProperties(toMap());
		return this;
	}

	/**
	 * Only a non-empty state is backed up, so a second logout keeps the earlier backup instead of
	 * replacing it with blanks.
	 */
	private void backupState() {
		if (!TextUtils.isEmpty(state)) {
			// Constructing the copy also runs the initializer, which reads the session. The fields
			// copied below then override what it loaded.
			backup = new UserInfo();
			backup.state = this.state;
			backup.code = this.code;
			backup.name = this.name;
			backup.nick = this.nick;
			backup.uid = this.uid;
			backup.bindedPhone = this.bindedPhone;
			backup.serverSerial = this.serverSerial;
			backup.avatar = this.avatar;
			backup.hello = this.hello;
			backup.accessToken = this.accessToken;
			backup.accountType = this.accountType;
		}
	}

	/**
	 * Restores only in memory: the session keeps the blanked values until save is called.
	 */
	public void restoreState() {
		if (backup != null) {
			state = backup.state;
			code = backup.code;
			name = backup.name;
			nick = backup.nick;
			uid = backup.uid;
			bindedPhone = backup.bindedPhone;
			serverSerial = backup.serverSerial;
			avatar = backup.avatar;
			hello = backup.hello;
			accessToken = backup.accessToken;
			accountType = backup.accountType;
		}
	}

	@SuppressLint("DefaultLocale")
	private String normalizeAccountType(String account_type) {
		// The comparison is case-insensitive through toLowerCase. For example, QQ becomes qq,
		// while an empty string or any unlisted value becomes unknow.
		if (account_type.toLowerCase().equals("4399")) {
			return "4399";
		} else if (account_type.toLowerCase().equals("qq")) {
			return "qq";
		} else if (account_type.toLowerCase().equals("weibo")) {
			return "weibo";
		} else {
			return "unknow";
		}
	}
	
	/**
	 * 申请存储权限后获取游客对象，完成后回调初始化监听。
	 * @param onInitListener 初始化接口的回调
	 */
	public void requestSuid(final BaseInitListener onInitListener) {
		// Each call replaces any earlier store with a new SuidStore.
		tempAccount = new SuidStore();
		// If storage read permission is denied, the game quits and the init listener is not
		// called.
		SdkSession.getInstance().getPermissionHelper().requestPermission(SdkSession.getInstance().getAppContext(), new PermissionCallback() {
			
			@Override
			public void onGranted() {
				// 获取游客号
				String curTempUser = tempAccount.getSuid();
				// An empty suid or -1 (which the fetch callbacks store on failure or cancel)
				// triggers a new fetch, while 0 does not. The listener is then called with 0, true
				// and an empty string whether or not a fetch was started.
				if (TextUtils.isEmpty(curTempUser) || "-1".equals(curTempUser)) {
					// 本地没有有效的游客suid时获取游客用户
					fetchTempUser();
				}
				// 标记init结束
				onInitListener.onResult(new ActionResult(0, true, ""));
			}
			
			@Override
			public void onDenied() {
				SdkSession.getInstance().quitGame();
			}
		}, ResourceUtils.getString("m4399_rationale_storage_permission_for_config"),
				"android.permission.READ_EXTERNAL_STORAGE"); 
			
		
	}
	
	
	/*
	 * 获取游客对象
	 */
	private void fetchTempUser() {
		// A null user stores 0. A user with a CP uid stores 0 and sets the flag. Any other user
		// stores its own suid. Failure or cancel stores -1.
		OnGetTempUserCallBack cb = new OnGetTempUserCallBack() {

			@Override
			public void onSucceed(TempUser user) {
				if (user == null) {
					// 无法获取到游客
					tempAccount.setSuid("0");
				} else if (!TextUtils.isEmpty(user.getCpUid())) {
					tempAccount.setSuid("0");
					tempAccount.setFlag(true);
				} else {
					String new_suid = user.getSuid();
					// When the fetched suid differs from the stored one, the flag is cleared, so
					// resolveSuid returns the guest suid until a login response matches it.
					if (new_suid != null && !new_suid.equals(tempAccount.getSuid())) {
						// 当前使用的suid不等于本地游客suid
						tempAccount.setFlag(false);
					}
					tempAccount.setSuid(user.getSuid());
				}
				Logger.debug("OnGetTempUserCallBack, onSucceed: " + user);
			}

			@Override
			public void onFailed(int errorCode, String message) {
				tempAccount.setSuid("-1");
				Logger.debug("OnGetTempUserCallBack, onFailed: [" + errorCode + ", " + message + "]");
			}

			@Override
			public void onCancel() {
				tempAccount.setSuid("-1");
				Logger.debug("OnGetTempUserCallBack, onCacel...");
			}
		};

		// The game key from the OperateCenter config is set on TempUserManager before the request
		// is made.
		TempUserManager.setGameKey(OperateCenter.getInstance().getConfig().getGameKey());
		TempUserManager.setDebug(false);
		TempUserManager.getTempUser(SdkSession.getInstance().getAppContext(), 30000L, cb);	
	}

	/**
	 * 获取当前suid：标志未设置时返回游客suid，否则返回真实suid，都没有时返回空串
	 */
	public String resolveSuid() {
		// Returns empty when guest accounts are disabled for the game. When they are enabled and
		// the flag is clear, it returns the stored guest suid. When the flag is set, it returns
		// the suid from the last response, or empty only if that is null.
		String cur_suid = "";
		if (SdkSession.getInstance().getGameInfo().isTempAccountEnabled()) {
			cur_suid = tempAccount.getSuid();

			// 如果标志未设置，则表示直接使用游客账号
			if (!tempAccount.isFlagSet()) {
				return cur_suid;
			}
			// 返回用户真实账号suid
			String real_suid = getSuid();
			if (real_suid != null) {
				return real_suid;
			}
		}
		return "";
	}

	/**
	 * toUser, toUserModel and toUserSnapshot pass the same ten values to User, but only
	 * toUserSnapshot reads suid through the synchronized getter.
	 */
	public User toUser() {
		return new User(uid, suid, name, nick, state, activated, phoneBound, idChecked, bindedPhone, vipState);
	}

	public String getState() {
		return state;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getNick() {
		return nick;
	}

	public String getUid() {
		return uid;
	}

	public String getBindedPhone() {
		return bindedPhone;
	}

	public String getServerSerial() {
		return serverSerial;
	}

	/**
	 * Updates the field and the SERVER_SERIAL session key together, so the value survives a
	 * reload. fromJson and logout reset it to 0.
	 */
	public void setServer(String serverSerial) {
		this.serverSerial = serverSerial;
		SdkSession.getInstance().setProperty("SERVER_SERIAL", serverSerial);
	}

	public User toUserModel() {
		return new User(uid, suid, name, nick, state, activated, phoneBound, idChecked, bindedPhone, vipState);
	}

	public String getAvatar() {
		return avatar;
	}

	public String getHello() {
		return hello;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * An empty type reads as unknow, matching normalizeAccountType.
	 */
	public String getAccountType() {
		return StringUtils.isEmpty(accountType) ? "unknow" : accountType;
	}

	public void setAccountType(String type) {
		accountType = normalizeAccountType(type);
		SdkSession.getInstance().setProperty("account_type", accountType);
	}

	public final synchronized String getSuid() {
		return suid;
	}

	/**
	 * The keys match those the initializer reads back, so a saved map restores the same account in
	 * a new instance. Booleans and ints are stored as text, such as false or -1, and the VIP,
	 * avatar and hello values are not included.
	 */
	public HashMap<String,String> toMap(){
		HashMap<String,String> userMap=new HashMap<String,String>();
		userMap.put("USER_NAME", getName());
		userMap.put("NICK", getNick());
		userMap.put("UID", getUid());
		userMap.put("suid", getSuid());
		userMap.put("state", getState());
		userMap.put("code", getCode());
		userMap.put("bindedphone", getBindedPhone());
		userMap.put("access_token", getAccessToken());
		userMap.put("account_type", getAccountType());
		userMap.put("SERVER_SERIAL", getServerSerial());
		userMap.put("id_checked", isIdChecked() + "");
		userMap.put("idcard_state", getIdCardState() + "");
		userMap.put("phone_bound", getPhoneBound() + "");
		userMap.put("activated", isActivated() + "");
		return userMap;
	}
	
	@Override
	public String toString() {
		return "UserInfo [state=" + state + ", code=" + code + ", name=" + name + ", nick=" + nick + ", uid=" + uid
				+ ", bindedPhone=" + bindedPhone + ", server=" + serverSerial + ", avatar=" + avatar + ", loginValidateType=" + loginValidateType
				+ ", loginValidateUrl=" + loginValidateUrl + ", accessToken=" + accessToken + ", accountType=" + accountType
				+ ", gzUid=" + suid + "]";
	}

	public boolean isActivated() {
		return activated;
	}

	/**
	 * These setters write the new value to the session immediately, under the same key that toMap
	 * and the initializer use.
	 */
	public void setActivated(boolean activated) {
		this.activated = activated;
		SdkSession.getInstance().setProperty("activated", activated + "");
	}

	/**
	 * 是否实名认证
	 * @return 是否实名认证
	 */
	public boolean isIdChecked() {
		return idChecked;
	}

	/**
	 * 修改用户是否实名验证,修改后同时保存到会话属性
	 * @param idChecked 是否已经实名认证过
	 */
	public void setIdChecked(boolean idChecked) {
		this.idChecked = idChecked;
		SdkSession.getInstance().setProperty("id_checked", idChecked + "");
	}

	public int getIdCardState() {
		return idCardState;
	}

	public void setIdCardState(int idCardState) {
		this.idCardState = idCardState;
		SdkSession.getInstance().setProperty("idcard_state", idCardState + "");
	}

	public String getVipQq() {
		return vipQq;
	}

	public int getVipState() {
		return vipState;
	}

	public void setVipState(int vipState) {
		this.vipState = vipState;
		// vip_state is written here but is not read back by the initializer, so a new instance
		// starts with 0.
		SdkSession.getInstance().setProperty("vip_state", vipState + "");
	}

	public String getVipQqName() {
		return vipQqName;
	}

	public int getPhoneBound() {
		return phoneBound;
	}

	public void setPhoneBound(int phoneBound) {
		this.phoneBound = phoneBound;
		SdkSession.getInstance().setProperty("phone_bound", phoneBound + "");
	}

	public User toUserSnapshot() {
		return new User(getUid(), getSuid(), getName(), getNick(), getState(), isActivated(), getPhoneBound(), isIdChecked(), getBindedPhone(), getVipState());
	}

	/**
	 * 保存VIP红点的状态
	 * @param shown
	 */
	public void setVipPercenterShown(boolean shown) {
		// The key is the account name plus a fixed suffix, so each name has its own flag. After
		// logout the name is empty and the key is just the suffix.
		SdkSession.getInstance().setProperty(name + vipDotPercenterSuffix, shown + "");
	}

	/**
	 * 保存VIP弹窗标志的状态
	 * @param shown
	 */
	public void setVipPopShown(boolean shown) {
		SdkSession.getInstance().setProperty(name + vipDotPopKeySuffix, shown + "");
	}

	/**
	 * VIP弹窗是否弹过
	 */
	public boolean isVipPopShown() {
		String isShown = SdkSession.getInstance().get(name + vipDotPopKeySuffix, "false");
		return Boolean.parseBoolean(isShown);
	}

	/**
	 * 登录验证类型
	 */
	public int getLoginValidateType() {
		return loginValidateType;
	}

	/**
	 * The login validation type and the login URLs live only in memory and are never saved to the
	 * session.
	 */
	public void setLoginValidateType(int loginValidateType) {
		this.loginValidateType = loginValidateType;
	}
	//登录验证请求地址
	public String getLoginValidateUrl() {
		return loginValidateUrl;
	}

	public void setLoginValidateUrl(String loginValidateUrl) {
		this.loginValidateUrl = loginValidateUrl;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
	
	public String getLoginBackupUrl() {
		return loginBackupUrl;
	}

	public void setLoginBackupUrl(String loginBackupUrl) {
		this.loginBackupUrl = loginBackupUrl;
	}
	/**
	 * Returns a User snapshot, not a UserInfo copy, so callers cast the result to User.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return toUserSnapshot();
	}
	/**
	 * Suffixes appended to the account name to build the per-account VIP flag keys.
	 */
	public static String vipDotPopKeySuffix = "VIP_DOT_POP_KEY_SUFFIX", vipDotPercenterSuffix = "VIP_DOT_PERCENTER_SUFFIX";
}
