/*
 * Shows a bottom-sheet dialog that offers to use or abandon a word through the session's envelope
 * manager. The constructor is private, so showEnvelope is the only way to get one. It makes the
 * window slide in at the bottom and then shows the dialog. onCreate inflates the content under a
 * light system theme at full screen width and wires the two buttons. Abandon dismisses at once;
 * use calls useWord and dismisses two seconds later.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class AliEnvelopeDialog extends Dialog {

    /**
     * Private, so instances come only from showEnvelope. Outside-touch cancelling is turned off
     * here, before the window is styled or shown.
     */
    private AliEnvelopeDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(false);
    }

    public static void showEnvelope(Activity activity) {
        AliEnvelopeDialog envelopeDialog = new AliEnvelopeDialog(activity, ResourceUtils.getStyleId("m4399_ope_dialog_style"));
        Window window = envelopeDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(ResourceUtils.getStyleId("m4399SlideVerticalDialogAnim"));
            window.setGravity(Gravity.BOTTOM);
        }
        // setCancelable(true) keeps the earlier setCanceledOnTouchOutside(false), so the back key
        // cancels the sheet but a tap outside it does not.
        envelopeDialog.setCancelable(true);
        envelopeDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inflate the content with a system theme
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), android.R.style.Theme_Light);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // cloneInContext returns an inflater bound to the themed wrapper, so the inflated views
        // take their attributes from Theme_Light rather than from the dialog style.
        View content = layoutInflater.cloneInContext(contextThemeWrapper).inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_ali_envelope"), null, false);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Full screen width, wrap_content height, so the sheet spans the bottom edge.
        setContentView(content, new FrameLayout.LayoutParams(dm.widthPixels, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Abandoning only closes the sheet; the envelope manager is not called.
        findViewById(ResourceUtils.getId("m4399_ope_btn_abandon_word")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(ResourceUtils.getId("m4399_ope_btn_use_word")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button goes off at the first tap, so the word is used once.
                v.setEnabled(false);
                SdkSession.getInstance().getEnvelopeManager().useWord(AliEnvelopeDialog.this.getContext());
                // The dismiss is delayed 2000 ms so the dialog stays up briefly after
                // useWord runs.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 2000);
            }
        });
    }
}
