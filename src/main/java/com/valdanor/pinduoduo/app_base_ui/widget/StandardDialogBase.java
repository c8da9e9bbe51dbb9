/*
 * Abstract Dialog that fixes the setter surface shared by the alert, confirm and standard dialogs,
 * so callers can configure any of them through one type. Each subclass inflates its own layout in
 * its constructor. setTitle is redeclared abstract, so each subclass has to supply its own title
 * handling instead of inheriting Dialog's.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public abstract class StandardDialogBase extends Dialog {
   public StandardDialogBase(Context context, int themeResId) {
      super(context, themeResId);
   }



   public abstract void setTitleVisible(boolean visible);

   public abstract void setMessageVisible(boolean visible);

   public abstract void setIconVisible(boolean visible);

   public abstract void setIconResource(int resId);

   public abstract void setPrimaryButtonVisible(boolean visible);

   public abstract void setSecondaryButtonVisible(boolean visible);

   public abstract void setMessage(CharSequence message, boolean messageAlignCenter);

   public abstract void setPrimaryButtonText(CharSequence primaryButtonText);

   public abstract void setSecondaryButtonText(String secondaryButtonText);

   public abstract TextView getMessageView();

   public abstract void setMessageColor(int color);

   public abstract void setSecondaryClickListener(View.OnClickListener listener);

   public abstract void setPrimaryClickListener(View.OnClickListener listener);

   @Override
   public abstract void setTitle(CharSequence title);

   /**
    * The base implementation does nothing, and the subclasses shown here do not override it.
    */
   public void setLayoutStyle(int layoutStyle) {

   }

   /**
    * The base implementation does nothing. The three dialogs override it to store a listener,
    * which their confirm view runs before dismissing.
    */
   public void setConfirmClickListener(View.OnClickListener listener) {

   }
}
