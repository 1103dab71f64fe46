/*
 * Builds the personal index page of the user center from one posted index request: a header, a
 * fixed menu grid, and video and game recommendation grids. onCreateView inflates and wires the
 * views, creates empty adapters, then loadData posts the request. Its callback hands the JSON to
 * showIndexData, which builds assistConfig and passes it to the lists, menu, header and
 * game-circle view. assistConfig, the three item lists and dataLoaded are shared between that
 * callback and the click handlers, so index-dependent links only work after a successful load.
 * When the network is missing or certain error codes come back, the page is swapped for a
 * NetworkFragment that can later put this same instance back.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.common.ActionResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.ApiRequest;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.EventReporter;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.control.page.PageController;
import cn.m4399.operate.model.GameAssistConfig;
import cn.m4399.operate.model.GameItem;
import cn.m4399.operate.model.LinkItem;
import cn.m4399.operate.model.NameValue;
import cn.m4399.operate.screenshot.ScreenshotHelper;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.GameCircleView;
import cn.m4399.operate.ui.widget.GridView4ScrollView;
import cn.m4399.operate.ui.widget.HeadInfoView;
import cn.m4399.operate.ui.widget.GameGridAdapter;
import cn.m4399.operate.ui.widget.IndexItemAdapter;
import cn.m4399.operate.ui.widget.VideoGridAdapter;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance handles every click: onClick and onItemClick branch on the clicked view's or grid's
 * resource id. The switch-user interfaces are declared by UserCenterActivity.
 */
public class IndexFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        UserCenterActivity.SwitchUserListener, UserCenterActivity.SwitchUserSuccessView {
    private LinearLayout moreVideoLayout, moreGameLayout;
    private TextView recommendReasonText;
    private GridView4ScrollView menuGridView, videoGridView, gameGridView;
    /**
     * Starts with the three fixed entries from initMenu, and refreshMenuItems may append two more.
     * onMenuItemClick reads this list by grid position, so it must stay the list the menu adapter
     * shows.
     */
    private List<NameValue> menuItems = new ArrayList<NameValue>();
    /**
     * Replaced as a whole by showVideoList; onItemClick reads the clicked position from this
     * field, which matches the grid because the same list is handed to the adapter.
     */
    private List<LinkItem> videoItems = new ArrayList<LinkItem>();
    /**
     * Replaced as a whole by showGameList and shared with the game adapter the same way, so
     * positions in the grid index this list.
     */
    private List<GameItem> gameItems = new ArrayList<GameItem>();
    /**
     * Null until the first success response with data; the more-video and more-game clicks check
     * for null before reading it.
     */
    private GameAssistConfig assistConfig;
    private RelativeLayout videoContainer, gameContainer;
    private HeadInfoView headInfoView;
    private View rootView;

    private VideoGridAdapter videoAdapter;
    private GameGridAdapter gameAdapter;
    private IndexItemAdapter menuAdapter;

    private ImageView shareView;
    private LinearLayout dynamicLayout;
    private GameCircleView gameCircleView;
    /**
     * True only after a success response. onCreateView reuses the cached rootView only when this
     * is true, so a page whose load failed is rebuilt and reloaded the next time its view is
     * created.
     */
    private boolean dataLoaded;

