/*
 * Hosts the SDK's personal-centre pages, choosing the first one from the FRG_TYPE extra and
 * placing it in the framelayout container. Web pages are CustomWebFragments whose close button
 * pops the back stack or ends the activity. onActivityResult routes three request codes: a picked
 * image for ShareDialog, a reply for the registered ResultCallback, and an account switch. For the
 * switch, switchUser trades the refresh token with the server and then updates the session and
 * informs the game and the visible fragment. onDestroy may hide the floating ball's message entry
 * and may start AuthActivity for a pending screenshot.
 */
package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.m4399.common.BaseInitListener;
import cn.m4399.common.ActionResult;
import cn.m4399.common.http.HttpClient;
import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.control.accountcenter.ComplaintsCallback;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.IndexFragment;
import cn.m4399.operate.ui.fragment.WebViewCallbacks;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.recharge.model.RechargeEnvironment;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 个人中心页面
 * 
 */
public class UserCenterActivity extends FragmentActivity {

	/**
	 * Public and static; onDestroy reads it, then clears it after starting AuthActivity with
	 * "screenshot_request", so each request is acted on once.
	 */
	public static boolean screenshotPending = false;

	/**
	 * Implemented by fragments; switchUser checks the first fragment in the manager against these
	 * two interfaces to decide how to show progress and success.
	 */
	public interface SwitchUserSuccessView {
		void onSwitchUserSucceeded();
	}

	public interface SwitchUserListener {
		void showLoading(int parts);

		void hideLoading();

		void onSwitchUserFinished();
	}

	/**
	 * Invoked for request code 1001; the default does nothing until setResultCallback replaces it.
	 */
	public interface ResultCallback {
		void onResult();
	}

	/**
	 * Kept after onCreate so that onDestroy knows whether the message page (type 2) was shown.
	 */
	private int fragmentType = 0;
	private String messageUrl;

	private ResultCallback resultCallback = new ResultCallback() {
		@Override
		public void onResult() {

		}
	};

	public void setResultCallback(ResultCallback resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this reports true, no orientation, fragment or layout is set up.
		if (ExpiryChecker.finishIfExpired(this)) {
			return;
		}

		setRequestedOrientation(OperateCenter.getInstance().getConfig()
				.getOrientation());
		fragmentType = getIntent().getIntExtra("FRG_TYPE", 0);
		// With no page to show (see createFragment) the activity closes.
		Fragment fragment = createFragment();
		if (fragment == null) {
			finish();
			return;
		}
		// The transaction runs later on the main thread, after setContentView has created the
		// framelayout container that it targets.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(ResourceUtils
						.getId("framelayout"),fragment)
				.commitAllowingStateLoss();

