/*
 * Lists the accounts saved on this device and switches the session to one of them. initViews wires
 * the header buttons, takes a snapshot of the current session into currentAccount and fills the
 * adapter through refreshAccountList, which puts that current account at index 0 ahead of the
 * stored ones. Tapping a row shows a progress mask and calls switchAccount. switchAccount rewrites
 * the stored list, swaps the session token and uid, then waits on TokenRefresher: result 1 leads
 * to a full login and the home page, result 2 to logout. The manage page is opened for a result,
 * and onActivityResult then reloads the list or closes this page.
 */
package com.valdanor.station.login.activity;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvetor.android.common.useragent.DeviceInfoStore;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.login.LoginUtils;
import com.valdanor.station.login.adapter.SwitchAccountAdapter;
import com.valdanor.station.login.entity.AccountLogData;
import com.valdanor.station.login.session.SwitchLoginDataManager;
import com.valdanor.station.login.session.TokenRefresher;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.toast.ToastUtil;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;

public class SwitchAccountActivity extends BaseStationActivity {

    public RecyclerView accountList;
    /**
     * Set in initViews; refreshAccountList needs it to be non-null, so that method may only run
     * after initViews has created the adapter.
     */
    public SwitchAccountAdapter accountAdapter;

    private View addAccountView;
    /**
     * Session snapshot taken in initViews; switchAccount writes it back into the stored list as
     * the account being left, so it must reflect the session as it was before updateAccount runs.
     */
    private AccountLogData currentAccount;

