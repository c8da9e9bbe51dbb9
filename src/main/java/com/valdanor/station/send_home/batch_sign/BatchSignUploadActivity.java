/*
 * Hosts the batch-signing upload screen. It shows a back row, a fixed status label and a set of
 * tabs over pages supplied by BatchSignPagerAdapter. The base activity's layout and lifecycle
 * hooks drive it: getLayoutId picks the layout, initViews binds the views, and handleIntent sets
 * the result returned to the caller. The adapter both feeds the ViewPager and listens for tab
 * selection.
 */
package com.valdanor.station.send_home.batch_sign;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.g;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.uikit.widgets.StationSearchView;

/**
 * 批量签名-上传
 */
public class BatchSignUploadActivity extends BaseStationActivity
        implements StationSearchView.SearchListener {
    /**
     * Bound in initViews; the back row and status label are looked up by their contact-upload ids.
     */
    private LinearLayout backLayout;
    private TextView statusText;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * One adapter instance serves two roles: it supplies the ViewPager pages and receives the
     * TabLayout's tab-selection events.
     */
    private BatchSignPagerAdapter pagerAdapter;


    @Override
    public void onPause() {
        // return early when the patch proxy reports the call as handled
        if (g.c(this, 2697).a) {
            return;
        }
        super.onPause();
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public void onDestroy() {
        if (g.c(this, 2698).a) {
            return;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (g.c(this, 2699).a) {
            return;
        }
        super.onResume();
    }

    @Override
    public int getLayoutId() {
        return R.layout.batch_sign_upload_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (g.d(savedInstanceState, this, 2701).a) {
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handleIntent(Intent intent) {
        if (g.d(intent, this, 2704).a) {
            return;
        }
        super.handleIntent(intent);
        // A null intent leaves the activity's result untouched, so the caller gets the platform
        // default, RESULT_CANCELED.
        if (intent == null) {
            return;
        }
        // The caller gets RESULT_OK as soon as a non-null intent is handled, even if the user then
        // leaves through back. The result Intent carries no extras.
        setResult(RESULT_OK, new Intent());
    }

    @Override
    public void initViews() {
        if (g.c(this, 2694).a) {
            return;
        }
        backLayout = findViewById(R.id.ll_common_contact_upload_back);
        statusText = findViewById(R.id.tv_common_contact_upload_finished);
        backLayout.setOnClickListener(v -> {
            onBackClick(v);
        });
        NullSafeOps.safeSetText(statusText, "已扫面单");

        tabLayout = findViewById(R.id.tab_layout_batch_scan_sign_upload);
        viewPager = findViewById(R.id.viewpager_batch_scan_sign_upload);

        pagerAdapter = new BatchSignPagerAdapter(this);
        // The adapter must be set before setupWithViewPager, because the tabs are built from the
        // pager's adapter when that call runs.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(0);
        tabLayout.setupWithViewPager(viewPager);
        // This is added after the tab/pager link is made, so the adapter gets selection events
        // along with the listener that setupWithViewPager installs.
        tabLayout.addOnTabSelectedListener(pagerAdapter);
    }

    private void onBackClick(View view) {
        if (g.d(view, this, 2707).a) {
            return;
        }
        // The back action runs only when ClickThrottle does not report the tap as throttled.
        // Otherwise the tap is ignored.
        if (!ClickThrottle.isThrottled()) {
            this.onBackPressed();
        }
    }
}