    private PageController pageController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An expired session finishes the activity and returns the base Fragment result, which is
        // null, skipping all setup.
        if (ExpiryChecker.finishIfExpired(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // When the view is created again after a successful load, the existing view and its data
        // are returned as they are, with no new inflation or request.
        if (null != rootView && dataLoaded) {
            return rootView;
        }
        rootView = inflater.inflate(ResourceUtils.getLayout("m4399_ope_fragment_personal_index"), container,
                false);
        videoGridView = (GridView4ScrollView) rootView.findViewById(ResourceUtils
                .getId("index_video_gv"));
        gameGridView = (GridView4ScrollView) rootView.findViewById(ResourceUtils
                .getId("index_game_gv"));
        recommendReasonText = (TextView) rootView.findViewById(ResourceUtils
                .getId("index_recommend_reason_tv"));
        moreVideoLayout = (LinearLayout) rootView.findViewById(ResourceUtils
                .getId("index_more_video"));
        moreGameLayout = (LinearLayout) rootView.findViewById(ResourceUtils
                .getId("index_more_game"));
        videoContainer = (RelativeLayout) rootView.findViewById(ResourceUtils
                .getId("index_video_re"));
        gameContainer = (RelativeLayout) rootView.findViewById(ResourceUtils
                .getId("index_game_re"));
        gameCircleView = (GameCircleView) rootView.findViewById(ResourceUtils.getId("circle_view"));

        // Order matters: initHeadInfo creates pageController before loadData, whose callback calls
        // pageController.hideLoading. initMenu creates menuItems and menuAdapter before a response
        // can refresh them, and listeners are bound last, once every view field is assigned.
        initShareAndDynamicViews();
        initHeadInfo();
        initNav();
        initMenu();
        loadData();
        bindClickListeners();

        return rootView;
    }

    private void initShareAndDynamicViews() {
        shareView = (ImageView) rootView.findViewById(ResourceUtils.getId("index_share"));
        // The share icon and the dynamic entry are both toggled by the same share-enabled flag of
        // the session's game info.
        shareView.setVisibility(SdkSession.getInstance().getGameInfo().isShareEnabled() ? View.VISIBLE : View.GONE);
        dynamicLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_dynamic"));
        dynamicLayout.setVisibility(SdkSession.getInstance().getGameInfo().isShareEnabled() ? View.VISIBLE : View.GONE);
    }

    private void initMenu() {
        menuGridView = (GridView4ScrollView) rootView.findViewById(ResourceUtils.getId("index_gv"));
        // Rebuilding the list resets it to the three fixed entries on each inflation, before
        // refreshMenuItems appends optional ones. One column per entry keeps these three in a
        // single row.
        menuItems = new ArrayList<NameValue>();
        menuItems.add(new NameValue("m4399_ope_usercenter_coupon_center", "m4399_ope_coupon"));
        menuItems.add(new NameValue("m4399_ope_common_problems", "m4399_ope_problem"));
        menuItems.add(new NameValue("m4399_ope_feedback", "m4399_ope_complaint"));
        menuAdapter = new IndexItemAdapter(getActivity(), menuItems);
        menuGridView.setAdapter(menuAdapter);
        menuGridView.setNumColumns(menuItems.size());
    }

    private void initHeadInfo() {
        // The PageController wraps the root view and drives the loading and switch-user UI used by
        // the interface callbacks below; the header shares the same instance.
        pageController = new PageController(rootView, 3);

        headInfoView = (HeadInfoView) rootView.findViewById(ResourceUtils.getId("head_info_view"));
        headInfoView.setPgController(pageController);
    }

    private void initNav() {
        CommonNavView navigationView = (CommonNavView) rootView.findViewById(ResourceUtils.getId("index_nav"));
        navigationView.setLeftText(ResourceUtils.getString("m4399_ope_index_title"));
        navigationView.setINavListener(new CommonNavView.NavListener() {

            @Override
            public void onLeftClick() {
                if (null != getActivity()) {
                    getActivity().finish();
                }
                // The ball view is hidden even when the activity is already gone.
                SdkSession.getInstance().getBallView().hide();
            }

            @Override
            public void onRightClick() {
                EventReporter.reportEvent(7);
                // The event is reported on every click, but the switch-user page opens only while
                // the session has not expired.
                if (!ExpiryChecker.finishIfExpired(getActivity())) {
                    new WebFragmentLauncher.Builder(getActivity())
                            .setStartForResult(true)
                            .setDownloadImageId(ResourceUtils.getDrawable("m4399_ope_dialog_img_user_account"))
                            .setDownloadMessage(ResourceUtils.getString("m4399_ope_pop_user_center_msg"))
                            .setBoxAction("com.m4399.gamecenter.action.SWITCH_USER").build();
                }
            }
        });
    }

    private void bindClickListeners() {
        moreVideoLayout.setOnClickListener(this);
        moreGameLayout.setOnClickListener(this);
        shareView.setOnClickListener(this);
        dynamicLayout.setOnClickListener(this);
        menuGridView.setOnItemClickListener(this);
        videoGridView.setOnItemClickListener(this);
        gameGridView.setOnItemClickListener(this);
    }

    /**
     * Guards the async callbacks: a response arriving after the activity is gone or finishing is
     * dropped, so no view or fragment transaction is touched.
     */
    private boolean isActivityFinished() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Logger.info("IndexFragment's activity is finished!");
            return true;
        }
        return false;
    }

    private void loadData() {
        // Adapters are attached before the network check, so the grids hold empty lists even while
        // the error page is shown.
        videoAdapter = new VideoGridAdapter(getActivity(), videoItems);
        videoGridView.setAdapter(videoAdapter);
        gameAdapter = new GameGridAdapter(getActivity(), gameItems);
        gameGridView.setAdapter(gameAdapter);

        // Without connectivity, the error page is opened with type 1 and no request is sent.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            showNetworkError(IndexFragment.this, 1);
            return;
        }
        // Cleared before posting, so a failed request leaves the page marked as not loaded and the
        // next view creation rebuilds it.
        dataLoaded = false;
        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.ResultCallback() {

            @Override
            public void onResult(ActionResult result) {
                if (isActivityFinished()) {
                    return;
                }
                pageController.hideLoading();
                // Result codes map as follows: 0 shows the data, and 5 opens error type 2, which
                // NetworkFragment shows as its timeout view. Code 2 opens error type 1, the
                // no-network view with retry and automatic restore on resume. Any other code
                // leaves the page with empty grids.
                if (result.getCode() == 0) {
                    dataLoaded = true;
                    showIndexData(result.getData());
                } else if (result.getCode() == 5) {
                    showNetworkError(IndexFragment.this, 2);
                } else {
                    if (result.getCode() == 2) {
                        showNetworkError(IndexFragment.this, 1);
                    }
                }

            }
        });

        // The index request uses the full parameter set, while the switch-user refresh below posts
        // only the base set.
        apiRequest.post(ApiUrls.recommendIndexUrl, apiRequest.buildFullParams());
    }

    private void showIndexData(JSONObject data) {
        // A success response without data leaves assistConfig null and the grids empty, although
        // dataLoaded has already been set by the caller.
        if (null == data) {
            return;
        }
        // assistConfig is set only here, so the click handlers that read it depend on a successful
        // load.
        assistConfig = new GameAssistConfig(data);
        // 视频列表
        showVideoList(data);
        showGameList(data);
        // Must run after assistConfig is assigned, because it reads the optional actions from it.
        refreshMenuItems();

        headInfoView.updateInfo(assistConfig);
        gameCircleView.showCircleData(data);
        // 游戏圈等信息
        gameCircleView.setCircleInfo(assistConfig);
    }

    private boolean isLandscape() {
        // Orientation values 0 and 6 (landscape, sensor landscape) count as landscape; every other
        // value is handled as portrait.
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == OperateCenter.getInstance().getConfig().getOrientation()
                || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == OperateCenter.getInstance().getConfig().getOrientation();
    }

    /**
     * 显示视频列表。
     */
    private void showVideoList(JSONObject data) {
        // Landscape passes 2 to the parser and portrait passes 4. The whole video section is
        // hidden when the parsed list is empty.
        videoItems = LinkItem.parseList(data.optJSONArray("vedio_list"), isLandscape() ? 2 : 4);
        videoAdapter.setItems(videoItems);
        videoContainer.setVisibility(videoItems.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void showGameList(JSONObject data) {
        // Same pattern with 4 in landscape and 10 in portrait. The reason text is set even when
        // the section ends up hidden; optString yields an empty string when the key is absent.
        gameItems = GameItem.parseList(data.optJSONArray("recommend_list"), isLandscape() ? 4 : 10);
        gameAdapter.setItems(gameItems);
        String reason = data.optString("recommend_reason");
        recommendReasonText.setText(reason);
        gameContainer.setVisibility(gameItems.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void refreshMenuItems() {
        // Optional entries are appended only when the server supplied a non-empty action; with
        // both present, the menu grows from 3 to 5 entries.
        if (!TextUtils.isEmpty(assistConfig.getGameCircleAction())) {
            menuItems.add(new NameValue("m4399_ope_pop_circle", "m4399_ope_game_circle"));
        }
        if (!TextUtils.isEmpty(assistConfig.getStrategyAction())) {
            menuItems.add(new NameValue("m4399_ope_strategy", "m4399_ope_strategy"));
        }
        // Portrait widens the grid to one column per entry, 5 in that example. Landscape keeps the
        // 3 columns set by initMenu, so a fourth and fifth entry wrap to a second row.
        if (!isLandscape()) {
            menuGridView.setNumColumns(menuItems.size());
        }
        menuAdapter.setItems(menuItems);
    }

    @Override
    public void onClick(View v) {
        // Each branch compares against an id resolved at runtime through ResourceUtils, so it
        // matches the view carrying that resource name in the layout.
        int id = v.getId();

        // 页面中涉及到的一些后退、分享等操作：
        if (id == ResourceUtils.getId("index_more_video")) {
            // The address comes with the index; before it has loaded there is nothing to open.
            if (!ExpiryChecker.finishIfExpired(getActivity()) && assistConfig != null) {
                // 跳转至视频列表
                new WebFragmentLauncher.Builder(getActivity())
                        .statId(18)
                        .setTitle(ResourceUtils.getString("m4399_ope_index_more_videos"))
                        .setWebUrl(assistConfig.getVideo()).build();
            }
        } else if (id == ResourceUtils.getId("index_more_game")) {
            if (!ExpiryChecker.finishIfExpired(getActivity()) && assistConfig != null) {
                // 跳转至更多游戏列表
                new WebFragmentLauncher.Builder(getActivity())
                        .statId(21)
                        .setTitle(ResourceUtils.getString("m4399_ope_index_more_games"))
                        .setWebUrl(assistConfig.getRecommend()).build();
            }
        } else if (id == ResourceUtils.getId("index_share")) {
            EventReporter.reportEvent(28);
            // 本地截屏
            ScreenshotHelper.prepare(null);
            // prepare done
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UserCenterActivity.screenshotPending = true;
                getActivity().finish();
            } else {
                ShareDialog.show(getActivity(), true);
            }
        } else if (id == ResourceUtils.getId("index_dynamic")) {
            // Unlike the other links, the dynamic entry opens without an expiry check.
            new WebFragmentLauncher.Builder(getActivity())
                    .statId(27)
                    .setBoxAction(
                            "com.m4399.gamecenter.action.ZONE_TOPIC")
                    .setDownloadImageId(
                            ResourceUtils.getDrawable("m4399_ope_dialog_img_game_circle"))
                    .setDownloadMessage(
                            ResourceUtils.getString("m4399_ope_pop_game_circle_msg"))
                    .build();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grids are told apart by resource id, the same way as the views in onClick.
        if (parent.getId() == ResourceUtils.getId("index_gv")) {
            onMenuItemClick(position);
        } else if (parent.getId() == ResourceUtils.getId("index_video_gv")) {
            EventReporter.reportEvent(17);
            String url = videoItems.get(position).getUrl();
            String name = videoItems.get(position).getName();
            // Videos open in CustomWebActivity through intent extras, while games below go through
            // WebFragmentLauncher with their own stat id.
            Intent intent = new Intent(getActivity(), CustomWebActivity.class);
            intent.putExtra("custom.web.url", url);
            intent.putExtra("custom.web.title", name);
            startActivity(intent);
        } else if (parent.getId() == ResourceUtils.getId("index_game_gv")) {
            String url = gameItems.get(position).getUrl();
            String name = gameItems.get(position).getName();
            new WebFragmentLauncher.Builder(getActivity())
                    .statId(19)
                    .setTitle(name).setWebUrl(url).build();
        }
    }

    private void onMenuItemClick(int position) {
        // Entries are matched by their name key, not by position, so the order built by initMenu
        // and refreshMenuItems can change without touching this method.
        NameValue item = menuItems.get(position);
        if (item.getName().equals("m4399_ope_usercenter_coupon_center")) {
            EventReporter.reportEvent(12);
            if (!ExpiryChecker.finishIfExpired(getActivity())) {
                openCoupons();
            }
        } else if (item.getName().equals("m4399_ope_common_problems")) {
            openCommonProblems();
        } else if (item.getName().equals("m4399_ope_feedback")) {
            openFeedback();
        } else if (item.getName().equals("m4399_ope_pop_circle")) {
            // assistConfig is set here, because this entry and the strategy entry are only added
            // after refreshMenuItems runs on a loaded config.
            new WebFragmentLauncher.Builder(getActivity())
                    .statId(13)
                    .setBoxAction(assistConfig.getGameCircleAction())
                    .setWebUrl(assistConfig.getGameCircleWap())
                    .setTitle(ResourceUtils.getString("m4399_ope_index_game_circle"))
                    .setDownloadImageId(ResourceUtils.getDrawable("m4399_ope_dialog_img_game_circle"))
                    .setDownloadMessage(ResourceUtils.getString("m4399_ope_pop_game_circle_msg"))
                    .build();
        } else if (item.getName().equals("m4399_ope_strategy")) {
            new WebFragmentLauncher.Builder(getActivity())
                    .statId(14)
                    .setBoxAction(assistConfig.getStrategyAction())
                    .setWebUrl(assistConfig.getStrategyWap())
                    .setTitle(ResourceUtils.getString("m4399_ope_index_strategy"))
                    .setDownloadImageId(ResourceUtils.getDrawable("m4399_ope_dialog_raiders"))
                    .setDownloadMessage(ResourceUtils.getString("m4399_ope_pop_user_raiders_msg"))
                    .build();
        }
    }

    private void openFeedback() {
        if (!ExpiryChecker.finishIfExpired(getActivity())) {
            // Resolves the URL through AccountNavigator with the complaint tag, the same call
            // openCommonProblems makes. Feedback differs only by appending ?tab=question, its
            // title and its stat id.
            AccountNavigator.open(getActivity(), ApiUrls.gameGeturlUrl, ApiUrls.complaintAddTag,
                    new AccountNavigator.NavigateCallback() {
                        @Override
                        public void onNavigate(String url, String action) {
                            new WebFragmentLauncher.Builder(getActivity())
                                    .statId(16)
                                    .setWebUrl(url + "?tab=question")
                                    .setTitle(ResourceUtils.getString("m4399_ope_feedback"))
                                    .build();
                        }
                    });
        }
    }

    private void openCommonProblems() {
        if (!ExpiryChecker.finishIfExpired(getActivity())) {
            // Same lookup as openFeedback, but the resolved URL is opened unchanged.
            AccountNavigator.open(getActivity(), ApiUrls.gameGeturlUrl, ApiUrls.complaintAddTag,
                    new AccountNavigator.NavigateCallback() {
                        @Override
                        public void onNavigate(String url, String action) {
                            new WebFragmentLauncher.Builder(getActivity())
                                    .statId(15)
                                    .setWebUrl(url)
                                    .setTitle(ResourceUtils.getString("m4399_ope_common_problems"))
                                    .build();
                        }
                    });
        }
    }

    private void openCoupons() {
        // Coupons open as a CouponListFragment added through AccountNavigator rather than as a web
        // page; the caller has already done the expiry check.
        CouponListFragment couponListFragment = new CouponListFragment();
        AccountNavigator.addFragment(getActivity(), couponListFragment);
    }

    /**
     * Replaces whatever fills the framelayout container with a NetworkFragment that keeps the
     * given fragment so it can put it back. Only error_type, nav_title and container_id are
     * passed, so nav_right falls back to its default.
     */
    public void showNetworkError(Fragment fragment, int errorType) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        NetworkFragment networkFragment = new NetworkFragment();
        networkFragment.setRestoreFragment(fragment);
        Bundle args = new Bundle();
        args.putInt("error_type", errorType);
        args.putString("nav_title", ResourceUtils.getString("m4399_ope_index_title"));
        args.putInt("container_id", ResourceUtils.getId("framelayout"));
        networkFragment.setArguments(args);
        transaction.replace(ResourceUtils.getId("framelayout"), networkFragment);
        // commitAllowingStateLoss lets this run from a network callback that arrives after the
        // activity saved its state, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void showLoading(int parts) {
        // Loading and switch-user UI are delegated to the PageController created in initHeadInfo,
        // so these callbacks rely on onCreateView having run.
        pageController.showLoading(parts);
    }

    @Override
    public void hideLoading() {
        pageController.hideLoading();
    }

    @Override
    public void onSwitchUserFinished() {
        pageController.dismissSwitchUser();
    }

    @Override
    public void onSwitchUserSucceeded() {
        // After a user switch, the header is refreshed at once and the forum data is requested
        // again. Only a success response updates the game-circle view; failures are ignored.
        headInfoView.refreshUserInfo();

        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                if (isActivityFinished()) {
                    return;
                }
                if (result.getCode() == 0) {
                    gameCircleView.refreshData(result.getData());
                }
            }
        });
        apiRequest.post(ApiUrls.forumsUrl, apiRequest.buildBaseParams());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Clears the support Fragment's private mChildFragmentManager field by reflection
            // after the view is destroyed. If the field is missing or access is refused, the error
            // is rethrown unchecked and ends the teardown with a crash.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
