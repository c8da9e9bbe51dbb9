/*
 * Builds and shows standard dialogs through a fluent Builder obtained from create. The setters
 * only record values. build picks a dialog class by dialogType and the abStyle flag, then copies
 * the title, message, button texts and listeners onto it, hiding each part whose text is empty.
 * Both button handlers run the caller's listener, if there is one, and then dismiss the dialog.
 * show2 builds and shows in one step, but when the lifecycle flag is on it does nothing for a
 * FragmentActivity that is already finishing.
 */
package com.valdanor.pinduoduo.app_base_ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardAlertDialog;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardConfirmDialog;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardDialog;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardDialogBase;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardImageDialog2;
import com.valdanor.station.R;

public class AlertDialogHelper {

    public static Builder create(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        /**
         * Read once when the Builder is created, so a flag change only affects builders created
         * after it.
         */
        private final boolean lifecycleProtect = AbTest.instance().isFlowControl("ab_app_base_ui_alert_dialog_helper_enable_lifecycle_protect_5490", false);


        private boolean abStyle;
        private Context context;
        private CharSequence title;
        private CharSequence message;

        private CharSequence firstButtonText;
        private String secondButtonText;
        private View.OnClickListener firstButtonListener;
        private View.OnClickListener secondButtonListener;

        /**
         * In build, a non-zero mode is used as the icon resource and makes the icon visible; zero
         * hides the icon.
         */
        private int mode = 0;
        /**
         * Boxed so that null means not set: build then leaves the dialog's own cancel behaviour
         * alone instead of forcing true or false.
         */
        private Boolean canceledOnTouchOutside = null;
        private Boolean cancelable = null;
        /**
         * Selects the dialog class in build: 1 is the alert dialog, 2 the image dialog, 3 the
         * confirm dialog, and any other value the standard dialog.
         */
        private int dialogType = 0;
        private Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setFirstButtonText(String firstButtonText) {
            this.firstButtonText = firstButtonText;
            return this;
        }

        public Builder setFirstButtonListener(View.OnClickListener firstButtonListener) {
            this.firstButtonListener = firstButtonListener;
            return this;
        }

        public Builder setSecondButtonText(String secondButtonText) {
            this.secondButtonText = secondButtonText;
            return this;
        }

        public Builder setSecondButtonListener(View.OnClickListener secondButtonListener) {
            this.secondButtonListener = secondButtonListener;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setAbStyle(boolean abStyle) {
            this.abStyle = abStyle;
            return this;
        }

        private DialogInterface.OnDismissListener dismissListener;

        private DialogInterface.OnShowListener showListener;

        public Builder setCloseListener(View.OnClickListener closeListener) {
            this.closeListener = closeListener;
            return this;
        }

        private View.OnClickListener closeListener;

        private int iconRes;

        public StandardDialogBase build() {
            final StandardDialogBase dialog;
            // Types 1 and default take the ab theme and pass the abStyle flag when abStyle is set.
            // Types 2 and 3 use the image dialog theme either way.
            switch (dialogType) {
                case 1:
                    if (abStyle) {
                        dialog = new StandardAlertDialog(context, R.style.standard_dialog_ab, abStyle);
                    } else {
                        dialog = new StandardAlertDialog(context, R.style.standard_dialog);
                    }
                    break;
                case 2:
                    dialog = new StandardImageDialog2(context, R.style.image_dialog);
                    break;
                case 3:
                    dialog = new StandardConfirmDialog(context, R.style.image_dialog);
                    break;
                default:
                    if (abStyle) {
                        dialog = new StandardDialog(context, R.style.standard_dialog_ab, abStyle);
                    } else {
                        dialog = new StandardDialog(context, R.style.standard_dialog);
                    }
                    break;
            }

            // A null or empty message becomes an empty string and its view is hidden, so no null
            // text reaches the dialog.
            boolean isMessageEmpty = TextUtils.isEmpty(message);
            dialog.setMessage(isMessageEmpty ? "" : message, true);
            dialog.setMessageVisible(!isMessageEmpty);
            // Without a title the message is shown at 17 dip, and with a title at 14 dip; the
            // message color switches on the same test.
            dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextUtils.isEmpty(title) ? 17f : 14f);
            dialog.setMessageColor(TextUtils.isEmpty(title) ? 0xff151516 : 0xff58595b);
            dialog.setTitle(title);
            dialog.setTitleVisible(!TextUtils.isEmpty(title));
            dialog.setPrimaryButtonText(firstButtonText);
            dialog.setPrimaryButtonVisible(!TextUtils.isEmpty(firstButtonText));
            dialog.setSecondaryButtonText(secondButtonText);
            dialog.setSecondaryButtonVisible(!TextUtils.isEmpty(secondButtonText));
            // The wrapper dismisses even when no listener was set. It dismisses only after the
            // caller's listener returns, so that listener runs while the dialog is still showing.
            dialog.setPrimaryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (firstButtonListener != null) {
                        firstButtonListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setSecondaryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (secondButtonListener != null) {
                        secondButtonListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            // dismissListener is passed even when null, while showListener is set only when it is
            // non-null.
            dialog.setOnDismissListener(dismissListener);
            if (showListener != null) {
                dialog.setOnShowListener(showListener);
            }
            // The close listener is passed to setConfirmClickListener as it is, including null.
            dialog.setConfirmClickListener(closeListener);
            if (mode != 0) {
                dialog.setIconVisible(true);
                dialog.setIconResource(mode);
            } else {
                dialog.setIconVisible(false);
            }

            // Each cancel option reaches the dialog only if its setter was called.
            if (canceledOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(UnboxGuard.unboxBoolean(canceledOnTouchOutside));
            }

            if (cancelable != null) {
                dialog.setCancelable(UnboxGuard.unboxBoolean(cancelable));
            }

            // A non-zero iconRes is passed to setLayoutStyle, not used as an icon.
            if (iconRes != 0) {
                dialog.setLayoutStyle(iconRes);
            }

            return dialog;

        }

        /**
         * Example: with the flag on and a finishing FragmentActivity as context, it logs an error
         * and returns without building. With any other context, or with the flag off, it builds
         * and shows.
         */
        public void show2() {
            //活动生命周期监控
            if(lifecycleProtect&&context instanceof FragmentActivity){
                if(((FragmentActivity)context).isFinishing()){
                    in.srain.cube.views.ptr.util.PtrLog.error("AlertDialogHelper",
                            "activity is not running!");
                    return;
                }
            }
            build().show();
        }
    }
}
