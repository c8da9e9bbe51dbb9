/*
 * Builds the texts and button callbacks for one face anti-spoofing dialog from a numeric code,
 * optional server reject texts and an ErrorCode. The constructor uses the server title and content
 * when either is non-empty; otherwise it uses the resource strings of the matching
 * FaceAntiSpoofingDialogType. It then binds two DialogAction lambdas that forward to the static
 * listener. The listener is read when an action runs, not when the info is built, so every
 * instance reports to whichever listener was set last.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.ui;

import android.text.TextUtils;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

public class FaceDialogInfo {

    /**
     * When this is null, performing either action does nothing.
     */
    public static DialogListener listener;
    public static final int[] retryableCodes = new int[]{20006, 20007, 20010};
    public int code;
    public String title;
    public String content;
    public String confirmText;
    public String cancelText;
    public int buttonType;
    public DialogAction specialAction;
    public DialogAction defaultAction;

    public FaceDialogInfo(int code, UploadUrlResponse uploadUrlResponse, ErrorCode errorCode) {
        String title = "";
        String content = "";
        boolean mUseDefaultContent;
        if (uploadUrlResponse != null) {
            title = uploadUrlResponse.rejectShowTextMain;
        }
        if (uploadUrlResponse != null) {
            content = uploadUrlResponse.rejectShowTextSub;
        }
        // Server text is taken as a pair. With rejectShowTextMain set and rejectShowTextSub empty,
        // the title is the server text and the content stays empty rather than falling back to the
        // resource body.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            mUseDefaultContent = true;
        } else {
            mUseDefaultContent = false;
        }
        applyDialogType(code, title, content, mUseDefaultContent);
        // The switch uses the raw code, not the resolved type. An unknown code such as 29999 shows
        // EXCEPTION_DIALOG text but takes the default branch and reaches onConfirm, while 20008
        // itself reaches onCancel.
        switch (code) {
            case 20003:
            case 20006:
            case 20007:
            case 20009:
            case 20010:
                specialAction = () -> notifyDismiss();
                break;
            case 20008:
            case 20012:
                specialAction = () -> notifyCancel(errorCode);
                break;
            default:
                specialAction = () -> notifyRetry(errorCode);
                break;
        }
        // The default action reports onConfirm for every code.
        defaultAction = () -> notifyConfirm(errorCode);
    }

    private static void notifyConfirm(ErrorCode errorCode) {
        if (listener != null) {
            listener.onConfirm(errorCode);
        }
    }

    private static void notifyRetry(ErrorCode errorCode) {
        if (listener != null) {
            listener.onConfirm(errorCode);
        }
    }

    private static void notifyCancel(ErrorCode errorCode) {
        if (listener != null) {
            listener.onCancel(errorCode);
        }
    }

    private static void notifyDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Confirm and cancel labels always come from the enum entry, even when the title and content
     * come from the server.
     */
    private void applyDialogType(int code, String pageTitle, String pageContent, boolean useDefaultContent) {
        this.code = code;
        FaceAntiSpoofingDialogType type = findDialogType(code);
        if (useDefaultContent) {
            this.title = getResString(type.getTitleRes());
            this.content = getResString(type.getContentRes());
        } else {
            this.title = pageTitle;
            this.content = pageContent;
        }
        this.confirmText = getResString(type.getConfirmRes());
        this.cancelText = getResString(type.getCancelRes());
        this.buttonType = type.getButtonType();
    }

    /**
     * An ID of 0 yields an empty string without calling getString. Non-zero IDs need
     * NewBaseApplication's context to be available.
     */
    private String getResString(int resID) {
        return resID == 0 ? "" : NewBaseApplication.getContext().getString(resID);
    }

    /**
     * Linear scan that returns the first entry with an equal code, or EXCEPTION_DIALOG if none
     * matches.
     */
    private FaceAntiSpoofingDialogType findDialogType(int code) {
        FaceAntiSpoofingDialogType[] types = FaceAntiSpoofingDialogType.values();

        for (FaceAntiSpoofingDialogType type : types) {
            if (code == type.getCode()) {
                return type;
            }
        }
        return FaceAntiSpoofingDialogType.EXCEPTION_DIALOG;
    }

    @Override
    public String toString() {
        return "code:" + code + "," + "title:" + title + "," + "contend:" + content;
    }

    public interface DialogListener {
        void onConfirm(ErrorCode errorCode);

        void onCancel(ErrorCode errorCode);

        void onDismiss();
    }

    public interface DialogAction {
        void perform();
    }

}
