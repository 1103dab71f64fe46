/*
 * Builds a configurable alert dialog with a title, optional positive and negative buttons, a
 * loading spinner and one extra clickable view. Callers fill a Params object through Builder, and
 * build supplies a default theme and layout when none was set. The dialog keeps that same Params
 * object and reads it in onCreate. onCreate finds fixed view ids in the chosen layout, then
 * applyParams hides any button that has no text, gives a lone remaining button the single-button
 * background and attaches the listeners. startLoading and stopLoading use views found in onCreate,
 * so they work only after it has run.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class CommonAlertDialog extends AlertDialog {
    /**
     * This is the same object the Builder holds. Builder calls made after build are still read
     * when onCreate runs, as long as the dialog has not been shown yet.
     */
    protected Params params;
    private TextView titleView;
    private TextView sureView;
    private TextView cancelView;
    private LinearLayout sureContainer;
    private ProgressBar loadingView;
    private View centerLine;

    public CommonAlertDialog(Context context, Params params) {
        super(context, params.themeRes);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom layoutRes must contain every id looked up below, because applyParams calls
        // methods on each of those views.
        setContentView(params.layoutRes);
        titleView = (TextView) findViewById(ResourceUtils.getId("alert_title"));
        sureView = (TextView) findViewById(ResourceUtils.getId("alert_sure_tv"));
        cancelView = (TextView) findViewById(ResourceUtils.getId("alert_cancel"));
        sureContainer = (LinearLayout) findViewById(ResourceUtils.getId("alert_sure"));
        loadingView = (ProgressBar) findViewById(ResourceUtils.getId("alert_loading"));
        centerLine = findViewById(ResourceUtils.getId("center_line"));
        applyParams();
    }

    private void applyParams() {
        // The extra view gets its listener only when both an id and a listener were set; an id of
        // 0 means no extra view.
        if (params.viewId != 0 && params.viewClickListener != null) {
            findViewById(params.viewId).setOnClickListener(params.viewClickListener);
        }
        // A null or empty title leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(params.title)) {
            titleView.setText(params.title);
        }
        if (!TextUtils.isEmpty(params.negativeText)) {
            cancelView.setText(params.negativeText);
            if (params.negativeListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clickability is turned off while the callback runs and restored after it
                        // returns. With clickLocked set, the tap is swallowed. The negative
                        // callback receives 0 as which, not DialogInterface.BUTTON_NEGATIVE.
                        cancelView.setClickable(false);
                        if (!params.clickLocked) {
                            params.negativeListener.onClick(CommonAlertDialog.this, 0);
                        }
                        cancelView.setClickable(true);
                    }
                });
            }
        } else {
            // With no negative text, the divider and cancel view are hidden and the sure container
            // gets the single-button background. If the positive text is also empty, both buttons
            // end up hidden.
            centerLine.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
            sureContainer.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_dialog_button_bg_single"));
        }
        if (!TextUtils.isEmpty(params.positiveText)) {
            sureView.setText(params.positiveText);
            if (params.positiveListener != null) {
                sureContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sureContainer.setClickable(false);
                        if (!params.clickLocked) {
                            // Positive clicks pass 1 as which, so a listener shared by both
                            // buttons can tell it apart from the negative 0.
                            params.positiveListener.onClick(CommonAlertDialog.this, 1);
                        }
                        sureContainer.setClickable(true);
                    }
                });
            }
        } else {
            centerLine.setVisibility(View.GONE);
            sureContainer.setVisibility(View.GONE);
            cancelView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_dialog_button_bg_single"));
        }
        // One flag drives both back-key and outside-touch cancelling; it is false unless
        // setCancelable(true) was called.
        setCanceledOnTouchOutside(params.cancelable);
        setCancelable(params.cancelable);
        // The multiplier stays 1, so lineSpacing is extra pixels added to each line; the default
        // of 0 leaves the spacing unchanged.
        titleView.setLineSpacing(params.lineSpacing, 1);
    }

    /**
     * Only the cancel view is disabled while the spinner shows; the positive container stays
     * clickable.
     */
    public void startLoading() {
        cancelView.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        cancelView.setEnabled(true);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Each Builder has its own Params, so builders made side by side keep their own settings.
     */
    public static class Builder {
        public Params params;

        /**
         * Any non-Activity context throws IllegalArgumentException before a Params object exists.
         */
        public Builder(Context context) {
            if (context instanceof Activity) {
                params = new Params(context);
            } else {
                throw new IllegalArgumentException("Only Activit context can be used to create CommonAlertDialog");
            }
        }

        public CommonAlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.params.positiveText = text;
            this.params.positiveListener = listener;
            return this;
        }

        public CommonAlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.params.negativeText = text;
            this.params.negativeListener = listener;
            return this;
        }

        public CommonAlertDialog.Builder setTitle(CharSequence title) {
            this.params.title = title;
            return this;
        }

        public CommonAlertDialog.Builder setCancelable(boolean cancelable) {
            this.params.cancelable = cancelable;
            return this;
        }

        public CommonAlertDialog.Builder setClickLocked(boolean clickLocked) {
            this.params.clickLocked = clickLocked;
            return this;
        }

        public CommonAlertDialog.Builder setLineSpacing(float spacing) {
            this.params.lineSpacing = spacing;
            return this;
        }

        public CommonAlertDialog.Builder setTheme(int theme) {
            this.params.themeRes = theme;
            return this;
        }

        public CommonAlertDialog.Builder setLayout(int layoutRes) {
            this.params.layoutRes = layoutRes;
            return this;
        }

        public CommonAlertDialog.Builder setViewClickListener(int viewId, View.OnClickListener listener) {
            this.params.viewId = viewId;
            this.params.viewClickListener = listener;
            return this;
        }

        public CommonAlertDialog build() {
            // A theme or layout id of 0 or below counts as unset and is replaced by a default. For
            // example, a Builder with no setTheme call gets m4399ActivityTheme.
            if (this.params.themeRes <= 0) {
                this.params.themeRes = ResourceUtils.getStyleId("m4399ActivityTheme");
            }
            if (this.params.layoutRes <= 0) {
                this.params.layoutRes = ResourceUtils.getLayoutId("m4399_ope_common_alert_dialog");
            }
            return createDialog();
        }

        /**
         * Subclasses can override this to return their own dialog type built from the same Params.
         */
        protected CommonAlertDialog createDialog() {
            return new CommonAlertDialog(this.params.context, this.params);
        }
    }

    protected static class Params {
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnClickListener positiveListener;
        public View.OnClickListener viewClickListener;

        public Context context;
        public CharSequence title;
        public CharSequence negativeText;
        public CharSequence positiveText;
        /**
         * Both flags default to false. Without cancelable, neither back nor an outside tap closes
         * the dialog; with clickLocked, button taps skip their listeners.
         */
        public boolean cancelable;
        public boolean clickLocked;
        public float lineSpacing;
        /**
         * Resource ids where 0 or below means unset, filled in by build.
         */
        public int themeRes;
        public int layoutRes;
        public int viewId;

        {
            this.cancelable = false;
            this.clickLocked = false;
        }

        public Params(Context context) {
            this.context = context;
        }

        @Override
        public String toString() {
            return "BuildParams ]";
        }
    }
}
