package cn.m4399.recharge.core.record;

import cn.m4399.recharge.model.HistoryOrder;

/**
 * Follows the loading of the order history.
 */
public interface RecordCallback {
    /**
     * Called when a load begins, before any result arrives.
     */
    void onLoading();

    /**
     * @param errorCode 0 when loaded, else the failure code.
     */
    void onRecordsLoaded(int errorCode);

    void onRecordSelected(HistoryOrder record);
}
