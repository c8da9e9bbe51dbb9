/*
 * Binds login-history rows and handles their deletion. The selected account, compared by
 * reference, gets the current mark and no delete button. Every other row's delete button opens a
 * confirmation dialog after a throttle check. Confirming runs the callback built in
 * onBindViewHolder, which removes the entry from the shared list, saves the list through
 * SwitchLoginDataManager and redraws every row. Nothing shows until setData is called, because a
 * null list counts as zero rows.
 */
package com.valdanor.station.login.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.login.entity.AccountLogData;
import com.valdanor.station.login.session.SwitchLoginDataManager;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import java.util.List;

public class ManageAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AccountLogData> accountList;
    private AccountLogData selectedAccount;

    /**
     * Keeps the given list object itself, so deletions made here change the list that was passed
     * in.
     */
    public void setData(AccountLogData selectedAccount, List<AccountLogData> accountList) {
        this.selectedAccount = selectedAccount;
        this.accountList = accountList;
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxy(this, 583);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        if (accountList != null) {
            return NullSafeOps.safeListSize(accountList);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (EfixPatchProxy.proxyWithArgs(holder, i, this, 576).intercepted) {
            return;
        }
        // Binds only ManageAccountViewHolder instances, and only at an index inside the list.
        if (holder instanceof ManageAccountViewHolder && this.accountList != null && i < NullSafeOps.safeListSize(this.accountList)) {
            ((ManageAccountViewHolder) holder).bind(
                    NullSafeOps.safeListGet(this.accountList, i),
                    selectedAccount,
                    new ResultCallback<AccountLogData>() {
                        @Override
                        public void accept(AccountLogData accountData) {
                            // Removes the tapped entry, writes the shortened list back as account
                            // logs and refreshes every row, since the positions after it shift.
                            if (accountList == null) return;
                            accountList.remove(accountData);
                            SwitchLoginDataManager.getInstance().saveAccountLogs(accountList, true);
                            ManageAccountAdapter.this.notifyDataSetChanged();
                        }
                    }
            );
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        PatchResult patchResult = EfixPatchProxy.proxyWithArgs(viewGroup, i, this, 568);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        return new ManageAccountViewHolder(
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_manage_account, viewGroup, false));
    }

    public static class ManageAccountViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView mobileText;
        private final View selectedMark;
        private TextView deleteButton;

        private Context context;

        public ManageAccountViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            nameText = itemView.findViewById(R.id.name);
            mobileText = itemView.findViewById(R.id.mobile);
            deleteButton = itemView.findViewById(R.id.delete_button);
            selectedMark = itemView.findViewById(R.id.surface_current);
        }

        /**
         * A null account shows an empty name and mobile. isCurr needs the very same object as
         * currentLogData, so a separate but equal account still shows its delete button.
         */
        public void bind(
                AccountLogData accountData,
                AccountLogData currentLogData,
                ResultCallback<AccountLogData> callback
        ) {
            boolean empty = accountData == null;
            boolean isCurr = currentLogData != null && currentLogData == accountData;
            NullSafeOps.safeSetText(nameText, empty ? "" : accountData.name);
            NullSafeOps.safeSetText(mobileText, empty ? "" : accountData.mobile);
            NullSafeOps.safeSetVisibility(selectedMark, !isCurr ? View.GONE : View.VISIBLE);
            deleteButton.setVisibility(isCurr ? View.GONE : View.VISIBLE);
            // Each bind replaces the listener, so a recycled holder deletes the account it
            // currently shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    Logger.i("ManageAccountAdapter", "click delete curr");
                    showReCheckDialog(context, accountData, callback);
                }
            });
        }

    }

    /**
     * Builds the prompt around the account's mobile, or around nothing if the account is null. The
     * context must be a FragmentActivity, because it is cast to one to show the dialog.
     */
    public static void showReCheckDialog(Context context, AccountLogData account, ResultCallback<AccountLogData> callback) {
        Logger.i("ManageAccountAdapter", "showReCheckDialog");
        StringBuilder builder = new StringBuilder();
        builder.append("确认删除账号");
        builder.append(account == null ? "" : account.mobile);
        builder.append("的登录记录吗？");
        String message = builder.toString();
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent(message, null, "确认", "取消");
        dialog.setListener(() -> confirmDelete(callback, account));
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "AccountReCheckDialog");
    }

    /**
     * On confirm, passes the account to the callback and returns true to the dialog.
     */
    private static boolean confirmDelete(ResultCallback<AccountLogData> callback, AccountLogData account) {
        PLog.i("ManageAccountAdapter", "showReCheckDialog click confirm");
        callback.accept(account);
        return true;
    }

}
