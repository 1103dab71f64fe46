/*
 * Builds the shared dialog body used by the other update and error dialogs: a title row with an
 * optional logo, a scrollable message and up to two buttons. Callers pass a DialogParams through
 * bindParams or bindAll, which inflates the common layout, fills the title and message, then lays
 * out and wires the buttons. Subclasses reach the inflated views through the protected fields once
 * binding is done, and may add their own rows into it. The click listeners are read from fields
 * when a button is pressed, so they can still be replaced after binding.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogCommon extends Dialog {
    private RelativeLayout mTitleContainer;
    protected View mContentView;

    protected Context mContext;

    protected OnRightClickListener mRightListener;
    protected OnLeftClickListener mLeftListener;
    protected Button mLeftButton;
    protected Button mRightButton;

    protected TextView mMessageView;
    protected TextView mTvTitle;
    protected ImageView mLogoView;

    protected DialogParams mParams;

    {
        // Runs in the instance initializer, before any constructor body, because a window feature
        // has to be requested before content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public DialogCommon(Context context) {
        super(context, ResourceUtils.getStyleId("m4399DialogStyle"));
        mContext = context;
    }

    /**
     * The order matters: initViews and setupButtons both look up views inside mContentView, so
     * inflation must come first. With no listeners set and exactly one button, setupButtons picks
     * neither side and leaves that button without text or handler.
     */
    public void bindParams(DialogParams dialogParams) {
        mParams = dialogParams;
        inflateContent();
        initViews();
        setupButtons();
    }

    /**
     * The listeners are stored before setupButtons runs because, in the one-button case, the side
     * used is chosen by which listener is non-null.
     */
    public void bindAll(DialogParams dialogParams, OnRightClickListener rightListener, OnLeftClickListener leftListener) {
        mParams = dialogParams;
        mRightListener = rightListener;
        mLeftListener = leftListener;

        inflateContent();
        initViews();
        setupButtons();
    }

    /**
     * Replacing a listener after binding still takes effect, since the click handlers read the
     * field at click time; it does not attach a handler to a button that never got one.
     */
    public void setRightListener(OnRightClickListener rightListener) {
        this.mRightListener = rightListener;
    }

    public void setLeftListener(OnLeftClickListener leftListener) {
        this.mLeftListener = leftListener;

    }

    public interface OnRightClickListener {
        void onRightClick();
    }

    public interface OnLeftClickListener {
        void onLeftClick();
    }

    /**
     * Requires mContentView and mParams to be set. A null message or title is passed to setText as
     * is.
     */
    private void initViews() {
        mTitleContainer = (RelativeLayout) mContentView
                .findViewById(ResourceUtils.getId("dialog_title_container"));
        mMessageView = (TextView) mContentView.findViewById(ResourceUtils.getId("tv_dialog_msg"));
        mMessageView.setMovementMethod(ScrollingMovementMethod.getInstance());

        //get view from title container
        mTvTitle = (TextView) mTitleContainer.findViewById(ResourceUtils.getId("tv_dialog_title"));
        mLogoView = (ImageView) mTitleContainer.findViewById(ResourceUtils.getId("iv_dialog_title_logo"));

        mMessageView.setText(mParams.message);
        mTvTitle.setText(mParams.title);
        // An iconRes of 0 means no logo, so the logo view is removed from the layout rather than
        // left as empty space.
        if (mParams.iconRes == 0) {
            mLogoView.setVisibility(View.GONE);
        } else {
            mLogoView.setVisibility(View.VISIBLE);
            mLogoView.setImageResource(mParams.iconRes);
        }
    }

    /**
     * Requires mParams.buttons to be non-null. Index 0 is the left button and index 1 the right
     * one when both are shown.
     */
    protected void setupButtons() {

        int buttonCount = mParams.buttons.length;

        mLeftButton = (Button) mContentView.findViewById(ResourceUtils.getId("btn_dialog_left"));
        mRightButton = (Button) mContentView.findViewById(ResourceUtils.getId("btn_dialog_right"));

        switch (buttonCount) {
            case 0:
                mLeftButton.setVisibility(View.GONE);
                mRightButton.setVisibility(View.GONE);
                break;
            case 1:
                // The left listener wins when both are set, so a single button is placed on the
                // left in that case.
                if (mLeftListener != null) { // single button on left
                    mRightButton.setVisibility(View.GONE);
                    mLeftButton.setText(mParams.buttons[0]);
                    bindLeftClick();
                } else if (mRightListener != null) { // single button on right
                    mLeftButton.setVisibility(View.GONE);
                    mRightButton.setText(mParams.buttons[0]);
                    bindRightClick();
                }

                break;
            case 2: // two buttons on both side
                mLeftButton.setVisibility(View.VISIBLE);
                mRightButton.setVisibility(View.VISIBLE);

                mLeftButton.setText(mParams.buttons[0]);
                mRightButton.setText(mParams.buttons[1]);

                bindRightClick();
                bindLeftClick();
                break;

            // Three or more labels leave both buttons exactly as the layout declares them.
            default:
                break;
        }
    }

    /**
     * The handler calls mLeftListener only when clicked, so that field must be non-null by the
     * time the user presses the button.
     */
    private void bindLeftClick() {
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLeftListener.onLeftClick();
            }
        });
    }

    private void bindRightClick() {
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRightListener.onRightClick();
            }
        });
    }

    // Layout resource ids are ignored; the content view is inflated internally.
    @Override
    public void setContentView(int layoutResID) {
    }

    /**
     * This passes a View, which calls the View overload of setContentView; that overload is not
     * the int overload overridden above.
     */
    private void inflateContent() {
        mContentView = LayoutInflater.from(mContext).inflate(
                ResourceUtils.getLayoutId("m4399_ope_dialog_common"), null);
        setContentView(mContentView);
    }

    /**
     * Plain holder for what the dialog shows; buttons holds one or two labels, and iconRes 0 means
     * no title logo.
     */
    static public class DialogParams {
        public String title;
        public String message;
        public String[] buttons;
        public boolean dismissable = true;
        public int iconRes;
    }
}
