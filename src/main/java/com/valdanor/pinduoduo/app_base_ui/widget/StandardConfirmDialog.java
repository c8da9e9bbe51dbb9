/*
 * Confirm dialog that always uses one confirm layout, with a title, a message, a primary button
 * and a confirm view. The confirm view's click runs the optional confirm listener and then
 * dismisses the dialog. Views are looked up once in initView, and each setter skips its work when
 * its view is absent. The icon and secondary-button methods do nothing.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class StandardConfirmDialog extends StandardDialogBase {

   private TextView titleView;
   private TextView messageView;
   private TextView primaryButton;
   private View confirmView;

   private View.OnClickListener confirmClickListener;

   public StandardConfirmDialog(Context context, int themeResId) {
      super(context, themeResId);
      initView(context);
   }

   private void initView(Context context) {
      setContentView(R.layout.standard_confirm_dialog);
      // If no view with this id exists in the layout, titleView stays null, and both setTitle and
      // setTitleVisible then do nothing.
      titleView = (TextView) findViewById(2131362627);
      messageView = (TextView) findViewById(R.id.tv_msg);
      primaryButton = (TextView) findViewById(R.id.btn_primary);
      confirmView = findViewById(R.id.standard_dialog_confirm_view);
      // Without this view in the layout, no confirm click handling exists and
      // setConfirmClickListener has no visible effect.
      if (confirmView != null) {
         confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (confirmClickListener != null) {
                  confirmClickListener.onClick(v);
               }
               // Runs after the listener, and also when none was set.
               dismiss();
            }
         });
      }
   }

   @Override
   public void setTitleVisible(boolean visible) {
      if (titleView != null) {
         titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   public void setMessageVisible(boolean visible) {
      if (messageView != null) {
         messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   public void setIconVisible(boolean visible) {}

   @Override
   public void setIconResource(int resId) {}

   @Override
   public void setPrimaryButtonVisible(boolean visible) {
      if (primaryButton != null) {
         primaryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   public void setSecondaryButtonVisible(boolean visible) {}

   @Override
   public void setMessage(CharSequence message, boolean messageAlignCenter) {
      if (messageView != null) {
         NullSafeOps.safeSetText(messageView, message);
         messageView.setGravity(messageAlignCenter ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);
      }
   }

   @Override
   public void setPrimaryButtonText(CharSequence primaryButtonText) {
      if (primaryButton != null) {
         // Null or empty text hides the button; otherwise it is shown with the text.
         if (TextUtils.isEmpty(primaryButtonText)) {
            primaryButton.setVisibility(View.GONE);
         } else {
            primaryButton.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(primaryButton, primaryButtonText);
         }
      }
   }

   @Override
   public void setSecondaryButtonText(String secondaryButtonText) {}

   @Override
   public TextView getMessageView() {
      return messageView;
   }

   @Override
   public void setMessageColor(int color) {
      if (messageView != null) {
         messageView.setTextColor(color);
      }
   }


   @Override
   public void setSecondaryClickListener(View.OnClickListener listener) {}

   @Override
   public void setPrimaryClickListener(View.OnClickListener listener) {
      if (primaryButton != null) {
         // Replaces any earlier listener. The button does not dismiss the dialog on its own.
         primaryButton.setOnClickListener(listener);
      }
   }

   @Override
   public void setConfirmClickListener(View.OnClickListener listener) {
      this.confirmClickListener = listener;
   }

   @Override
   public void setTitle(CharSequence title) {
      if (titleView != null) {
         // Unlike the alert and standard dialogs, an empty title is passed through as text instead
         // of hiding the view.
         NullSafeOps.safeSetText(titleView, title);
      }
   }
}
