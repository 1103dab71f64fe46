/*
 * Header of an account page: shows the user's name and avatar, a new-message dot, a
 * customer-service entry that differs for VIP and other users, optional gift and website links,
 * and a ping badge fed by the floating ball view. The constructor inflates and finds the views,
 * wires the clicks, fills in the user data and starts a background revalidation. The message check
 * and the revalidation both call pageController.refreshPage when they return, so setPgController
 * has to be called before those callbacks arrive. updateInfo takes the link settings from
 * GameAssistConfig, and onPingResult colours the badge each time the ball view reports a value.
 * The view's Context must be a FragmentActivity, and callbacks check that this activity is still
 * running.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.User;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.EventReporter;
import cn.m4399.operate.api.LoginCheckHelper;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.control.accountcenter.UserValidator;
import cn.m4399.operate.control.page.PageController;
import cn.m4399.operate.model.GameAssistConfig;
import cn.m4399.operate.model.PopInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.fragment.WebFragmentLauncher;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.util.ExpiryChecker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Implements PingReceiver so the ball view can push round-trip times into the badge.
 */
public class HeadInfoView extends RelativeLayout implements View.OnClickListener, AssistView
        .PingReceiver {

    private View rootView;
    private ImageView vipArrowView;
    private TextView userNameView;
    private ImageView avatarView;
    private AnimationDrawable vipAnimation;
    private LinearLayout msgView;
    private LinearLayout giftView;
    private TextView siteView;
    private LinearLayout clientQqView;
    private RelativeLayout headAvatarView;
    private ImageView msgDotView;

    private TextView pingValueView;
    private LinearLayout pingView;

    private View lineOneView;
    private View lineTwoView;

    private UserInfo user;
    private InquiryBar inquiryBar = null;

    /**
     * Filled by updateInfo and read by onClick when the gift or site link is opened.
     */
    private String siteAction;
    private String giftAction;
    private String giftUrl;

    /**
     * Created once in init and reused by each refreshUserInfo call.
     */
    private LoginCheckHelper messageChecker;
    /**
     * Null until setPgController is called; the async callbacks in refreshUserInfo and
     * revalidateUser dereference it.
     */
    private PageController pageController;

    private TextView serviceTextView;
    private ImageView serviceImageView;

    /**
     * Order matters: init creates messageChecker and inquiryBar, which refreshUserInfo uses at
     * once; refreshUserInfo and revalidateUser then start their async work.
     */
    public HeadInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        bindListeners();
        refreshUserInfo();
        revalidateUser();
    }

    public void setPgController(PageController pageController) {
        this.pageController = pageController;
    }

    private void init(Context context) {
        rootView = LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399_ope_index_base_info"), this);
        vipArrowView = (ImageView) rootView.findViewById(ResourceUtils.getViewId
                ("index_vip_arrow"));
        userNameView = (TextView) rootView.findViewById(ResourceUtils.getViewId
                ("index_user_name"));
        avatarView = (ImageView) rootView.findViewById(ResourceUtils.getViewId
                ("index_user_avater"));
        msgView = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId
                ("index_msg_view"));
        giftView = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId
                ("index_gift"));
        clientQqView = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId
                ("index_client_qq"));
        serviceTextView = (TextView) rootView.findViewById(ResourceUtils.getViewId
                ("customer_service"));
        // Looked up on this view rather than on rootView; after inflating with attach they are the
        // same view.
        serviceImageView = (ImageView) findViewById(ResourceUtils.getViewId("customerServiceImg"));
        siteView = (TextView) rootView.findViewById(ResourceUtils.getViewId
                ("index_site"));
        lineOneView = rootView.findViewById(ResourceUtils.getViewId
                ("index_line_one"));
        lineTwoView = rootView.findViewById(ResourceUtils.getViewId
                ("index_line_two"));

        headAvatarView = (RelativeLayout) rootView.findViewById(ResourceUtils.getViewId
                ("index_head_avater_view"));
        msgDotView = (ImageView) rootView.findViewById(ResourceUtils.getViewId
                ("index_msg_dot"));
        pingView = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId("ping_view"));
        // Whether the ping badge shows is decided once here, from the game info at construction
        // time.
        pingView.setVisibility(SdkSession.getInstance().getGameInfo().isPingEnabled() ? VISIBLE :
                GONE);
        pingValueView = (TextView) rootView.findViewById(ResourceUtils.getViewId("ping_value_tv"));

        // Starts the arrow animation before drawing; the listener is never removed, so it runs
        // before each draw, and returning true lets the draw go ahead. The cast requires the
        // arrow's drawable to be an AnimationDrawable.
        vipArrowView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver
                .OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                vipAnimation = (AnimationDrawable) vipArrowView.getDrawable();
                vipAnimation.start();
                return true;
            }
        });

        messageChecker = new LoginCheckHelper();

        inquiryBar = (InquiryBar) rootView.findViewById(ResourceUtils.getViewId("inquiry_bar"));
        inquiryBar.setTextSize(12);
        // The ball view holds a reference to this header, which receives onPingResult from then
        // on, until the header leaves its window (and again once it is back).
        SdkSession.getInstance().getBallView().setPingListener(this);
    }

    /**
     * Registers again after reattaching, because onDetachedFromWindow clears the listener.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SdkSession.getInstance().getBallView().setPingListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before super so the ball view stops calling into a header that is leaving its
        // window.
        SdkSession.getInstance().getBallView().setPingListener(null);
        super.onDetachedFromWindow();
    }

    private void bindListeners() {
        clientQqView.setOnClickListener(this);
        headAvatarView.setOnClickListener(this);
        msgView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        siteView.setOnClickListener(this);

    }

    /**
     * Public, so callers can run it again to re-read the session user and refresh the name,
     * avatar, message dot and service entry.
     */
    public void refreshUserInfo() {
        user = SdkSession.getInstance().getUserInfo();

        // The inquiry bar gets the user's uid and access token along with the game's inquiry app
        // id.
        inquiryBar.setUserInfo(user.getUid(), user.getAccessToken(), SdkSession.getInstance()
                .getGameInfo().getInquiryAppId());

        messageChecker.check(new LoginCheckHelper.CheckCallback() {
            @Override
            public void onResult(boolean hasNewMessage, PopInfo popInfo) {
                // Note: check if the activity is still alive.
                if (isActivityFinished()) {
                    return;
                }

                // The page refresh comes before the dot update and is skipped along with it when
                // the activity is finishing.
                pageController.refreshPage();

                // INVISIBLE keeps the dot's layout space, so toggling it does not move the views
                // around it.
                if (hasNewMessage) {
                    msgDotView.setVisibility(VISIBLE);
                } else {
                    msgDotView.setVisibility(INVISIBLE);
                }
            }
        });

        // The nickname takes precedence over the name; when both are blank, the text view keeps
        // whatever it showed before.
        String nick = user.getNick();
        String name = user.getName();
        if (!StringUtils.isBlank(nick)) {
            userNameView.setText(nick);
        } else if (!StringUtils.isBlank(name)) {
            userNameView.setText(name);
        }

        // A corner radius of 360 px turns avatars of ordinary size into circles; an empty URI or a
        // failed load falls back to the default avatar, and images are cached in memory and on
        // disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(360))
                .showImageForEmptyUri(
                        ResourceUtils.getDrawableId("m4399_ope_avatar_default"))
                .showImageOnFail(
                        ResourceUtils.getDrawableId("m4399_ope_avatar_default"))
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, options);

        refreshServiceEntry();
    }

    /**
     * For example, vipState 0 with the common QQ flag off hides the entry; any nonzero vipState
     * shows the VIP icon and text whatever that flag says.
     */
    private void refreshServiceEntry() {
        if (user.getVipState() == 0) {
            if (SdkSession.getInstance().getGameInfo().isCommonQqEnabled()) {
                clientQqView.setVisibility(VISIBLE);
                serviceImageView.setImageResource(ResourceUtils.getDrawableId("m4399_ope_custmer_service_common"));
                serviceTextView.setText(ResourceUtils.getString("m4399_ope_common_qq_client"));
            } else {
                clientQqView.setVisibility(GONE);
            }
        } else {
            clientQqView.setVisibility(VISIBLE);
            serviceImageView.setImageResource(ResourceUtils.getDrawableId("m4399_ope_custmer_service_vip"));
            serviceTextView.setText(ResourceUtils.getString("m4399_ope_vip_qq_client"));
        }
    }

    private void revalidateUser() {
        // Both outcomes refresh the page; only the success path first checks that the activity is
        // still running.
        new UserValidator().validate(getActivity(), true, new UserValidator.Callback() {
            @Override
            public void onSuccess(User data) {

                if (isActivityFinished()) {
                    return;
                }

                pageController.refreshPage();
                Logger.debug("reValidateUser finished");
            }

            @Override
            public void onFailure(int code, String message, String extra) {
                pageController.refreshPage();
            }
        });
    }

    /**
     * Returns true when there is no activity or it is finishing; getActivity only casts the
     * context, so null means the context itself is null.
     */
    private boolean isActivityFinished() {
        if (null != getActivity() && !getActivity().isFinishing()) {
            return false;
        }

        Logger.debug("IndexFragment's activity is finished!");
        return true;
    }

    /**
     * For example, a gift action with an empty website action shows the first divider and the gift
     * link, but hides the site link and the second divider.
     */
    public void updateInfo(GameAssistConfig config) {
        // The links are cached only when at least one action is set. When both are empty, the old
        // siteAction, giftAction and giftUrl are kept.
        if (TextUtils.isEmpty(config.getGiftAction()) && TextUtils.isEmpty(config
                .getWebsiteAction())) {
            lineOneView.setVisibility(GONE);
        } else {
            siteAction = config.getWebsiteAction();
            giftAction = config.getGiftAction();
            giftUrl = config.getGiftWap();
            lineOneView.setVisibility(VISIBLE);
            // Each link's visibility is set on its own, from its own action string.
            if (TextUtils.isEmpty(config.getGiftAction())) {
                giftView.setVisibility(GONE);
            } else {
                giftView.setVisibility(VISIBLE);
            }
            if (TextUtils.isEmpty(config.getWebsiteAction())) {
                siteView.setVisibility(GONE);
                // The second divider goes and comes with the site link.
                lineTwoView.setVisibility(GONE);
            } else {
                siteView.setVisibility(VISIBLE);
                lineTwoView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * @see AssistView.PingReceiver#onPingResult(int)
     */
    @Override
    public void onPingResult(int ping) {
        // Returns early when either view is missing, so a late report cannot touch them.
        if (pingValueView == null || pingView == null) {
            return;
        }

        // Bands: 0 or less is gray with no value, below the fluent threshold is green, below the
        // normal threshold is orange, and anything else is red. With thresholds of 100 and 200, a
        // ping of 50 is green, 150 is orange and 250 is red.
        if (ping <= 0) {
            pingValueView.setText(ResourceUtils.getString("m4399_ope_ping_no_value"));
            pingView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_gray_bg"));
        } else if (ping < SdkSession.getInstance().getGameInfo().getPingFluentThreshold()) {
            // The ping is formatted into the string resource for its band, so each resource needs
            // a matching integer placeholder.
            pingValueView.setText(String.format(ResourceUtils.getString
                    ("m4399_ope_ping_fluent"), ping));
            pingView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_green_bg"));
        } else if (ping < SdkSession.getInstance().getGameInfo().getPingNormalThreshold()) {
            pingValueView.setText(String.format(ResourceUtils.getString("m4399_ope_ping_normal"),
                    ping));
            pingView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_orange_bg"));
        } else {
            pingValueView.setText(String.format(ResourceUtils.getString
                    ("m4399_ope_ping_unsmooth"), ping));
            pingView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_red_bg"));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opening the service dialog hides the VIP arrow and marks on the session user that the
        // entry has been shown.
        if (id == ResourceUtils.getViewId("index_client_qq")) {
            EventReporter.reportEvent(8);

            new ContactServiceDialog(getActivity()).show();

            vipArrowView.setVisibility(GONE);
            SdkSession.getInstance().getUserInfo().setVipPercenterShown(true);
        } else if (id == ResourceUtils.getViewId("index_head_avater_view")) {
            EventReporter.reportEvent(6);
            // The avatar and message entries check expiry first, and the check may finish the
            // activity; the gift and site links do not check.
            if (ExpiryChecker.finishIfExpired(getActivity())) {
                return;
            }
            AccountNavigator.addFragment(getActivity(), new PersonalSettingFragment());
        } else if (id == ResourceUtils.getViewId("index_msg_view")) {
            if (ExpiryChecker.finishIfExpired(getActivity())) {
                return;
            }
            // The dot is hidden as soon as the message entry is tapped, before the page URL is
            // resolved.
            msgDotView.setVisibility(INVISIBLE);
            // AccountNavigator.open resolves the URL for the complaint list tag, and the callback
            // then opens it in a web page with stat id 9.
            AccountNavigator.open(getActivity(),
                    ApiUrls.gameGeturlUrl,
                    ApiUrls.complaintListTag,
                    new AccountNavigator.NavigateCallback() {

                        @Override
                        public void onNavigate(String url, String tag) {
                            new WebFragmentLauncher.Builder(getActivity())
                                    .statId(9)
                                    .setWebUrl(url)
                                    .setTitle(ResourceUtils.getString("m4399_ope_usercenter_information_center"))
                                    .build();
                        }
                    });
        } else if (id == ResourceUtils.getViewId("index_gift")) {
            new WebFragmentLauncher.Builder(getActivity()).statId(10)
                    .setBoxAction(giftAction)
                    .setWebUrl(giftUrl)
                    .setTitle(ResourceUtils.getString("m4399_ope_index_gift"))
                    .setDownloadImageId(ResourceUtils.getDrawableId("m4399_ope_dialog_img_gift_bag"))
                    .setDownloadMessage(ResourceUtils.getString("m4399_ope_pop_gift_bag_msg"))
                    .build();
        } else if (id == ResourceUtils.getViewId("index_site")) {
            // The site link passes only the box action and no web URL, unlike the gift link.
            new WebFragmentLauncher.Builder(getActivity()).statId(11)
                    .setBoxAction(siteAction)
                    .setTitle(ResourceUtils.getString("m4399_ope_index_website"))
                    .setDownloadImageId(ResourceUtils.getDrawableId("m4399_ope_dialog_img_website"))
                    .setDownloadMessage(ResourceUtils.getString("m4399_ope_pop_website_msg"))
                    .build();
        }
    }

    /**
     * A direct cast, which throws ClassCastException when the view's Context is not a
     * FragmentActivity.
     */
    private FragmentActivity getActivity() {
        return (FragmentActivity) getContext();
    }
}
