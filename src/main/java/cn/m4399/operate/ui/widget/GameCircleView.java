/*
 * Shows a card with two lists of circle posts, where each row has a label and a dot while it is
 * new, plus a title that opens the circle's own page. A caller first passes JSON to
 * showCircleData, which parses two arrays into forumsList and qaList and attaches one adapter to
 * each list view. Later refreshData reparses the JSON and pushes the new lists into those same
 * adapters, and setCircleInfo supplies the name and URL that the title click uses. Clicking a row
 * clears its new flag, redraws that list, opens the post through a router intent or an in-app web
 * page, and then reports the visit to the server without waiting for the answer.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.EventReporter;
import cn.m4399.operate.api.RequestSigner;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.model.CircleItem;
import cn.m4399.operate.model.GameAssistConfig;
import cn.m4399.operate.ui.fragment.WebFragmentLauncher;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the title's click listener and as the item-click listener of both lists, and tells the
 * sources apart by view id.
 */
public class GameCircleView extends LinearLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private View rootView;
    private ListView4ScrollView dynamicListView;
    private ListView4ScrollView questionListView;
    private LinearLayout circleTitleView;

    /**
     * setData replaces both lists on each call, and the adapters keep their own references, so a
     * new payload reaches the screen only once it is handed over through setItems.
     */
    private List<CircleItem> forumsList;
    private List<CircleItem> qaList;

    /**
     * dynamicAdapter is built as a QuestionAdapter and questionAdapter as a DynamicAdapter (see
     * showCircleData); both are null until showCircleData runs.
     */
    private CircleItemAdapter dynamicAdapter;
    private CircleItemAdapter questionAdapter;
    /**
     * Set only by setCircleInfo; while both are empty, a click on the title does nothing.
     */
    private String circleName, circleUrl;

    /**
     * init must run before bindListeners, because bindListeners uses the views that init looks up.
     */
    public GameCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
        bindListeners();
    }

    private void init(Context context) {
        // Passing this as the root attaches the inflated layout to this LinearLayout, so inflate
        // returns this view and rootView is this.
        rootView = LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399_ope_game_circle"), this);
        dynamicListView = (ListView4ScrollView) rootView
                .findViewById(ResourceUtils.getViewId("dynamic_lv"));
        questionListView = (ListView4ScrollView) rootView
                .findViewById(ResourceUtils.getViewId("question_lv"));
        circleTitleView = (LinearLayout) rootView.findViewById(ResourceUtils
                .getViewId("circle_title"));
    }

    private void bindListeners() {
        circleTitleView.setOnClickListener(this);
        dynamicListView.setOnItemClickListener(this);
        questionListView.setOnItemClickListener(this);
    }

    /**
     * Both arrays come from the same payload; callers call size() on the results, so they rely on
     * parseList returning a list and not null.
     */
    private void setData(JSONObject data) {

        forumsList = CircleItem.parseList(data.optJSONArray("forums_list"));
        qaList = CircleItem.parseList(data.optJSONArray("qa_list"));
    }

    public void showCircleData(JSONObject data) {
        setData(data);
        // The dynamic list therefore gets the adapter with the question label background, and the
        // question list gets the dynamic one.
        dynamicAdapter = new QuestionAdapter(forumsList);
        questionAdapter = new DynamicAdapter(qaList);

        // An empty list gets its adapter too, so a later refreshData fills what the ListView shows.
        dynamicListView.setAdapter(dynamicAdapter);
        questionListView.setAdapter(questionAdapter);
        // The whole card hides only when both lists are empty; refreshData shows it again once
        // they bring items.
        if (forumsList.size() == 0 && qaList.size() == 0) {
            // GONE also removes the card from layout, so it takes no space while both lists are
            // empty.
            setVisibility(View.GONE);
        }
    }

    /**
     * The lists show nothing until showCircleData has run once; before that both adapters are
     * null and this replaces the two lists. The card hides when both are empty, else shows.
     */
    public void refreshData(JSONObject data) {
        setData(data);
        refreshDynamicList();
        refreshQuestionList();
        setVisibility(forumsList.size() == 0 && qaList.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * setItems swaps the list reference and notifyDataSetChanged makes the ListView call getCount
     * and getView again; this is how a cleared new flag or a fresh payload becomes visible.
     */
    private void refreshDynamicList() {
        if (dynamicAdapter != null) {
            dynamicAdapter.setItems(forumsList);
            dynamicAdapter.notifyDataSetChanged();
        }
    }

    private void refreshQuestionList() {
        if (questionAdapter != null) {
            questionAdapter.setItems(qaList);
            questionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only stores the two values; nothing is redrawn here, and onClick reads them later.
     */
    public void setCircleInfo(GameAssistConfig config) {
        circleName = config.getGameCircleAction();
        circleUrl = config.getGameCircleWap();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the list that was last given to that adapter; showCircleData and
        // refresh give the same object to the field and to the adapter, so
        // forumsList.get(position) is the clicked row.
        if (parent.getId() == ResourceUtils.getViewId("dynamic_lv")) {
            // Each list reports its own event id before the click is handled: 33 for this list and
            // 34 for the other.
            EventReporter.reportEvent(33);
            // The flag is cleared before the refresh, so the redraw already hides this row's dot.
            forumsList.get(position).setNew(false);
            refreshDynamicList();
            openItem(forumsList.get(position));
        } else if (parent.getId() == ResourceUtils.getViewId("question_lv")) {
            EventReporter.reportEvent(34);
            qaList.get(position).setNew(false);
            refreshQuestionList();
            openItem(qaList.get(position));
        }
    }

    /**
     * Opening and reporting do not depend on each other: the visit report is sent after either
     * branch has opened the post.
     */
    private void openItem(CircleItem item) {

        // Open the post in the game center app when it can handle the router action
        if (AccountNavigator.isActionAvailable("com.m4399.gamecenter.action.ROUTER")) {
            // The extras name the post detail route, the post id, and the forum id of the current
            // game.
            Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
            intent.putExtra("routerUrl", "gamehub/post_detail");
            intent.putExtra("intent.extra.gamehub.post.id", item.getId());
            // The forum id from the game info is parsed as an int and becomes 0 when it is not a
            // number, so for example "abc" is sent as 0.
            intent.putExtra("intent.extra.gamehub.forums.id",
                    StringUtils.parseIntOrDefault(SdkSession.getInstance().getGameInfo()
                            .getForumsId(), 0));
            getContext().startActivity(intent);
        } else {
            showItemDialog(item);
        }

        // The request is fire-and-forget: its result is only logged and never changes the view.
        HttpClient client = new HttpClient();
        Map<String, String> params = new HashMap<>();

        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());
        // The item id is turned into a string by concatenation and sent as forum_id, together with
        // the session user's uid.
        params.put("forum_id", item.getId() + "");
        // RequestSigner.buildParams gets the URL as well as the params, so the final query is
        // derived for this endpoint.
        client.get(ApiUrls.visitHistoryUrl,
                RequestSigner.buildParams(params, ApiUrls.visitHistoryUrl),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Success means the body's code field is 200, whatever the HTTP status; a
                        // missing code reads as 0 and is logged as a failure.
                        if (response.optInt("code") == 200) {
                            Logger.info("record item click dynamic or question successfully");
                        } else {
                            Logger.info("record item click dynamic or question failure");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String
                            responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Logger.info("record item click dynamic or question failure");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable
                            throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.info("record item click dynamic or question failure");
                    }
                });
    }

    /**
     * Used when no app handles the router action; it opens the item's URL in the web page with the
     * circle title and prompt, and sets no box action.
     */
    private void showItemDialog(CircleItem item) {
        new WebFragmentLauncher.Builder(getContext())
                .setWebUrl(item.getUrl())
                .setTitle(ResourceUtils.getString("m4399_ope_index_game_circle"))
                .setDownloadImageId(ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle"))
                .setDownloadMessage(ResourceUtils.getString("m4399_ope_pop_game_circle_msg"))
                .build();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getViewId("circle_title")) {
            // Opens when either value is set; for example, an empty name with a URL still builds
            // the page, and the launcher gets both values as they are.
            if (!TextUtils.isEmpty(circleName) || !TextUtils.isEmpty(circleUrl)) {
                new WebFragmentLauncher.Builder(getContext())
                        .setBoxAction(circleName)
                        .setWebUrl(circleUrl)
                        .setTitle(ResourceUtils.getString("m4399_ope_index_game_circle"))
                        .setDownloadImageId
                                (ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle"))
                        .setDownloadMessage(ResourceUtils.getString("m4399_ope_pop_game_circle_msg"))
                        .statId(29)
                        .build();
            }
        }
    }

    /**
     * Declared public, although the adapter it extends is private to this view.
     */
    public class QuestionAdapter extends CircleItemAdapter {

        public QuestionAdapter(List<CircleItem> items) {
            super(items);
        }

        @Override
        protected int labelBackground() {
            return ResourceUtils.getDrawableId("m4399_ope_question_item_label_bg");
        }

        @Override
        protected String labelText() {
            return "荐";
        }
    }

    private class DynamicAdapter extends CircleItemAdapter {

        public DynamicAdapter(List<CircleItem> items) {
            super(items);
        }

        @Override
        protected int labelBackground() {
            return ResourceUtils.getDrawableId("m4399_ope_dynamic_item_label_bg");
        }

        @Override
        protected String labelText() {
            return "问";
        }
    }

    /**
     * Shared row rendering for both lists; subclasses give only the label background and the label
     * text.
     */
    private abstract class CircleItemAdapter extends BaseAdapter {

        private List<CircleItem> items;

        public CircleItemAdapter(List<CircleItem> items) {
            this.items = items;
        }

        protected void setItems(List<CircleItem> items) {
            this.items = items;
        }

        /**
         * getItemId returns 0 for every row, and getItem returns the boxed position rather than
         * the CircleItem.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CircleItem item = this.items.get(position);

            // Inflates a new row on every call without reusing convertView, and with no parent, so
            // each row is built from scratch.
            convertView = LayoutInflater.from(getContext()).inflate(
                    ResourceUtils.getLayoutId("m4399_ope_dynamic_question_item"), null);
            TextView labelView = (TextView) convertView.findViewById(ResourceUtils
                    .getViewId("label_tv"));
            TextView titleView = (TextView) convertView.findViewById(ResourceUtils
                    .getViewId("title_tv"));

            LinearLayout indexCircleDot = (LinearLayout) convertView.findViewById(ResourceUtils
                    .getViewId("index_circle_dot"));
            // The dot follows the item's new flag, which onItemClick clears before it refreshes
            // the list.
            if (item.isNew())
                indexCircleDot.setVisibility(VISIBLE);
            else
                indexCircleDot.setVisibility(GONE);
            titleView.setText(item.getTitle());
            labelView.setBackgroundResource(labelBackground());
            labelView.setText(labelText());

            return convertView;
        }

        /**
         * Gives the drawable id that getView sets as the label's background.
         */
        protected abstract int labelBackground();

        protected abstract String labelText();

    }
}
