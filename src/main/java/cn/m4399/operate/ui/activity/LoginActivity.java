/*
 * Runs the SDK's sign-in screen and reports the outcome to LoginResultHandler before closing.
 * onCreate first restores the screen orientation. It then does one of two things: it hands sign-in
 * to the game-centre app, when the session's game info enables that and the app answers the OAUTH
 * action, or it shows a CustomWebFragment that loads the login URL. The app's reply reaches
 * onActivityResult, and loginWithSso trades its refresh token with the server. The web route ends
 * when the page reaches the OAuth callback URL, whose HTML goes to the LoginNativeInterface
 * bridge.
 */
package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.LoginErrorListener;
import cn.m4399.operate.control.accountcenter.LoginResultHandler;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.control.accountcenter.WebJsBridge;
import cn.m4399.operate.model.SdkConfig;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebViewCallbacks;
import cn.m4399.operate.util.ExpiryChecker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PreferenceFile;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
	/**
	 * Set only on the web route, so it stays null when the game-centre app handles sign-in;
	 * onKeyDown relies on that null.
	 */
	private CustomWebFragment customWebFragment;
	/**
	 * Read from the "login_url" extra; onReceivedError overwrites it with backupUrl, and that is
	 * how the fallback remembers it has already happened.
	 */
	private String loginUrl;
	private String backupUrl;

	private FtnnProgressDialog progressDialog;
	/**
	 * Installed on the fragment in initWebView; its page-start and page-finish hooks watch for the
	 * OAuth callback URL.
	 */
	private WebViewCallbacks customWebClient = new WebViewCallbacks() {
		@Override
		public boolean shouldOverrideUrlLoading(CustomWebFragment fragment,
				WebView view, String url) {
			return super.shouldOverrideUrlLoading(fragment, view, url);
		}

		@Override
		public void onPageStarted(CustomWebFragment fragment, WebView view,
				String url, Bitmap favicon) {
			// The window is hidden as soon as the callback page starts to load, so its raw body is
			// never shown while it is parsed.
			if (url.startsWith(ApiUrls.oauthCallbackUrl)) {
				LoginActivity.this.setVisible(false);
			}
			super.onPageStarted(fragment, view, url, favicon);
		};

		@Override
		public void onPageFinished(CustomWebFragment fragment, WebView view,
				String url) {
			// 获取UA
			String userAgent = view.getSettings().getUserAgentString();
			// 拦截登录回调页面url，解析用户信息
			if (url.startsWith(ApiUrls.oauthCallbackUrl)) {
				Logger.info("onPageFinished:Finish URL=" + url);
				// 通知webivew解析内容
				view.loadUrl("javascript:window.LoginNativeInterface"
						+ ".parseLoginResponse(document.body.innerHTML);");
				// The JavaScript call is queued before finish(), so the page body still reaches
				// the LoginUrlHandler that initWebView registered as LoginNativeInterface.
				finish();
			}
			super.onPageFinished(fragment, view, url);
		}

		@Override
		public void onReceivedError(CustomWebFragment fragment, WebView view,
				int errorCode, String description, String failingUrl) {
			super.onReceivedError(fragment, view, errorCode, description,
					failingUrl);
			// Falls back to the backup URL only once: after the switch the two URLs are the same,
			// so a later error on the backup page leaves it as it is.
			if (!loginUrl.equals(backupUrl)) {
				view.loadUrl(backupUrl);
				loginUrl = backupUrl;
			}
		}

		@Override
		public void onCloseWebView(CustomWebFragment fragment) {
			// The page's close button reports failure with code 18, the same code as a cancelled
			// game-centre sign-in.
			finishWithResult(false, 18, null);
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SDK会被重启场景
		if (ExpiryChecker.isConfigMissing()) {

			// 初始化传递的配置为屏幕方向
			PreferenceFile shared = new PreferenceFile(this,
					"device");
			// The stored orientation is a string under "screen_orientation" in the "device"
			// preference file. When it is empty or absent, landscape is used; otherwise the string
			// is parsed as the int constant, so "1" gives 1.
			String orientation = shared
					.getProperty("screen_orientation");
			setRequestedOrientation(TextUtils.isEmpty(orientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: Integer.parseInt(orientation));
			// 初始化Resource工具类
			ResourceUtils.init(this);

		} else {
			// 设置Activity显示方向
			setRequestedOrientation(OperateCenter.getInstance().getConfig()
					.getOrientation());
		}

		// The translucent theme is applied after super.onCreate, and no content view is set on
		// this route, so only the game-centre screen is seen.
		if (isGameboxOauthAvailable()) {
			setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			final SdkConfig gameInfo = SdkSession.getInstance().getGameInfo();
			final String gameKey = OperateCenter.getInstance().getConfig()
					.getGameKey();
			final String chanelId = SdkSession.getInstance().getGameInfo()
					.getChannelId();
			// The package is set so that only the game-centre app receives the extras; the game id
			// is parsed to an int, with 0 passed as the fallback.
			Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
			intent.setPackage("com.m4399.gamecenter");
			intent.putExtra("client_id", gameInfo.getClientId());
			intent.putExtra("game_id", StringUtils.toInt(
					gameInfo.getGameId(), 0));
			intent.putExtra("device_id", SdkSession.getInstance()
					.getDeviceInfo().getId());
			intent.putExtra("game_key", gameKey);
			intent.putExtra("channel", chanelId);
			Logger.debug("Gamebox oauth2 params: %s", intent.toString());
			// onActivityResult never checks requestCode, so this reply is handled the same way as
			// one started from WebJsBridge with the same code 0.
			startActivityForResult(intent, 0);
		} else {
			// Both URLs must be read before initWebView, which loads loginUrl and hands both to
			// LoginUrlHandler.
			loginUrl = getIntent().getStringExtra("login_url");
			backupUrl = getIntent().getStringExtra("backup_url");
			setContentView(ResourceUtils
					.getLayoutId("m4399_ope_activity_login"));
			initWebView();
		}
	}

	/**
	 * 是否可通过游戏盒进行授权登录
	 */
	private boolean isGameboxOauthAvailable() {
		// 是否聚合登录，开关
		if (SdkSession.getInstance().getGameInfo() == null
				|| !SdkSession.getInstance().getGameInfo().isGameboxOauthEnabled()) {
			return false;
		}

		// The action is resolved without a package, so this returns true only when the default
		// handler lies in the game-centre app; when no app or another app claims the action, the
		// web page is used instead.
		Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
		ComponentName cn = intent.resolveActivity(getPackageManager());
		return cn != null
				&& "com.m4399.gamecenter"
						.equals(cn.getPackageName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Three early exits report failure with code 18: a cancel, any other non-OK code, or OK
		// with no data.
		if (Activity.RESULT_CANCELED == resultCode) {
			finishWithResult(false, 18, null);
			return;
		}

		if (Activity.RESULT_OK != resultCode) {
			Logger.info("RESULT_CODE:OTHER");
			finishWithResult(false, 18, null);
			return;
		}

		if (data == null) {
			Logger.info("RESULT_DATA:NULL");
			finishWithResult(false, 18, null);
			return;
		}

		// RESULT_OK
		Logger.debug(data.getExtras().keySet().toString());
		{
			String refreshToken = "";
			String account_type = "";
			String uid = "";

			Logger.debug(data.toString());
			// getStringExtra returns null when an extra is absent, so the "" defaults above do not
			// survive for these two.
			refreshToken = data.getStringExtra("refresh_token");
			account_type = data.getStringExtra("account_type");

			final String udid = data.getStringExtra("udid");
			Logger.debug("%s", udid);
			// The udid is stored on the session's device info before the token exchange, so it is
			// kept whatever the server answers.
			SdkSession.getInstance().getDeviceInfo().setUdid(udid);

			if (data.hasExtra("uid")) {
				// uid可能以字符串或长整型传入
				uid = String.valueOf(data.getExtras().get("uid"));
			}
			loginWithSso(refreshToken, uid, account_type);
		}
	}

	private void loginWithSso(String refreshToken, final String uid,
			final String accountType) {
		// The dialog is only created here; the handler's onStart shows it and its onFinish
		// dismisses it.
		progressDialog = new FtnnProgressDialog(this,
				ResourceUtils.getString("m4399_ope_loading_page"));
		HttpClient httpClient = new HttpClient();

		final RequestParams params = new RequestParams();

		// Request fields are the refresh token, a device JSON built around the uid, and "suid"
		// only when the game info requires it.
		params.add("refresh_token", refreshToken);
		params.add("device",
				SdkSession.getInstance().buildJsonWithUid(uid));
		// 登录后带上当前渠道信息
		if (SdkSession.getInstance().getGameInfo().isSuidRequired()) {
			params.put("suid", SdkSession.getInstance().getUserInfo()
					.resolveSuid());
		}

		Logger.debug("SSO Login: " + ApiUrls.oauthRefreshInfoUrl);

		httpClient.post(ApiUrls.oauthRefreshInfoUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Logger.info("SSO LOGIN SUCCESS RESULT: " + response);
						boolean isLoginSucceeded = false;

						UserInfo userInfo = null; // 已登录用户
						// do/while(false) lets each break skip to the failure branch. Success
						// needs code 200 and a "result" object, so {"code":200} with no result
						// still finishes with code 17.
						do {
							int code = response.optInt("code");

							if (code != 200) {
								break;
							}

							JSONObject loginData = response
									.optJSONObject("result");

							if (loginData == null) {
								break;
							}

							userInfo = SdkSession
									.getInstance()
									.getUserInfo()
									.saveFromJsonWithTag(loginData, accountType);

							isLoginSucceeded = true;
						} while (false);

						if (isLoginSucceeded) {
							// The UserInfo just saved from the result is passed on with code 16.
							finishWithResult(true, 16,
									userInfo);
						} else {
							finishWithResult(false,
									17, null);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String errorResponse, Throwable e) {
						Logger.info("SSO LOGIN FAILURE RESULT: " + errorResponse);
						// A transport failure ends with code 17, the same as a rejected response.
						finishWithResult(false,
								17, null);
					}

					@Override
					public void onStart() {
						progressDialog.show();
						super.onStart();
					}

					@Override
					public void onFinish() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						super.onFinish();
					}

				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the fragment only on the web route; super.onKeyDown is not called
		// on either route.
		if (keyCode == KeyEvent.KEYCODE_BACK && customWebFragment != null) {
			customWebFragment.handleBack();
		}
		return false;
	}

	/**
	 * 初始化内置的WebView
	 */
	private void initWebView() {

		// Title, container, buttons, bridges and callbacks are all set before loadUrl, and the
		// fragment is added to the container last.
		customWebFragment = new CustomWebFragment();

		customWebFragment.setTitle(ResourceUtils
				.getString("m4399_ope_login_title"));
		// Back closes the login page instead of going back in its history.
		customWebFragment.setCloseOnBack(true);
		customWebFragment.setContainerId(ResourceUtils
				.getId("framelayout"));
		customWebFragment.setRightButton(ResourceUtils
				.getString("m4399_ope_back"));

		LoginUrlHandler htmlHandler = new LoginUrlHandler();
		htmlHandler.setUrl(loginUrl, backupUrl);
		// A parse failure finishes the activity and shows the message as a toast; this path does
		// not go through finishWithResult, so LoginResultHandler is not told.
		htmlHandler.setListener(new LoginErrorListener() {

			@Override
			public void onLoginFailed(String message) {
				finish();
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG)
						.show();

			}

		}, LoginActivity.this);

		// 登录处理器
		customWebFragment.addJavascriptInterface(htmlHandler,
				"LoginNativeInterface");
		// The page's buttons for the game-centre app: sign in through it (its reply comes back as
		// request code 0), or fetch it.
		customWebFragment.addJavascriptInterface(new WebJsBridge(this), "WebJsBridge");

		customWebFragment.setWebViewCallbacks(customWebClient);
		customWebFragment.loadUrl(loginUrl);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.add(ResourceUtils
				.getId("framelayout"), customWebFragment);
		// commitAllowingStateLoss lets the transaction commit even after the activity's state has
		// been saved.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 通知登录结果并关闭页面
	 * 
	 * @param result
	 *            登录情况
	 * @param code
	 *            结果码
	 * @param userInfo
	 *            登录成功时的用户，登录失败时为null
	 */
	private void finishWithResult(boolean result, int code, UserInfo userInfo) {
		// The listener is notified before finish(), with this activity passed to it.
		LoginResultHandler.notifyLoginResult(result, code, userInfo,
				LoginActivity.this);
		finish();
	}

}
