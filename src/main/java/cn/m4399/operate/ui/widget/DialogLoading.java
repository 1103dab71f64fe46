/*
 * Shows download progress for an update inside the common dialog: a progress bar, the bytes done
 * against the total, and a speed line. The caller calls bindInfo, then initLoading, then feeds
 * byte counts to updateProgress. The first count starts a main-thread loop that redraws every 500
 * ms until the total is reached. dismiss and showPrepareStatus stop that loop, and showRetry swaps
 * the cancel button for a retry action.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.UpdateInfo;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.Locale;

public class DialogLoading extends DialogCommon {
    ProgressBar mProgressBar;
    /**
     * currentBytes is the latest count reported, lastBytes is the count at the previous redraw,
     * and totalBytes is the expected download size used as the 100% mark.
     */
    private long currentBytes, totalBytes, lastBytes;
    private String sizeText;
    private View mItemView;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One redraw tick. lastBytes is updated after drawing, so each speed value covers the bytes
     * gained during the previous 500 ms.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            refreshProgress();
            lastBytes = currentBytes;
        }
    };

    /**
     * Has no effect before bindInfo, because the left button is only looked up while the params
     * are being bound.
     */
    public void setCancelEnabled(boolean enabled) {
        if (mLeftButton != null) {
            mLeftButton.setEnabled(enabled);
        }
    }

    public DialogLoading(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Binds a single cancel button with no listener, then appends the downloading row into the
     * common layout's content area. initLoading and updateProgress rely on mItemView, which is set
     * here.
     */
    public void bindInfo(UpdateInfo updateInfo) {
        bindParams(buildParams(updateInfo));
        LinearLayout contentView = (LinearLayout) mContentView.findViewById(ResourceUtils.getId("dialog_content"));
        int contentId = ResourceUtils.getLayoutId("m4399_ope_dialog_downloading_item");

        mItemView = LayoutInflater.from(mContext).inflate(contentId, null);

        contentView.addView(mItemView);
    }

    /**
     * For a diff update, the size text is parsed as megabytes. For example, "12.5" gives 12.5 *
     * 1024 * 1024 = 13107200 bytes. A full APK uses the byte count and size text from UpdateInfo
     * directly.
     */
    private DialogParams buildParams(UpdateInfo updateInfo) {

        if (updateInfo.isDiffUpdate()) {
            sizeText = updateInfo.getDiffSize();
            totalBytes = (long) (Double.valueOf(sizeText) * 1024 * 1024);
        } else {
            totalBytes = updateInfo.getApkSizeBytes();
            sizeText = updateInfo.getApkSize();
        }

        String title = ResourceUtils.getString("m4399_ope_dialog_update_title");
        String msg = ResourceUtils.getString("m4399_ope_dialog_downloding_msg");
        String button = ResourceUtils.getString("m4399_ope_cancel");

        DialogParams params = new DialogParams();
        params.buttons = new String[]{button};
        params.dismissable = updateInfo.isCompel();
        params.message = msg;
        params.title = String.format(title, updateInfo.getVersion());

        return params;
    }

    /**
     * Resets the counters and draws the zero state. It must follow bindInfo because it reads views
     * from mItemView.
     */
    public void initLoading() {
        lastBytes = 0;
        currentBytes = 0;
        updateSpeedText();
        updateSizeText();
        mProgressBar = ((ProgressBar) mItemView.findViewById(ResourceUtils.getId("dialog_progress_bar")));
        mProgressBar.setMax(100);
        updateProgressBar();
    }

    /**
     * Only the first report after a reset, when lastBytes is 0, starts the redraw loop. Any
     * pending tick is removed first so that two loops never run at once. Later reports only store
     * the count for the next tick to draw.
     */
    public void updateProgress(long currentBytes) {

        if (lastBytes == 0) {
            lastBytes = currentBytes;
            mHandler.removeCallbacks(mRunnable);
            refreshProgress();
        }

        this.currentBytes = currentBytes;
    }

    public void dismissDialog() {
        dismiss();
    }

    /**
     * Removing the pending tick stops the loop from redrawing a closed dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Stops the loop, shows the preparing label, fills the bar and hides the size text. Requires
     * initLoading to have run, since it uses mProgressBar directly.
     */
    public void showPrepareStatus() {
        mHandler.removeCallbacks(mRunnable);
        ((TextView) mItemView.findViewById(ResourceUtils.getId("tv_download_status")))
                .setText(ResourceUtils.getString("m4399_ope_dialog_prepare_apk"));
        mProgressBar.setProgress(100);
        mItemView.findViewById(ResourceUtils.getId("tv_download_size")).setVisibility(View.INVISIBLE);
    }

    /**
     * Reschedules itself every 500 ms while currentBytes is below totalBytes, so the loop ends on
     * its own once the reported count reaches the total.
     */
    private void refreshProgress() {
        updateProgressBar();
        updateSizeText();
        updateSpeedText();
        if (currentBytes < totalBytes) { // keep refreshing until the download is complete
            mHandler.postDelayed(mRunnable, 500);
        }
    }

    private void updateProgressBar() {
        if (mProgressBar == null) {
            mProgressBar = ((ProgressBar) mItemView.findViewById(ResourceUtils.getId("dialog_progress_bar")));
        }

        // totalBytes must be above zero here. For example, 6553600 of 13107200 bytes gives
        // 655360000 / 13107200 = 50.
        mProgressBar.setProgress((int) ((currentBytes * 100) / totalBytes));
    }

    /**
     * Shows megabytes done, to two decimals, against the size text from UpdateInfo, for example
     * "6.25M/12.5M".
     */
    private void updateSizeText() {
        ((TextView) mItemView.findViewById(ResourceUtils.getId("tv_download_size"))).setText(
                String.format(Locale.US, "%.2fM/%sM", (float) currentBytes / (1024 * 1024), sizeText));
    }

    private void updateSpeedText() {
        // The gain over one 500 ms tick is doubled to give a per-second rate in KB. For example,
        // 512000 bytes gives 1024000 / 1024 = 1000 kb/s. A negative difference is shown as 0.
        long sizeDiff = (currentBytes - lastBytes);
        double speed = sizeDiff * 2 / 1024;
        if (speed < 0) {
            speed = 0;
        }

        ((TextView) mItemView.findViewById(ResourceUtils.getId("tv_download_status"))).setText(String.format("%.0fkb/s", speed));
    }

    /**
     * Hides the cancel button and clears the left listener. The right button gets the retry label
     * and handler only if it is currently GONE; if it is visible, it is left unchanged.
     */
    public void showRetry(final RetryListener retryListener) {
        //hide left cancel button
        mLeftButton.setVisibility(View.GONE);
        mLeftListener = null;
        if (mRightButton.getVisibility() == View.GONE) {
            mRightButton.setVisibility(View.VISIBLE);
            mRightButton.setText(ResourceUtils.getString("m4399_ope_retry"));
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryListener.onRetry();
                }
            });
        }
    }

    public interface RetryListener {
        void onRetry();
    }
}
