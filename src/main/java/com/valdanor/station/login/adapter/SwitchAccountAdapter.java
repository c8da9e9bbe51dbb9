/*
 * Lists accounts for switching and binds each row through AccountViewHolder with the shared
 * selection listener and the selected account. Rows appear only when the list is non-null, and a
 * row is bound only for an index inside it.
 */
package com.valdanor.station.login.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.login.entity.AccountLogData;
import com.valdanor.station.login.holder.AccountViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SwitchAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AccountLogData> accountList;
    private ResultCallback<AccountLogData> listener;
    private AccountLogData selectedAccount;

    public SwitchAccountAdapter(ResultCallback<AccountLogData> listener) {
        this.listener = listener;
    }

    /**
     * Creates and keeps an empty list when none is set, so callers can fill the returned list in
     * place; that list then becomes the one the adapter counts.
     */
    public List<AccountLogData> getAccountList() {
        if (this.accountList == null) {
            this.accountList = new ArrayList<>();
        }
        return accountList;
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxy(this, 595);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        if (accountList != null) {
            return NullSafeOps.safeListSize(accountList);
        }
        return 0;
    }

    /**
     * Replaces both references; it does not itself notify the RecyclerView.
     */
    public void setData(AccountLogData selectedAccount, List<AccountLogData> accountList) {
        this.selectedAccount = selectedAccount;
        this.accountList = accountList;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (EfixPatchProxy.proxyWithArgs(holder, i, this, 590).intercepted) {
            return;
        }
        if (holder instanceof AccountViewHolder && this.accountList != null && i < NullSafeOps.safeListSize(this.accountList)) {
            ((AccountViewHolder) holder).bindData(NullSafeOps.safeListGet(this.accountList, i), listener, selectedAccount);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        PatchResult patchResult = EfixPatchProxy.proxyWithArgs(viewGroup, i, this, 585);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_switch_account_normal, viewGroup, false);
        return new AccountViewHolder(view);
    }


}
