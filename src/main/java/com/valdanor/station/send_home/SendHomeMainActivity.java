/*
 * Screen with a search bar, a filter view and a two-page tab strip whose pages come from
 * SendHomePagerAdapter. Typed searches and filter changes go to every created page. Scan results,
 * login changes, list-refresh messages and returns from child screens refresh only the current
 * page, using the current search text. A SignerManager is created once, fetched at start, handed
 * to the adapter and refreshed when one child screen returns OK. On resume the current page runs
 * openPendingTab and the filter view refetches its search mode.
 */
package com.valdanor.station.send_home;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.scan_component.signer.SignerManager;
import com.valdanor.station.uikit.keyboard.SoftInputUtil;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.widgets.StationSearchFilterView;
import com.valdanor.station.uikit.widgets.StationSearchView;
import com.valdanor.toast.ToastUtil;

import java.util.Arrays;

import org.json.JSONException;

public class SendHomeMainActivity extends BaseStationActivity implements OcrListener, StationSearchView.SearchListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private StationSearchView searchView;
    private StationSearchFilterView filterView;
    private SendHomePagerAdapter pagerAdapter;
    private StationKeyboardEditText keyboardEditText;
    private SignerManager signer;
    /**
     * Whether the last scan result arrived while the filter view was visible; filter selection
     * resets it to false.
     */
    private boolean searchFromScan;

    @Override
    public int getLayoutId() {
        return R.layout.send_home_main_activity;
    }

    @Override
    public void initViews() {
        searchView = (StationSearchView) findViewById(R.id.search_view);
        keyboardEditText = (StationKeyboardEditText) findViewById(R.id.et_search);
        filterView = (StationSearchFilterView) findViewById(R.id.search_filter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        View backBtn = findViewById(R.id.page_back_btn);
        NullSafeOps.safeSetVisibility(backBtn, View.VISIBLE);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendHomeMainActivity.this.finish();
            }
        });

        // Created before the adapter because the adapter hands it to each page component it
        // builds.
        signer = new SignerManager(this);
        signer.fetchSigners(null);
        // 初始化 search 逻辑
        pagerAdapter = new SendHomePagerAdapter(searchView, filterView, this, signer);
        viewPager.setAdapter(pagerAdapter);
        // ViewPager treats limits below 1 as 1, so one neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        // Must follow setAdapter: the tabs are built from the adapter's page titles, and the
        // adapter is also added as a tab listener so it knows which page is current.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(pagerAdapter);
        searchView.setSearchListener(this);
        // Both message names are handled in onReceive.
        subscribeMessages(Arrays.asList("message_login_status_changed", "MESSAGE_LIST_REFRESH"));
        filterView.setSelectedListener(new  StationSearchFilterView.FilterSelectListener (){

            @Override
            public void onFilterSelected() {
                String key = searchView.getETText();
                // A filter change reruns the search on every page only when there is search text;
                // with an empty box nothing is reloaded.
                if (!TextUtils.isEmpty(key)) {
                    searchFromScan = false;
                    pagerAdapter.searchAllTabs(key, false);
                }
                // The search keyboard is rebound after every filter selection, with or without
                // text.
                SoftInputUtil.bindSearchKeyboard(filterView, keyboardEditText);
            }

            @Override
            public void onLoadFinished() {

            }
        });

        // set hint
        EditText edt = (EditText)findViewById(R.id.et_search);
        BasicSettingEntity basicSettingEntity = BasicSettingManager.getSetting();
        if (basicSettingEntity != null && basicSettingEntity.result != null) {
            BasicSettingEntity.StationSettingDetailDTO basicSetting = basicSettingEntity.result.basicSettingResult;
            // Only operateMode 0 gets this hint; any other mode, or a missing setting, keeps the
            // layout's own hint.
            if (null != basicSetting && basicSetting.operateMode == 0) {
                edt.setHint("姓名/取件码/运单后五位/手机后四位");
            }
        }
    }

    @Override
    public String getPageSn() {
        return "115260";
    }

    @Override
    public void onSearch(String keyword) {
        PLog.i("SendHomeMainActivity", "do search, key = " + keyword);
        searchView.hideCustomKeyboard(this);
        // Typed searches reset filters and search every page created so far, flagged as not from a
        // scan.
        pagerAdapter.searchAllTabs(keyword, false);
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public void getResult(final ScanResult2 scanResult2) {
        // Only a result with a waybill code is used; anything else, including a null OCR part,
        // shows a failure toast.
        if (scanResult2.ocrResult != null && !TextUtils.isEmpty(scanResult2.ocrResult.waybillCode)) {
            // The search box and list are updated inside a UI-thread task.
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FaceAntiModel#requestUrl", new Runnable() {
                @Override
                public void run() {
                    searchView.setETText(scanResult2.ocrResult.waybillCode);
                    // searchFromScan is true only while the filter view is visible and is
                    // cleared otherwise.
                    if (filterView != null && filterView.getVisibility() == View.VISIBLE) {
                        searchFromScan = true;
                    } else {
                        searchFromScan = false;
                    }
                    // Unlike typed search, a scan refreshes only the current page and does not
                    // reset its filters first.
                    pagerAdapter.refreshCurrentTab(scanResult2.ocrResult.waybillCode, searchFromScan);
                }
            });
        } else {
            ToastUtil.showForActivity(this, "扫描失败");
        }
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 200 with data is checked first, whatever the request code, so a request 800
        // that returns 200 with data opens the package id instead of refreshing; the id is passed
        // with status 0.
        if (resultCode == 200 && pagerAdapter != null && data != null) {
            String code = data.getStringExtra("package_detail_package_id");
            pagerAdapter.onPackageIdChanged(code, 0);
        } else if (requestCode == 800 && pagerAdapter != null) {
            // An empty key is used when the search view is missing.
            String key = searchView != null ? searchView.getETText() : "";
            pagerAdapter.refreshCurrentTab(key, false);
        } else if (requestCode == 1500 && resultCode == RESULT_OK) {
            // Signers are reloaded only after request 1500 returns RESULT_OK.
            signer.refreshSigners();
        }
    }

    @Override
    public void onDestroy() {
        // Search text is cleared before the base class tears down the activity.
        searchView.clearText();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onReceive(JsonMessage message) {
        super.onReceive(message);
        // The current search text is read first so a refresh keeps the user's query.
        String searchKey = "";
        if (searchView != null) {
            searchKey = searchView.getETText();
        }
        if (NullSafeOps.safeStringEquals(message.name, "message_login_status_changed")) {
            // optBoolean gives false when login is missing, so only an explicit true refreshes.
            if (message.data.optBoolean("login")) {
                pagerAdapter.refreshCurrentTab(searchKey, false);
            }
            return;
        }
        if (NullSafeOps.safeStringEquals(message.name, "MESSAGE_LIST_REFRESH")) {
            try {
                // getInt throws JSONException when scene is missing or not numeric; that case is
                // printed and ignored, and only scene 1 refreshes.
                int scene = message.data.getInt("scene");
                if (scene == 1) {
                    pagerAdapter.refreshCurrentTab(searchKey, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter only touches the current page, and only if it has been built.
        pagerAdapter.onResumeCurrent();
        if (filterView != null) {
            filterView.fetchSearchMode(false, null, 0);
        }
    }
}
