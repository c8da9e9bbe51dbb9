/*
 * Alert dialog with a title, a message and one primary button, built on StandardDialogBase. The
 * constructor picks one of two layouts. With isConfirm true, it also wires a confirm view whose
 * click runs the stored confirm listener and then dismisses the dialog. Views are looked up once
 * in initView, and most setters skip their work when the chosen layout lacks the view. The icon
 * and secondary-button methods do nothing.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class StandardAlertDialog extends StandardDialogBase {

   private Context context;
   private TextView titleView;
   private TextView messageView;
   private TextView primaryButton;
   private View confirmView;
   /**
    * Set before initView in the three-argument constructor. It stays false in the two-argument
    * one, which selects the plain layout.
    */
   private boolean showConfirm;

   /**
    * Read at click time, so setConfirmClickListener may be called before or after the confirm view
    * is wired.
    */
   private View.OnClickListener confirmClickListener;

   public StandardAlertDialog(Context context, int themeResId) {
      super(context, themeResId);
      initView(context);
   }

   public StandardAlertDialog(Context context, int themeResId, boolean isConfirm) {
      super(context, themeResId);
      showConfirm = isConfirm;
      initView(context);

   }

   /**
    * Has to run after showConfirm is assigned, because the layout choice depends on it. The title,
    * message and button lookups follow setContentView in both branches, so they resolve against
    * whichever layout was set.
    */
   private void initView(Context context) {
      this.context = context;
      if (showConfirm) {
         setContentView(R.layout.standard_alerm_dialog_v2);
         confirmView = findViewById(R.id.standard_dialog_confirm_view);
         // Null when the chosen layout has no such id; in that case no confirm handling is
         // attached.
         if (confirmView != null) {
            confirmView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if (confirmClickListener != null) {
                     confirmClickListener.onClick(v);
                  }
                  // Dismisses whether or not a confirm listener was set, and only after the
                  // listener has run.
                  StandardAlertDialog.this.dismiss();
               }
            });
         }
      } else {
         setContentView(R.layout.standard_alerm_dialog);
      }
      titleView = (TextView) findViewById(R.id.tv_title);
      messageView = (TextView) findViewById(R.id.tv_msg);
      primaryButton = (TextView) findViewById(R.id.btn_primary);
   }

   @Override
   public void setTitleVisible(boolean visible) {
      titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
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
         // Either fully centred, or left-aligned and centred vertically.
         messageView.setGravity(messageAlignCenter ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);
      }
   }

   @Override
   public void setPrimaryButtonText(CharSequence primaryButtonText) {
      if (primaryButton != null) {
         // Null or empty text hides the button instead of showing a blank one; for example,
         // setPrimaryButtonText("") makes it GONE.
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
         // The listener replaces any earlier one. Unlike the confirm view, this button does not
         // dismiss the dialog by itself, so the listener must do so if needed.
         primaryButton.setOnClickListener(listener);
      }
   }

   @Override
   public void setConfirmClickListener(View.OnClickListener listener) {
      this.confirmClickListener = listener;
   }

   @Override
   public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
      super.setOnDismissListener(listener);
   }

   @Override
   public void setTitle(CharSequence title) {
      if (titleView != null) {
         // Null or empty title hides the view; any other text shows it and sets the text.
         if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
         } else {
            titleView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(titleView, title);
         }
      }
   }
}
