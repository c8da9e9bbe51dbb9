/*
 * Maps each face anti-spoofing dialog code to the string resources for its title, optional body,
 * confirm label and optional cancel label, plus a button-layout value. FaceDialogInfo finds an
 * entry by its code and turns these resource IDs into text, where an ID of 0 becomes an empty
 * string.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.ui;

import com.valdanor.station.R;

public enum FaceAntiSpoofingDialogType {
    /**
     * Constructor arguments are code, title, content, confirm, cancel and buttonType. Entries
     * whose confirm label is the I-know string use buttonType 1, while the retry entries and
     * RETAIN_DIALOG use 2. Only RETAIN_DIALOG sets a cancel label.
     */
    INIT_FAIL_DIALOG(20001, R.string.face_anti_spoofing_dialog_title_initialize_fail, 0, R.string.face_anti_spoofing_dialog_confirm_I_know, 0, 1),
    DETECT_FAIL_TOO_MANY_TIMES_DIALOG(20002, R.string.face_anti_spoofing_dialog_title_over_request, 0, R.string.face_anti_spoofing_dialog_confirm_I_know, 0, 1),
    TIME_OUT_DIALOG(20003, R.string.face_anti_spoofing_dialog_title_time_out, 0, R.string.face_anti_spoofing_dialog_confirm_retry, 0, 2),
    TIME_OUT_RETRY_TOO_MANY_TIMES_DIALOG(20004, R.string.face_anti_spoofing_dialog_title_retry_out_of_times, 0, R.string.face_anti_spoofing_dialog_confirm_I_know, 0, 1),
    RETRY_TOO_MANY_TIMES_DIALOG(20005, R.string.face_anti_spoofing_dialog_title_retry_over_times, 0, R.string.face_anti_spoofing_dialog_confirm_I_know, 0, 1),
    NETWORK_ERROR_DIALOG(20006, R.string.face_anti_spoofing_dialog_title_network_error, 0, R.string.face_anti_spoofing_dialog_confirm_retry, 0, 2),
    /**
     * DETECT_FAILED_DIALOG and ID_ERROR are the only entries with a body string.
     */
    DETECT_FAILED_DIALOG(20007, R.string.face_anti_spoofing_dialog_title_detect_fail, R.string.face_anti_spoofing_dialog_content_detect_fail, R.string.face_anti_spoofing_dialog_confirm_retry, 0, 2),
    /**
     * Codes are not declared in numeric order. The lookup compares values, so order does not
     * matter as long as every code stays unique.
     */
    ID_ERROR(20011, R.string.face_anti_spoofing_dialog_title_id_error, R.string.face_anti_spoofing_dialog_content_id_error, R.string.face_anti_spoofing_dialog_confirm_I_know, 0, 1),
    RISK_DIALOG(20010, R.string.face_anti_spoofing_dialog_title_risk_reject, 0, R.string.face_anti_spoofing_dialog_confirm_retry, 0, 2),
    EXCEPTION_DIALOG(20008, R.string.face_anti_spoofing_dialog_title_system_error, 0, R.string.face_anti_spoofing_dialog_confirm_I_know, 0, 1),
    CAMERA_FAIL_DIALOG(20013, R.string.face_anti_spoofing_dialog_title_camera_fail, 0, R.string.face_anti_spoofing_dialog_confirm_I_know, 0, 1),
    RETAIN_DIALOG(20009, R.string.face_anti_spoofing_dialog_title_retain, 0, R.string.face_anti_spoofing_dialog_confirm_retain, R.string.face_anti_spoofing_dialog_cancel_retain, 2),
    /**
     * Shares its title with EXCEPTION_DIALOG, so the two differ only in code and in the action
     * FaceDialogInfo binds to them.
     */
    UPLOAD_VIDEO_FAIL(20012, R.string.face_anti_spoofing_dialog_title_system_error, 0, R.string.face_anti_spoofing_dialog_confirm_I_know, 0, 1);

    /**
     * FaceDialogInfo scans all entries for this value and falls back to EXCEPTION_DIALOG when none
     * matches.
     */
    private final int code;
    private final int titleRes;
    /**
     * The value 0 means no body text. For most entries the dialog then shows an empty body.
     */
    private final int contentRes;
    private final int confirmRes;
    private final int cancelRes;
    private final int buttonType;

    public int getCode() {
        return code;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getContentRes() {
        return contentRes;
    }

    public int getConfirmRes() {
        return confirmRes;
    }

    public int getCancelRes() {
        return cancelRes;
    }

    public int getButtonType() {
        return buttonType;
    }

    FaceAntiSpoofingDialogType(int code, int titleRes, int contentRes, int confirmRes, int cancelRes, int buttonType) {
        this.code = code;
        this.titleRes = titleRes;
        this.contentRes = contentRes;
        this.confirmRes = confirmRes;
        this.cancelRes = cancelRes;
        this.buttonType = buttonType;
    }
}
