/*
 * Offers an update or install of a new version, with its description, release time and size,
 * inside the common dialog. showUpdate fills the dialog with a left "next time" button and a right
 * update or install button, and adds a content row. The caller then chooses showForced, which
 * hides the left button and blocks cancel, or showOptional. For a compulsory update, back shows a
 * hint, and a second back press within two seconds ends the process.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.model.UpdateInfo;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogUpdate extends DialogCommon {
    Handler mHandler = new Handler();
    private UpdateInfo mUpdateInfo;

    private int mBackCount = 0;
    /**
     * Runs 2 s after each back press and counts its own runs. If back was pressed again before
     * this run, mBackCount is ahead and the process exits. For example, with one press both
     * counters are 1 and nothing happens. With two quick presses mBackCount is 2 when the first
     * run makes exitCount 1, so the process exits.
     */
    private Runnable mExitRunnable = new Runnable() {

        private int exitCount = 0;

        @Override
        public void run() {
            exitCount++;
            if (mBackCount != exitCount) {
                System.exit(0);
            }
        }
    };

    public DialogUpdate(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Once the package has been downloaded, the labels switch from update to install. No listeners
     * are passed here, so the caller sets them through the setters; the buttons read them when
     * clicked.
     */
    private void bindUpdate(UpdateInfo updateInfo) {
        mUpdateInfo = updateInfo;
        DialogParams params = new DialogParams();
        String titleResName = "m4399_ope_dialog_update_title";
        String buttonResName = "m4399_ope_update_now";

        if (updateInfo.isDownloaded()) {
            buttonResName = "m4399_ope_install_now";
            titleResName = "m4399_ope_dialog_install_title";
        }

        params.title = String.format(ResourceUtils.getString(titleResName), updateInfo.getVersion());
        params.message = updateInfo.getDescription();

        String rightButtonText = ResourceUtils.getString(buttonResName);
        String leftButtonText = ResourceUtils.getString("m4399_ope_action_next_time");
        // The left button is "next time" and the right one the update or install action, which is
        // the one showForced keeps.
        params.buttons = new String[]{leftButtonText, rightButtonText};

        bindParams(params);
        LinearLayout contentView = (LinearLayout) mContentView.findViewById(ResourceUtils.getId("dialog_content"));
        int contentId = ResourceUtils.getLayoutId("m4399_ope_dialog_update_content");
        View updateContentView = LayoutInflater.from(mContext).inflate(contentId, null);

        contentView.addView(updateContentView);
        bindContent(updateContentView, updateInfo);
    }

    private void bindContent(View contentView, UpdateInfo updateInfo) {
        TextView updateTimeTextView = (TextView) contentView
                .findViewById(ResourceUtils.getId("m4399_ope_dialog_update_time"));
        TextView updateSizeTextView = (TextView) contentView
                .findViewById(ResourceUtils.getId("dialog_content_size"));
        TextView originalUpdateTextView = (TextView) contentView
                .findViewById(ResourceUtils.getId("dialog_content_size_original"));

        // format updateTime
        updateTimeTextView.setText(String.format(ResourceUtils.getString("m4399_ope_dialog_update_time"), updateInfo.getUpdateTime()));

        boolean isDiff = updateInfo.isDiffUpdate();
        // The size strings are parsed as megabyte floats. A diff update shows the diff size, and
        // the full APK size is also shown struck out while the diff is not yet downloaded.
        float sizeValue = Float.valueOf(isDiff ? updateInfo.getDiffSize() : updateInfo.getApkSize());

        if (isDiff && !updateInfo.isDownloaded()) {
            float originalSizeValue = Float.valueOf(updateInfo.getApkSize());
            String originalSize = String.format("(%.1fM)", originalSizeValue);
            SpannableString spannableString = new SpannableString(originalSize);
            // The strike covers everything between the parentheses. For example, "(35.2M)" has
            // length 7, so the span [1, 6) strikes "35.2M".
            spannableString.setSpan(new StrikethroughSpan(), 1,
                    originalSize.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            originalUpdateTextView.setText(spannableString);
        }

        String sizeTextFormat = "%.1fM";
        // A fixed suffix is appended to the size when the package is already downloaded.
        if (updateInfo.isDownloaded()) {
            sizeTextFormat = sizeTextFormat + "(下载完成)";
        }

        updateSizeTextView.setText(String.format(sizeTextFormat,
                sizeValue));
    }

    public void showUpdate(UpdateInfo updateInfo) {
        bindUpdate(updateInfo);
    }

    /**
     * Must follow showUpdate, because mLeftButton is only set while binding. Only the right action
     * remains, and cancelling is turned off.
     */
    public void showForced() {
        mLeftButton.setVisibility(View.GONE);
        setCancelable(false);
        show();
    }

    /**
     * Also requires showUpdate first. It brings the left button back in case an earlier showForced
     * hid it.
     */
    public void showOptional() {
        mLeftButton.setVisibility(View.VISIBLE);
        show();
    }

    /**
     * Only compulsory updates get the hint and the double-press exit; other updates fall straight
     * through to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (mUpdateInfo != null && mUpdateInfo.isCompel()) {
            Toast.makeText(mContext, ResourceUtils.getString("m4399_ope_update_force_hint"), Toast.LENGTH_SHORT)
                    .show();

            mBackCount++;

            // delay exit application in order to detect double back click
            mHandler.postDelayed(mExitRunnable, 2000);
        }

        // The default handling cancels the dialog only when it is cancelable, so after showForced
        // this call leaves the dialog open.
        super.onBackPressed();
    }
}
