/*
 * Binds one AccountLogData to a row of an account list: name, mobile, a marker for the current
 * account, and one of two action views chosen by business type. A tap hands the row's account to
 * the caller's callback, unless taps are being throttled or the row is already the current
 * account, in which case a toast is shown in the hosting Activity instead.
 */
package com.valdanor.station.login.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.login.entity.AccountLogData;
import com.valdanor.toast.ToastUtil;

public class AccountViewHolder extends RecyclerView.ViewHolder {

  private final View secondaryActionView;
  private TextView nameView;
  private TextView mobileView;
  private View primaryActionView;
  private Context context;
  private final View currentView;

  public AccountViewHolder(View itemView) {
    super(itemView);
    context = itemView.getContext();
    nameView = itemView.findViewById(R.id.name);
    mobileView = itemView.findViewById(R.id.mobile);
    primaryActionView = itemView.findViewById(R.id.primaryActionButton);
    secondaryActionView = itemView.findViewById(R.id.secondaryActionButton);
    currentView = itemView.findViewById(R.id.login_account_activite_status);
  }

  /**
   * A null item renders as an empty row with the primary action visible; item and currentAccount
   * are compared by reference, so an equal but distinct object is not treated as current.
   */
  public void bindData(final AccountLogData item, final ResultCallback<AccountLogData> callback,AccountLogData currentAccount) {
    boolean isEmptyAccount = item == null;
    boolean isCurrentAccount = currentAccount!=null && currentAccount == item;
    NullSafeOps.safeSetText(nameView, isEmptyAccount ? "" : item.name);
    NullSafeOps.safeSetText(mobileView, isEmptyAccount ? "" : item.mobile);
    NullSafeOps.safeSetVisibility(currentView, isCurrentAccount ? View.VISIBLE:View.GONE);
    // bizType 2 shows only the secondary action; any other value, or a null item, shows only the
    // primary one.
    NullSafeOps.safeSetVisibility(primaryActionView, !isEmptyAccount && item.bizType == 2 ? View.GONE : View.VISIBLE);
    NullSafeOps.safeSetVisibility(secondaryActionView, !isEmptyAccount && item.bizType == 2 ? View.VISIBLE : View.GONE);
    this.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(ClickThrottle.isThrottled()){
          return;
        }
        if(isCurrentAccount){
          if(context instanceof Activity){
            ToastUtil.showInActivity((Activity) context,"已是当前登录账号，无需切换");
          }
        } else{
          // For an empty row this passes null, since a null item is never the current account.
          callback.accept(item);
        }
      }
    });
  }
}
