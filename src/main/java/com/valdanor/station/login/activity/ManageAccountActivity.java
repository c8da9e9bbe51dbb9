/*
 * Shows the saved login accounts so the user can delete entries, with the current account inserted
 * at the head of the list. The same curr object is both added to the list and passed as the
 * selected account. The adapter compares by reference, so this is how it marks that row and hides
 * its delete button. Leaving by the title-bar back button or the hardware back key sets result
 * 10002 with EXTRA_NEED_FINISH true; the complete button sets 10002 with no data.
 */
package com.valdanor.station.login.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.login.adapter.ManageAccountAdapter;
import com.valdanor.station.login.entity.AccountLogData;
import com.valdanor.station.login.session.SwitchLoginDataManager;

import java.util.List;

public class ManageAccountActivity extends BaseStationActivity {

    RecyclerView recyclerView;
    ManageAccountAdapter adapter;

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 550).intercepted) {
            return;
        }
        TextView title = findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(title, "管理账号");
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i("ManageAccountActivity", "click back");
                Intent intent = new Intent();
                intent.putExtra("EXTRA_NEED_FINISH", true);
                setResult(10002, intent);
                finish();
            }
        });
        TextView operate = findViewById(R.id.tv_operate_text);
        operate.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(operate, "完成");
        operate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i("ManageAccountActivity", "click complete");
                setResult(10002, null);
                finish();
            }
        });

        recyclerView = findViewById(R.id.list);
        adapter = new ManageAccountAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // getAccountLogs(true) supplies the list that the adapter later edits and saves back when
        // an entry is deleted.
        List<AccountLogData> accountLogs = SwitchLoginDataManager.getInstance().getAccountLogs(true);
        AccountLogData curr = SwitchLoginDataManager.getInstance().createCurrentAccount();
        NullSafeOps.safeListAdd(accountLogs, 0, curr);
        adapter.setData(curr, accountLogs);
        recyclerView.setAdapter(adapter);

        // full item header
        AccountLogData account = SwitchLoginDataManager.getInstance().createCurrentAccount();
        // Filled from a second createCurrentAccount instance, then hidden along with its delete
        // button, so only the list row shows the current account.
        View currentWrapper = findViewById(R.id.current_account);
        TextView nameText = currentWrapper.findViewById(R.id.name);
        NullSafeOps.safeSetText(nameText, account.name);
        TextView mobileText = currentWrapper.findViewById(R.id.mobile);
        NullSafeOps.safeSetText(mobileText, account.mobile);
        View currentDelete = currentWrapper.findViewById(R.id.delete_button);
        NullSafeOps.safeSetVisibility(currentDelete, View.GONE);
        NullSafeOps.safeSetVisibility(currentWrapper, View.GONE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_manage_account;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PatchResult patchResult = EfixPatchProxy.proxyWithArgs(keyCode, event, this, 549);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        // Handles the back key like the title-bar back button; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_NEED_FINISH", true);
            setResult(10002, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
