/*
 * Activity hosting a tabbed package list built by PackageListPagerAdapter. initViews binds the
 * views, creates the adapter with the current listType and a BatchModeListener that stores the
 * flag and restyles the batch button, then applies the tab and extras named in the intent.
 * Activity results, bus messages and onResume are forwarded to the adapter's current page. Most
 * methods first ask EfixPatchProxy and return early, or return its result, when it reports the
 * call intercepted.
 */
package com.valdanor.station.rural.delivery_management;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.rural.foundation.ViewPager.NoScrollViewPager;
import com.valdanor.station.functional.JsonUtil;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementPackageListPage extends BaseStationActivity implements OcrListener {

    private NoScrollViewPager pageViewPager;
    private TabLayout tabLayout;
    private PackageListPagerAdapter pagerAdapter;
    /**
     * Holds -1 until getPageSn resolves it to 0 for the delivery_manager route or 1 for any other
     * route.
     */
    private int listType;
    private TextView batchButton;
    /**
     * True while the batch button shows its cancel state; written by the button click and by the
     * BatchModeListener.
     */
    private boolean batchMode;

    public ManagementPackageListPage() {
        // 热修复补丁接管时直接返回
        if (EfixPatchProxy.dispatchNoArgs(this, 1430).intercepted) {
            return;
        }
        listType = -1;
        batchMode = false;
    }

    /**
     * Restyles the batch button from batchMode: true shows the cancel text in red and disables
     * pager swiping, false restores the batch text in black and re-enables swiping. Requires
     * initViews to have bound batchButton and pageViewPager.
     */
    private void scheduleAppBackground() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1451).intercepted) {
            return;
        }
        if (batchMode) {
            NullSafeOps.safeSetText(batchButton, "取消操作");
            batchButton.setTextColor(0xffe53b43);
            pageViewPager.setNoScroll(true);
        } else {
            NullSafeOps.safeSetText(batchButton, "批量操作");
            batchButton.setTextColor(Color.BLACK);
            pageViewPager.setNoScroll(false);
        }
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1444).intercepted) {
            return;
        }
        batchButton = findViewById(R.id.batch_operate);
        tabLayout = findViewById(R.id.tab_menu);
        pageViewPager = findViewById(R.id.page_viewpager);
        View closeButton = findViewById(R.id.close_rl);
        View scanView = findViewById(R.id.rl_title_icon_one);
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RuralBaseUtils.openScanPage(ManagementPackageListPage.this,
                        1);
            }
        });

        if (AppInfo.isPda()) {
            NullSafeOps.safeSetVisibility(scanView, View.GONE);
        } else {
            NullSafeOps.safeSetVisibility(scanView, View.VISIBLE);
        }
        findViewById(R.id.rl_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("scene", "search");
                Router.build("rural_search_page")
                        .with(bundle)
                        .go(ManagementPackageListPage.this);
            }
        });

        tabLayout.setupWithViewPager(pageViewPager);
        // listType is read here as it stands; if getPageSn has not run yet it is still -1, which
        // falls to the adapter's else branches and gives four pickup tabs.
        pagerAdapter = new PackageListPagerAdapter(this, listType, new BatchModeListener() {
            @Override
            public void onBatchModeChanged(boolean enabled) {
                batchMode = enabled;
                scheduleAppBackground();
            }
        });
        pageViewPager.setAdapter(pagerAdapter);
        pageViewPager.setOffscreenPageLimit(0);
        tabLayout.addOnTabSelectedListener(pagerAdapter);
        NullSafeOps.safeSetVisibility(closeButton, View.VISIBLE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Subscribes to the login, list-refresh and notification messages; onReceive acts itself
        // only on the login and notification ones.
        subscribeMessages(Arrays.asList("message_login_status_changed", "MESSAGE_LIST_REFRESH", "h5_notification_event"));

        batchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local flag flips first; the adapter's isCurrentBatchMode then calls
                // toggleBatchMode on the current page, and the button is restyled only when that
                // returns true.
                batchMode = !batchMode;
                if (pagerAdapter.isCurrentBatchMode()) {
                    scheduleAppBackground();
                }
            }
        });

        // Runs after the adapter is attached because it moves the pager and hands the intent
        // extras to the next page the adapter creates.
        selectColumnFromIntent();
    }

    @Override
    public String getPageSn() {
        PatchResult patchResult = EfixPatchProxy.dispatchNoArgs(this, 1436);
        if (patchResult.intercepted) {
            return (String) patchResult.result;
        }
        // Resolved once on the first call from the raw_uri extra and cached for later calls.
        if (listType == -1) {
            String path = getIntent().getStringExtra("raw_uri");
            if (TextUtils.equals(path, "delivery_manager")) {
                listType = 0;
            } else {
                listType = 1;
            }
        }

        if (listType == 0) {
            return "124056";
        } else if (listType == 1) {
            return "124057";
        }
        return super.getPageSn();
    }


    public void selectColumnFromIntent() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1470).intercepted) {
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The column_name extra is looked up in the status list for the list type; indexOf
                // gives -1 when the title is absent.
                String columnTitle = bundle.getString("column_name");
                if (listType == 0) {
                    int tabIndex = ManagementPackageListComponent.sendStatuses.indexOf(columnTitle);
                    pageViewPager.setCurrentItem(tabIndex);
                } else {
                    int tabIndex = ManagementPackageListComponent.cabinetStatuses.indexOf(columnTitle);
                    pageViewPager.setCurrentItem(tabIndex);
                }
                // The whole extras bundle is handed over even when no tab matched; the adapter
                // passes it to the next page it instantiates and then drops it.
                pagerAdapter.setPendingArguments(bundle);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_package_list_management_activity;
    }

    @Override
    public void getResult(ScanResult2 scanResult2) {
        if (EfixPatchProxy.dispatchOneArg(scanResult2, this, 1462).intercepted) {
            return;
        }
        // Turns a scanned waybill code into a search-page navigation with search_type 2 and the
        // code as search_key.
        Bundle bundle = new Bundle();
        bundle.putString("scene", "search");
        bundle.putInt("search_type", 2);
        bundle.putString("search_key", scanResult2.ocrResult.waybillCode);
        Router.build("rural_search_page")
                .with(bundle)
                .go(this);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (EfixPatchProxy.dispatchThreeArgs(requestCode, resultCode, data, this, 1480).intercepted) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Branches are checked in order: a result of 200 or 2000 with data updates the package
        // named in package_detail_package_id with label 0, even for request 800 or 1300; otherwise
        // request 800 reloads, and request 1300 reloads only on RESULT_OK.
        if ((resultCode == 200 || resultCode == 2000)
                && pagerAdapter != null && data != null) {
            String packageId = data.getStringExtra("package_detail_package_id");
            pagerAdapter.updatePackageById(packageId, 0);
        } else if (requestCode == 800 && pagerAdapter != null) {
            pagerAdapter.reloadCurrentPage(true);
        } else if (requestCode == 1300 && resultCode == RESULT_OK && pagerAdapter != null) {
            pagerAdapter.reloadCurrentPage(true);
        }
    }

    @Override
    public void onPause() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1486).intercepted) {
            return;
        }
        super.onPause();
    }

    @Override
    public void onReceive(JsonMessage message) {
        if (EfixPatchProxy.dispatchOneArg(message, this, 1474).intercepted) {
            return;
        }
        super.onReceive(message);
        // Reloads only when the login message's data carries login true; a logout or a missing key
        // leaves the list as is.
        if (NullSafeOps.safeStringEquals(message.name, "message_login_status_changed") &&
                message.data.optBoolean("login")) {
            pagerAdapter.reloadCurrentPage(true);
        }
        if (NullSafeOps.safeStringEquals(message.name, "h5_notification_event")) {
            // The nested data value is serialized back to a string and reparsed as a JSONObject; a
            // parse failure is logged and nothing reloads.
            String result = JsonUtil.toJson(message.data.opt("data"));
            try {
                //notification收到刷新运单列表的消息
                JSONObject notification = new JSONObject(result);
                if (notification.optBoolean("reloadPackageList")) {
                    pagerAdapter.reloadCurrentPage(true);
                }
            } catch (JSONException e) {
                Logger.e("ManagementPackageListPage", e);
            }
        }
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1484).intercepted) {
            return;
        }
        super.onResume();
        // Assumes initViews has already created pagerAdapter; the current page re-sends its tab
        // request on each resume.
        pagerAdapter.resumeCurrentPage();
    }
}
