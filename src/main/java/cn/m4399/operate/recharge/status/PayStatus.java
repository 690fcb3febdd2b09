/*
 * Turns a numeric payment status code into the subject text and resource ids a screen shows for
 * it. The code picks a row of subject, icon, colour and history-status ids. Code 41 shares the
 * success row, and any code below 0 or past the table falls back to the failure row. The
 * constructor and applyCode fill the same fields, applyCode reusing an existing object, and
 * withDetails adds a resolved message in the same chained style.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.util.ResUtils;

public class PayStatus {
    /**
     * Resolved once when the class loads; this row is kept separate so that code 41 can reuse it.
     */
    private static final int[] SUCCESS_ROW = {
            ResUtils.getStringId("m4399_ope_pay_status_success_subject"),
            ResUtils.getDrawableId("m4399_ope_pay_status_success"),
            ResUtils.getColorId("m4399_color_primary"),
            ResUtils.getStringId("m4399_ope_pay_history_status_success"),
    };
    /**
     * Rows are indexed by code, following the resource names: 0 success, 1 cancelled, 2
     * processing, 3 failed, 4 timeout.
     */
    private static final int[][] STATUS_TABLE = {
            // | Subject | Icon | Color | History status |
            // 0, 成功
            SUCCESS_ROW,
            // 1, 取消
            {
                    ResUtils.getStringId("m4399_ope_pay_status_cancelled_subject"),
                    ResUtils.getDrawableId("m4399_ope_pay_status_failed"),
                    ResUtils.getColorId("m4399_ope_pay_status_failed_color"),
                    ResUtils.getStringId("m4399_ope_pay_history_status_unfinished"),
            },
            // 2, 进行中
            {
                    ResUtils.getStringId("m4399_ope_pay_status_processing_subject"),
                    ResUtils.getDrawableId("m4399_ope_pay_status_processing"),
                    ResUtils.getColorId("m4399_ope_pay_status_processing_color"),
                    ResUtils.getStringId("m4399_ope_pay_history_status_unfinished"),
            },
            // 3, 失败
            {
                    ResUtils.getStringId("m4399_ope_pay_status_failed_subject"),
                    ResUtils.getDrawableId("m4399_ope_pay_status_failed"),
                    ResUtils.getColorId("m4399_ope_pay_status_failed_color"),
                    ResUtils.getStringId("m4399_ope_pay_history_status_failed"),
            },
            // 4, 超时
            {
                    ResUtils.getStringId("m4399_ope_pay_status_timeout_subject"),
                    ResUtils.getDrawableId("m4399_ope_pay_status_failed"),
                    ResUtils.getColorId("m4399_ope_pay_status_failed_color"),
                    ResUtils.getStringId("m4399_ope_pay_history_status_unfinished"),
            },
    };

    public String subject;
    public String tip;
    public String details;
    public int icon;
    public int color;
    public int historyStatus;
    public int code;
    private String inquiryUrl;

    public PayStatus(int code) {
        this.code = code;

        int[] row;
        if (code == 41) {
            row = SUCCESS_ROW;
        } else {
            // Out-of-range codes use the failure row while code keeps the given number; for
            // example, -1 and 9 both show row 3.
            int index = code <= -1 || code >= STATUS_TABLE.length ? 3 : code;
            row = STATUS_TABLE[index];
        }
        // Only the subject is turned into text here; icon, colour and history status stay resource
        // ids for the view to apply.
        subject = ResUtils.getStringValue(row[0]);
        icon = row[1];
        color = row[2];
        historyStatus = row[3];
    }

    public PayStatus applyCode(int code) {
        this.code = code;

        int[] row;
        if (code == 41) {
            row = SUCCESS_ROW;
        } else {
            // Same mapping as the constructor: for example, code 7 keeps 7 but shows the failure
            // row.
            int index = code <= -1 || code >= STATUS_TABLE.length ? 3 : code;
            row = STATUS_TABLE[index];
        }
        subject = ResUtils.getStringValue(row[0]);
        icon = row[1];
        color = row[2];
        historyStatus = row[3];
        return this;
    }

    public PayStatus withDetails(int resId) {
        this.details = ResUtils.getStringValue(resId);
        return this;
    }

    public boolean isSuccess() {
        // Code 2, processing, counts as success too, so a processing answer closes the payment
        // screen and reaches the callback with success true.
        return code == 0 || code == 2;
    }

    @Override
    public String toString() {
        return "PayStatus{" +
                "code=" + code +
                ", subject='" + subject + '\'' +
                ", details='" + details + '\'' +
                ", tip='" + tip + '\'' +
                ", icon=" + icon +
                ", color=" + color +
                ", inquiryUrl='" + inquiryUrl + '\'' +
                '}';
    }
}
