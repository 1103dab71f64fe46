/*
 * Builds confirmation dialogs that pair a picture with HTML text, using the shared dialog builder.
 * The two convenience methods fill in the default title or the download and cancel labels, then
 * delegate to showCustomPictureDialog. That method inflates the layout, fills the image and text,
 * and reports the user's button choice through ConfirmCallback.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class PictureDialog {

    /**
     * @param contentHtml      包含 %s 占位符，用于填充游戏名称
     */
    public static void showPictureDialog(Context context, int imageResId, String contentHtml, String confirmBtnString, String cancelBtnString, final ConfirmCallback confirmCallback) {
        // Uses the default pop title, passes false for isCancelableOutside and sets no dismiss
        // listener.
        showCustomPictureDialog(context, ResourceUtils.getString("m4399_ope_pop_title"), false, imageResId, contentHtml, confirmBtnString, cancelBtnString, confirmCallback, null);
    }

    /**
     * 带图片的通用提示框
     */
    public static void showCustomPictureDialog(Context context, String title, boolean isCancelableOutside, int imageResId, String contentHtml, String confirmBtnString, String cancelBtnString, final
    ConfirmCallback confirmCallback, DialogInterface.OnDismissListener onDismissListener) {
        LayoutInflater li = LayoutInflater.from(context);
        View dialogStyleView = li.inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_contain_picture"), null);

        // If the layout or either child view below cannot be found, the method returns without
        // showing anything and the callback is never called.
        if (dialogStyleView == null)
            return;

        ImageView imageView = (ImageView) dialogStyleView.findViewById(ResourceUtils.getResId("dialog_style_image"));
        TextView contentView = (TextView) dialogStyleView.findViewById(ResourceUtils.getResId("dialog_style_content"));
        if (null == imageView || null == contentView)
            return;

        // The current game name, wrapped in 《》 and a font color tag, replaces the %s in
        // contentHtml. Extra format arguments are ignored, so text without %s shows unchanged,
        // while a second %s would make String.format throw. For example, "Get %s now" becomes the
        // colored game name between the two words.
        String gameName = "<font color='#74C956'>《" + SdkSession.getInstance().getGameInfo().getGameName() + "》</font>";
        Spanned descHtml = Html.fromHtml(String.format(contentHtml, gameName));
        imageView.setBackgroundResource(imageResId);
        contentView.setText(descHtml);

        BaseDialog.Builder builder = new BaseDialog.Builder(context);

        // Content fills the dialog width and wraps its height. Each button reports to the callback
        // first, with false for cancel and true for confirm, then dismisses; closing the dialog
        // any other way never reaches the callback.
        builder.setTitle(title, isCancelableOutside).setContentView(dialogStyleView).setContentSize(new Pair<Integer, Integer>(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).setNegativeButton(cancelBtnString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmCallback != null) {
                    confirmCallback.onResult(false);
                }
                dialog.dismiss();
            }
        }).setPositiveButton(confirmBtnString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmCallback != null) {
                    confirmCallback.onResult(true);
                }
                dialog.dismiss();
            }
        });

        if (onDismissListener != null) {
            builder.setOnDismissListener(onDismissListener);
        }
        builder.create().show();
    }

    /**
     * 下载提示框
     */
    public static void showDownloadDialog(Context context, int backgroundId, String description, ConfirmCallback callback) {
        // Uses the download and cancel strings as button labels; description follows the same %s
        // rule as contentHtml.
        PictureDialog.showPictureDialog(context, backgroundId, description, ResourceUtils.getString("m4399_ope_to_download"), ResourceUtils.getString("m4399_ope_cancel"), callback);
    }


    public interface ConfirmCallback {

        void onResult(boolean isConfirmed);
    }

}
