package cn.m4399.operate.control.page;

import android.view.View;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The loading cover of a page that fills from several requests. It shows until as many parts as
 * given have come back (refreshPage), or until hideLoading.
 */
public class PageController {
    private final View loadingView;
    private int pendingParts;

    public PageController(View rootView, int parts) {
        loadingView = rootView.findViewById(ResourceUtils.getId("page_loading"));
        // With parts of 0 or less, the cover still shows until the first refreshPage or
        // hideLoading.
        showLoading(parts);
    }

    public void showLoading(int parts) {
        pendingParts = parts;
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * One part of the page has come back.
     */
    public void refreshPage() {
        // With parts 2, the first call leaves 1 and the second hides the cover. Calls after that
        // push the count below zero and simply hide it again.
        pendingParts--;
        if (pendingParts <= 0) {
            hideLoading();
        }
    }

    public void hideLoading() {
        // Reset so that a later showLoading starts from its own count.
        pendingParts = 0;
        loadingView.setVisibility(View.GONE);
    }

    /**
     * An account switch ended without refreshing the page.
     */
    public void dismissSwitchUser() {
        hideLoading();
    }
}