    /**
     * Walks the page stack's soft references; a cleared reference yields null, which fails the
     * instanceof check, so only live LoginActivity instances count.
     */
    private boolean isLoginActivityOpen() {
        Iterator iterator = NullSafeOps.safeListIterator(PageStackManager.getInstance().getActivityRefs());
        while (iterator.hasNext()) {
            SoftReference ref = (SoftReference) iterator.next();
            if (ref != null) {
                Activity act = (Activity) ref.get();
                if (act instanceof LoginActivity) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called from the row callback after the progress mask is shown, so every exit path must end
     * in hideMask, either here or in the refresh and login callbacks.
     */
    private void switchAccount(final AccountLogData accountLogData) {
        if (accountLogData == null) {
            hideMask();
            Logger.i("SwitchAccountActivity", "switchAccount accountLogData is null");
            return;
        }
        List<AccountLogData> accountLogList = accountAdapter.getAccountList();
        // indexOf returns -1 when the tapped account is absent; that case and index 0 both fall
        // through to appending the old account at the end.
        int index = accountLogList.indexOf(accountLogData);
        // the account being left stays in the saved list, at the selected account's position if possible
        if (index > 0) {
            NullSafeOps.safeListAdd(accountLogList, index, currentAccount);
        } else {
            accountLogList.add(currentAccount);
        }
        // The session is switched before saveAccountLogs, so that method's exclude pass compares
        // against the newly chosen uid and drops that account from the stored list while keeping
        // the old one.
        AppSession.getInstance().getAccount().updateAccount(accountLogData.token, accountLogData.uid);
        AppSession.getInstance().getAccount().updateBizType(accountLogData.bizType);
        // Removes the first entry equal to the chosen account; inserting currentAccount at its
        // index moved it one place right, so the old account takes its slot. Example: [A, B, C]
        // with C tapped at index 2 becomes [A, B, old, C], then [A, B, old].
        accountLogList.remove(accountLogData);
        SwitchLoginDataManager.getInstance().saveAccountLogs(accountLogList, true);
        // Keeps the chosen account's unmasked mobile for the login flow; it is cleared only after
        // a successful login.
        LoginUtils.cachedName = accountLogData.un_mosaic_mobile;
        TokenRefresher.refreshTokenWithCallback(new ResultCallback<Integer>() {
            @Override
            public void accept(Integer result) {
                // The refresh answers asynchronously, possibly after this page has closed; the
                // check stops login or toast work on a dead activity.
                if (!ActivityUtil.isActivityValid(SwitchAccountActivity.this)) {
                    Logger.i("SwitchAccountActivity", "context not valid");
                    return;
                }
                // TokenRefresher sends 1 only after the session already holds the refreshed token,
                // so the login runs with it.
                if (UnboxGuard.intValue(result) == 1) {
                    LoginUtils.login(SwitchAccountActivity.this, null, new LoginUtils.LoginCallback() {
                        @Override
                        public void onLoginFinished(boolean success, LoginUtils.LoginResult loginResult) {
                            hideMask();
                            if (success) {
                                LoginUtils.goHome(SwitchAccountActivity.this);
                                LoginUtils.cachedName = "";
                            } else {
                                ToastUtil.showInActivity(SwitchAccountActivity.this, loginResult.message);
                            }
                        }
                    });
                } else if (UnboxGuard.intValue(result) == 2) {
                    hideMask();
                    // Any refresh failure, including a uid mismatch, ends the session rather than
                    // leaving it half switched.
                    LogoutHelper.logout(PddActivityThread.currentApplication(), "SwitchAccount", "token_error");
                }
            }
        });
    }

    @Override
    public void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(tvTitle, "切换账号");

        TextView tvTips = (TextView) findViewById(R.id.tv_tips);
        // The stored list is capped at getMaxAccountCount with the current account excluded, so
        // the tip counts one more for the current account; with the default of 9 it shows 10.
        int maxSize = SwitchLoginDataManager.getInstance().getMaxAccountCount() + 1;
        NullSafeOps.safeSetText(tvTips, "最多可添加" + maxSize + "个，添加后仅可在本设备上切换登录");

        View back = findViewById(R.id.ib_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvManage = (TextView) findViewById(R.id.tv_status);
        tvManage.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(tvManage, "管理");
        tvManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 10001 is matched in onActivityResult, which reloads or closes this
                // page after managing.
                RouteNavigator.getInstance().navigateForResult(SwitchAccountActivity.this, "manage_account", new Bundle(), 10001);
            }
        });

        addAccountView = findViewById(R.id.btn_add_account);
        addAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The login page is asked to offer a close button only when no LoginActivity is
                // already in the page stack.
                bundle.putBoolean("show_close", !isLoginActivityOpen());
                bundle.putString("current_account", JSONFormatUtils.toJson(SwitchLoginDataManager.getInstance().createCurrentAccount()));
                DeviceInfoStore.saveDeviceIds("", "");
                RouteNavigator.getInstance().navigateByPath(SwitchAccountActivity.this, "login", bundle);
            }
        });

        // Taken once here; later session changes are not reflected in it until the page is
        // recreated.
        currentAccount = SwitchLoginDataManager.getInstance().createCurrentAccount();

        View accountItemView = findViewById(R.id.rl_current_account);
        TextView name = (TextView) accountItemView.findViewById(R.id.tv_account_name);
        if (name != null) {
            NullSafeOps.safeSetText(name, currentAccount.name);
        }
        TextView mobile = (TextView) accountItemView.findViewById(R.id.tv_account_phone);
        NullSafeOps.safeSetText(mobile, currentAccount.mobile);
        accountItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showInActivity(SwitchAccountActivity.this, "已是当前登录账号，无需切换");
            }
        });
        // The current-account row is filled and given a listener but then hidden; the current
        // account appears instead as the first list entry through refreshAccountList.
        NullSafeOps.safeSetVisibility(accountItemView, View.GONE);

        accountList = (RecyclerView) findViewById(R.id.rv_accounts_list);
        accountAdapter = new SwitchAccountAdapter(new ResultCallback<AccountLogData>() {
            @Override
            public void accept(final AccountLogData accountLogData) {
                Logger.i("SwitchAccountActivity", "switchAccount accountLogData:" + ((accountLogData != null) ? accountLogData.toString() : ""));
                // The mask goes up before switchAccount, which is responsible for hiding it on
                // every path.
                showMessageWithFlag("正在切换", true, ProgressStyle.MESSAGE.label);
                switchAccount(accountLogData);
            }
        });
        accountList.setLayoutManager(new LinearLayoutManager(this));
        // refreshAccountList reads addAccountView and accountAdapter, so it must run after both
        // are assigned above.
        refreshAccountList();
        accountList.setAdapter(accountAdapter);
    }

    /**
     * Reloads the stored accounts with the current one excluded, and shows the add button only
     * while fewer than the maximum are stored; with a maximum of 9, nine stored accounts hide it.
     * A fresh session snapshot is then put at index 0 and also passed as the adapter's current
     * account.
     */
    public void refreshAccountList() {
        List<AccountLogData> accountLogList = SwitchLoginDataManager.getInstance().getAccountLogs(true);
        NullSafeOps.safeSetVisibility(addAccountView, NullSafeOps.safeListSize(accountLogList) < SwitchLoginDataManager.getInstance().getMaxAccountCount() ? View.VISIBLE : View.GONE);
        AccountLogData accountLogData = SwitchLoginDataManager.getInstance().createCurrentAccount();
        NullSafeOps.safeListAdd(accountLogList, 0, accountLogData);
        accountAdapter.setData(accountLogData, accountLogList);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_switch_account;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 10002 for request 10001 is handled; EXTRA_NEED_FINISH closes this page, and
        // anything else reloads the list from storage.
        if (requestCode == 10001 && resultCode == 10002) {
            if (data != null && data.getBooleanExtra("EXTRA_NEED_FINISH", false)) {
                finish();
            } else {
                refreshAccountList();
                accountAdapter.notifyDataSetChanged();
            }
        }
    }
}
