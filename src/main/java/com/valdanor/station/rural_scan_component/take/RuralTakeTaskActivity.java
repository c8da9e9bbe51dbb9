/*
 * Hosts the pickup-task screen. initViews wires the back button, hides the message icon, sets the
 * title and a red batch toggle, then creates a RuralTakeTaskHolder and calls beforeContentLoad to
 * append the count from the launching intent to the title. Clicking the toggle flips batchMode and
 * pushes it to the holder. A child result with code 200 asks the holder to refresh. Each
 * overridden method first offers the call to EfixPatchProxy and skips its own body when the proxy
 * reports it handled.
 */
package com.valdanor.station.rural_scan_component.take;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;

public class RuralTakeTaskActivity extends BaseStationActivity{
    private RuralTakeTaskHolder selector;
    private TextView titleView;
    private TextView batchButton;
    /**
     * Starts false, so the holder is created outside edit mode; onBatchClick is the only place
     * that flips it.
     */
    private boolean batchMode;

    private void onBatchClick(View view) {
        if (EfixPatchProxy.invoke2(view, this, 2049).handled) {
            return;
        }
        this.batchMode = !this.batchMode;
        RuralTakeTaskHolder ruralTakeTaskHolder = this.selector;
        if (ruralTakeTaskHolder != null) {
            ruralTakeTaskHolder.setEditMode(this.batchMode);
        }
        // The label follows the new value: in batch mode the button offers to cancel, otherwise it
        // offers batch operation again.
        if (this.batchMode) {
            NullSafeOps.safeSetText(this.batchButton, "取消批量");
        } else {
            NullSafeOps.safeSetText(this.batchButton, "批量操作");
        }
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.invoke1(this, 2036).handled) {
            return;
        }
        findViewById(R.id.iv_back3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RuralTakeTaskActivity.this.finish();
            }
        });
        NullSafeOps.safeSetVisibility(findViewById(R.id.iv_msg), View.GONE);
        TextView textView = (TextView) findViewById(R.id.tv_top_title3);
        this.titleView = textView;
        NullSafeOps.safeSetText(textView, "取件任务");
        TextView textView2 = (TextView) findViewById(R.id.tv_right_msg);
        this.batchButton = textView2;
        textView2.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(this.batchButton, "批量操作");
        // Style 0 is Typeface.NORMAL, so the right-hand text is drawn without bold.
        this.batchButton.setTypeface(Typeface.defaultFromStyle(0));
        this.batchButton.setTextColor(SafeCalls.parseColorSafely("#E53B41"));
        this.batchButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                RuralTakeTaskActivity.this.onBatchClick(view);
            }
        });
        // The holder is built after the views, so it receives the current batchMode, which is
        // false on first entry.
        RuralTakeTaskHolder ruralTakeTaskHolder = new RuralTakeTaskHolder(this);
        this.selector = ruralTakeTaskHolder;
        ruralTakeTaskHolder.setEditMode(this.batchMode);
        // Called last so that titleView is already assigned when the count is appended.
        beforeContentLoad();
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.invoke1(this, 2040).handled) {
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getString returns null when the extra is absent, and concatenation then renders
                // null inside the parentheses; with count "5" the title becomes the base title
                // followed by (5).
                String count = bundle.getString("count");
                NullSafeOps.safeSetText(this.titleView, "取件任务" + "(" + count + ")");
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_activity_take_task;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (EfixPatchProxy.invoke4(requestCode, resultCode, intent, this, 2043).handled) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 200 with a non-null intent triggers refreshIfLoaded; any other result
        // leaves the list as it is.
        if (resultCode == 200 && intent != null) {
            RuralTakeTaskHolder ruralTakeTaskHolder = this.selector;
            if (ruralTakeTaskHolder != null) {
                ruralTakeTaskHolder.refreshIfLoaded();
            }
        }
    }

    @Override // android.app.Activity
    public void onStart() {
        // Apart from the patch hook, start-up is left entirely to the superclass.
        if (EfixPatchProxy.invoke1(this, 2046).handled) {
            return;
        }
        super.onStart();
    }
}
