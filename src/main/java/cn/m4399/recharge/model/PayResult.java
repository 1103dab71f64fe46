/*
 * Carries one payment outcome (id, result code, message, order id and hint) and can travel in a
 * Parcel. Result codes are int constants grouped by range. MESSAGES maps each code to a string
 * resource name, which getResultMessage resolves, falling back to the unknown-failure text when
 * the lookup throws. CANCELED and REPEAT_SUBMIT are shared prebuilt results. isSuccess and
 * isProcessing classify a result by its code alone.
 */
package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class PayResult implements Parcelable {
    /*非充值结果*/
    public static final int NO_NETWORK = 3002;
    public static final int FAILED_FETCH_ONLINE_DATA = 3003;

    /*充值结果*/
    public static final int SUCCESS = 9000;
    public static final int UNKNOWN = 9001;
    public static final int WAP_LEAVE = 9002;

    /*非充值失败错误*/
    public static final int FAILED_ORDER_ERROR = 4009;
    public static final int SYSTEM_ERROR = 4000;
    public static final int FAILED_JSON = 4001;
    public static final int REPEAT_SUBMIT_ERROR_CODE = 4002;

    /*客户端错误*/
    public static final int USER_CANCELED = 6001;
    public static final int FAILED_PAY = 6002;


    /*发生的统一错误*/
    private static final int FAILED_PAY_ONLINE = 7001;
    public static final int FAILED_EXCHANGE_YOUBI = 7002;
    public static final int MISS_RESULT = 7003;
    public static final int FAILED_UNKNOWN = 7020;

    /*发生的统一错误*/
    public static final int FAILED_SEND_SMS = 7004;

    /**
     * Built during class initialization, so ResourceUtils must resolve strings the first time
     * PayResult is loaded. Each is a single shared instance, so setHint on it changes the hint for
     * every later user.
     */
    public static final PayResult CANCELED = new PayResult(68, USER_CANCELED,
            ResourceUtils.getString("m4399_rec_result_user_canclled"), null,
            ResourceUtils.getString("m4399_rec_result_recharge_cancel"));
    public static final PayResult REPEAT_SUBMIT = new PayResult(68, REPEAT_SUBMIT_ERROR_CODE,
            ResourceUtils.getString("m4399_rec_result_mark_repeat"), null,
            ResourceUtils.getString("m4399_rec_sms_hint_prefix")
                    + ResourceUtils.getString("m4399_rec_result_mark_repeat_warmtips"));

    /**
     * Public and mutable; any code can add or change entries after the static block runs.
     */
    public static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(NO_NETWORK, "m4399_rec_result_no_network");
        MESSAGES.put(FAILED_FETCH_ONLINE_DATA, "m4399_rec_result_faile_fetch_online_date");
        MESSAGES.put(SUCCESS, "m4399_rec_result_success");
        MESSAGES.put(UNKNOWN, "m4399_rec_result_on_process");
        MESSAGES.put(WAP_LEAVE, "m4399_rec_result_order_submitted_tips");

        MESSAGES.put(FAILED_ORDER_ERROR, "m4399_rec_result_order_error");
        MESSAGES.put(SYSTEM_ERROR, "m4399_rec_result_system_abnormal");
        MESSAGES.put(FAILED_JSON, "m4399_rec_result_error_data");
        MESSAGES.put(REPEAT_SUBMIT_ERROR_CODE, "m4399_rec_result_mark_repeat");

        MESSAGES.put(USER_CANCELED, "m4399_rec_result_user_canclled");
        MESSAGES.put(FAILED_PAY, "m4399_rec_result_failed_pay");


        MESSAGES.put(FAILED_PAY_ONLINE, "m4399_rec_result_failed_pay_online");
        MESSAGES.put(FAILED_EXCHANGE_YOUBI, "m4399_rec_result_failed_exchange_youbi");
        MESSAGES.put(MISS_RESULT, "m4399_rec_result_miss_result");

        MESSAGES.put(FAILED_SEND_SMS, "m4399_rec_result_send_sms_failed");
        MESSAGES.put(FAILED_UNKNOWN, "m4399_rec_result_failed_unknown");
    }

    /**
     * A code with no entry passes null from MESSAGES.get to ResourceUtils.getString; only an
     * exception from that call reaches the fallback text.
     */
    public static String getResultMessage(int result) {
        String value = "";
        try {
            value = ResourceUtils.getString(PayResult.MESSAGES.get(result));
        } catch (Exception e) {
            value = ResourceUtils.getString("m4399_rec_result_failed_unknown");
        }
        return value;
    }

    /**
     * The default code -1 matches no constant, so a no-argument PayResult is neither successful
     * nor processing.
     */
    private int id = 68;
    private int resultCode = -1;
    private String message = "";
    private String orderId = "";
    private String hint = "";

    public PayResult() {

    }

    /**
     * Stores every argument as given, including null message, order id or hint.
     */
    public PayResult(int id, int code, String message, String orderId, String hint) {
        this.id = id;
        resultCode = code;
        this.message = message;
        this.orderId = orderId;
        this.hint = hint;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, code, message, orderId,
     * hint); changing one order without the other scrambles the fields.
     */
    public PayResult(Parcel in) {
        id = in.readInt();
        resultCode = in.readInt();
        message = in.readString();
        orderId = in.readString();
        hint = in.readString();
    }

    public boolean isSuccess() {
        return resultCode == SUCCESS;
    }

    public boolean isProcessing() {
        // Treats UNKNOWN (9001) and WAP_LEAVE (9002) alike, so a result from a page the user left
        // counts as pending rather than failed.
        return resultCode == UNKNOWN || resultCode == WAP_LEAVE;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public int getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public String toString() {
        return "Result: [" + resultCode + ", " + message + ", " + id + ", " + orderId + ", " + hint + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(resultCode);
        dest.writeString(message);
        dest.writeString(orderId);
        dest.writeString(hint);
    }

    /**
     * Required by Parcelable so a receiver can rebuild PayResult objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PayResult> CREATOR = new Parcelable.Creator<PayResult>() {

        @Override
        public PayResult createFromParcel(Parcel source) {
            return new PayResult(source);
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };
}