		setContentView(ResourceUtils
				.getLayoutId("m4399_ope_activity_usercenter"));
	}

	private Fragment createFragment() {
		Fragment fragment = null;

		// 0 and any unknown value give IndexFragment; 1 gives the coupon list; 2 gives the message
		// page from MSG_URL; 3 gives the coupon guide page. Types 2 and 3 yield null when a
		// CustomWebFragment is already showing, and type 2 also yields null when MSG_URL is
		// missing.
		switch (fragmentType) {
		case 0:
			fragment = new IndexFragment();
			break;

		case 1:
			fragment = new CouponListFragment();
			break;

		case 2:
			// 浮标：消息列表页
			messageUrl = getIntent().getStringExtra("MSG_URL");

			if (messageUrl == null) {

				break;
			}
			fragment = createWebFragment(
					messageUrl,
					ResourceUtils.getString("m4399_ope_usercenter_information_center"));
			break;

		case 3:
			// 我的优惠页面跳转教程页面
			fragment = createWebFragment(RechargeEnvironment.getInstance().getUrlConfig()
					.getCouponUrl(),
					ResourceUtils.getString("m4399_ope_coupon_how_to_get"));
			break;

		default:
			fragment = new IndexFragment();
			break;
		}

		return fragment;
	}

	/**
	 * 创建web fragment
	 * 
	 * @param url
	 *            要加载的模块url
	 * @param title
	 *            要显示的标题
	 * @return 返回初始化后的fragment，如果已存在则返回null
	 */
	public CustomWebFragment createWebFragment(String url, String title) {
		// 仅一个
		if (CustomWebFragment.isShowing()) {
			// A null return means another web page is open; onCreate then finishes the activity.
			return null;
		}
		CustomWebFragment fragment = new CustomWebFragment();

		fragment.setTitle(title);
		fragment.setUrl(url);
		fragment.setContainerId(
				ResourceUtils
						.getId("framelayout"));

		// webview按钮显示控制
		// closeMessage
		fragment.enableCloseMessage();

		fragment.setWebViewCallbacks(new WebViewCallbacks() {
			@Override
			public void onCloseWebView(CustomWebFragment fragment) {
				super.onCloseWebView(fragment);
				// Default close handling runs first; the page is then removed, or the whole
				// activity ends when it is the last page.
				popBackStackOrFinish();
			}
		});

		/*
		 * 举报内容提交成功后接口 windows.objectName.callback成功后页面跳转
		 */
		ComplaintsJSHandler complaintsHandler = new ComplaintsJSHandler();
		// The page calls this bridge as CommitComplaintsSuccess; a successful complaint closes the
		// whole activity, not just this page.
		fragment.addJavascriptInterface(complaintsHandler,
				"CommitComplaintsSuccess");
		complaintsHandler.setListener(new ComplaintsCallback() {

			@Override
			public void onCommitSuccess() {
				// 返回关闭弹出框
				UserCenterActivity.this.finish();
			}
		});

		return fragment;
	}

	private void popBackStackOrFinish() {
		FragmentManager fm = getSupportFragmentManager();
		// A single fragment means there is nothing underneath to go back to, so the activity is
		// finished instead of popping.
		if (fm.getFragments().size() == 1) {
			// 只有一个fragment，关闭activity
			finish();
		} else {
			fm.popBackStack();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 8888 passes the picked image's URI to the open ShareDialog and ignores a reply with no
		// data; 6666 switches account on RESULT_OK with data; any other 6666 outcome counts as a
		// cancel.
		if (requestCode == 8888) {
			if (data != null) {
				Uri uri = data.getData();
				ShareDialog.current.onImageSelected(uri);
			}
		} else if (requestCode == 1001) {
			resultCallback.onResult();
		} else if (requestCode == 6666) {
			if (resultCode == Activity.RESULT_OK) { // 修改refreshToken
				if (data != null) {
					final String refreshToken = data
							.getStringExtra("refresh_token");
					final String accountType = data
							.getStringExtra("account_type");
					String uid = "";
					if (data.hasExtra("uid")) {
						// uid may arrive as a String or as a long; either is read as its text.
						uid = String.valueOf(data.getExtras().get("uid"));
					}
					Logger.debug("After account changed: [" + accountType
							+ ", " + uid + "]");
					switchUser(refreshToken, uid, accountType);
				} else {
					// 什么都没拿到，按取消处理
					onSwitchUserCancelled();
				}
			} else { // 不修改refreshToken
				onSwitchUserCancelled();
			}
		}
	}

	/**
	 * 通过refresh_token换取用户信息， 如果个人中心已经显示，使用该refresh_token重新刷新个人中心界面
	 * 
	 * @param refreshToken
	 *            从refresh_token剥离后的token
	 */
	private void switchUser(String refreshToken, final String uid,
			final String accountType) {
		// The request is built the same way as loginWithSso in LoginActivity: refresh token,
		// device JSON with the uid, and "suid" when required.
		HttpClient httpClient = new HttpClient();
		RequestParams reqeustParams = new RequestParams();
		reqeustParams.add("refresh_token", refreshToken);
		reqeustParams.add("device",
				SdkSession.getInstance().buildJsonWithUid(uid));
		if (SdkSession.getInstance().getGameInfo().isSuidRequired()) {
			reqeustParams.put("suid", SdkSession.getInstance().getUserInfo()
					.resolveSuid());
		}

		// 当前显示的界面
		Fragment currentFragment = getSupportFragmentManager().getFragments()
				.get(0);
		final SwitchUserListener switchUserListener = currentFragment instanceof SwitchUserListener ? (SwitchUserListener) currentFragment
				: null;
		final SwitchUserSuccessView switchUserSuccessView = currentFragment instanceof SwitchUserSuccessView ? (SwitchUserSuccessView) currentFragment
				: null;

		httpClient.post(ApiUrls.oauthRefreshInfoUrl, reqeustParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						if (switchUserListener != null) {
							switchUserListener
									.showLoading(2);
						}
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Logger.debug("onSuccess: [ statusCode=" + statusCode
								+ ", response=" + response + "]");
						if (switchUserListener != null) {
							switchUserListener.hideLoading();
						}
						int code = response.optInt("code");
						// Only code 200 switches. When "result" is absent, the stored user is left
						// unchanged, yet the game is still told the switch finished.
						if (code == 200) {
							// 重新登录成功后，用户信息修改为新用户信息
							UserInfo userInfo = SdkSession.getInstance()
									.getUserInfo();
							if (response.optJSONObject("result") != null) {
								// 如果要切换的Uid和当前登录Uid不一致，则重新请求优惠信息
								if (!uid.equals(userInfo.getUid())) {
									// 重新拉取优惠。
									SdkSession.getInstance().getCouponManager()
											.stopCountDown();
									SdkSession.getInstance().getBallView()
											.bindUser(uid);
									// 保存用户信息
									userInfo.saveFromJsonWithTag(response
											.optJSONObject("result"), accountType);

									// 请求切换用户优惠
									SdkSession.getInstance()
											.getCouponManager()
											.fetchCoupons(new BaseInitListener() {

												@Override
												public void onResult(
														ActionResult actionResult) {
													Logger.info("UserCenterActivity request delay coupon finished");
												}
											});

								} else {
									userInfo.saveFromJsonWithTag(response
											.optJSONObject("result"), accountType);
								}
							}
							// 通知游戏换号成功
							final OperateCenter.OnInitGloabListener initListener = OperateCenter
									.getInstance().getOnInitGloabListener();
							// With a global listener, the game receives the new user model and the
							// page then refreshes through the success view, or else through the
							// switch listener. Without one, the app's launch intent is started
							// with CLEAR_TOP.
							if (initListener != null) {
								initListener.onSwitchUserAccountFinished(true,
										userInfo.toUserModel());

								if (switchUserSuccessView != null) {
									switchUserSuccessView
											.onSwitchUserSucceeded();
								} else {
									switchUserListener.onSwitchUserFinished();
								}
							} else {
								Intent intent = getPackageManager()
										.getLaunchIntentForPackage(
												getPackageName());
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}

						} else {
							// 显示错误详情
							String errorMessage = response
									.optString("message");
							// The server's message is shown when it is non-empty; otherwise a
							// generic string resource is used.
							if (StringUtils.isEmpty(errorMessage)) {
								Toast.makeText(
										UserCenterActivity.this,
										ResourceUtils
												.getString("m4399_ope_switch_user_failed_error_known"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(UserCenterActivity.this,
										errorMessage, Toast.LENGTH_SHORT)
										.show();
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String errorResponse, Throwable e) {
						Logger.debug("onFailure: [ statusCode=" + statusCode
								+ ", errorResponse=" + errorResponse + "]");
						// A transport failure shows the generic message and ends the switch on the
						// listener when one is present.
						Toast.makeText(
								UserCenterActivity.this,
								ResourceUtils
										.getString("m4399_ope_switch_user_failed_error_known"),
								Toast.LENGTH_SHORT).show();
						if (switchUserListener != null) {
							switchUserListener.onSwitchUserFinished();
						}
					}
				});
	}

	private void onSwitchUserCancelled() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 点击返回按钮，如果显示邮件，浮标显示邮件图标，如果没有消息不显示邮件图标按钮
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof IndexFragment
					&& f.isVisible()) {
				SdkSession.getInstance().getBallView().updateInboxIcon();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Leaving the message page (type 2) also hides the floating ball's message entry.
		if (fragmentType == 2) {
			SdkSession.getInstance().getBallView().hideMessageEntry();
		}
		if (screenshotPending) {
			Intent intent = new Intent(
					UserCenterActivity.this,
					AuthActivity.class);
			intent.putExtra("screenshot_request", true);
			startActivity(intent);
			screenshotPending = false;
		}
		super.onDestroy();
	}
}
