/*
 * Hosts the pure search screen: a search bar, a custom keyboard and a two-tab ViewPager whose
 * adapter receives each search. A key can come from typed input, a tab change, an OCR scan, an
 * activity result or a list-refresh message. Each of these ends in onSearch(), which stores the
 * key, detaches the keyboard and asks the adapter to refresh with it. The intent's key is only
 * placed in the bar, and the activity implements LoadingView with a progress message.
 */
package com.valdanor.station.rural.home.search.pure;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.station.HomePermissionManager;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.rural.foundation.search.RuralStationSearchView;
import com.valdanor.station.rural.home.adapter.RuralPureSearchAdapter;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;

import java.util.Arrays;

public class RuralPureSearchActivity extends BaseStationActivity implements OcrListener, RuralStationSearchView.OnSearchListener, LoadingView {
    protected RuralStationSearchView searchView;
    /**
     * Last searched key; initFromIntent can set it to null when the intent lacks the extra.
     */
    private String searchKey = "";
    /**
     * Cleared after the first automatic keyboard display, so the keyboard opens automatically only
     * once.
     */
    private boolean autoShowKeyboard = true;

    protected StationKeyboardEditText keyboardEdit;
    RuralPureSearchAdapter pagerAdapter;

    @Override
    public void initViews() {
        searchView = findViewById(R.id.station_searchBar);
        keyboardEdit = findViewById(R.id.station_et_keyboard);
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);
        // onReceive here acts only on the list-refresh message; other names go only to the base
        // handler.
        subscribeMessages(Arrays.asList("message_login_status_changed",
                "MESSAGE_LIST_REFRESH"));

        // Location is requested only when AppInfo.isPda() is false.
        if (!AppInfo.isPda()) {
            new HomePermissionManager(this).locate();
        }
        searchView.setScanScene(2);
        ViewPager viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new RuralPureSearchAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        TextView preButton = findViewById(R.id.tv_pre_sign);
        View preIndicator = findViewById(R.id.indicator_pre);
        TextView callButton = findViewById(R.id.tv_call_sign);
        View callIndicator = findViewById(R.id.indicator_call);

        // Tab clicks set the page and the adapter position; the search itself runs from
        // onPageSelected, which ViewPager fires only when the page actually changes.
        preButton.setOnClickListener(v -> selectFirstTab(viewPager, v));
        callButton.setOnClickListener(v -> selectSecondTab(viewPager, v));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // Indexes other than 0 and 1 leave the indicators as they are but still update the
                // adapter and search.
                if (index == 0) {
                    NullSafeOps.safeSetVisibility(preIndicator, View.VISIBLE);
                    NullSafeOps.safeSetVisibility(callIndicator, View.INVISIBLE);
                } else if (index == 1) {
                    NullSafeOps.safeSetVisibility(preIndicator, View.INVISIBLE);
                    NullSafeOps.safeSetVisibility(callIndicator, View.VISIBLE);
                }
                pagerAdapter.setCurrentPosition(index);
                // Every page change reruns the search with the bar's current text.
                searchWithInput();
            }
        });
    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();
        initFromIntent();
        searchView.setSearchListener(this);
        // TextUtils.isEmpty covers a null key, so a missing extra leaves the bar untouched; no
        // search is started here.
        if (!TextUtils.isEmpty(searchKey)) {
            searchView.setETText(searchKey);
        }
        searchView.setEventTrackMap(getPageParams());
    }

    public void searchWithInput() {
        onSearch(searchView.getETText());
    }

    @Override
    public void onSearch(String content) {
        Logger.i("Station.RuralPureSearchActivity", "doSearch, key:" + content);
        searchKey = content;
        searchView.detachKeyboard(this);
        pagerAdapter.refreshSearch(content, true);
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            searchKey = intent.getStringExtra("search_key");
            autoShowKeyboard  = intent.getBooleanExtra("auto_show_keyboard", true);
        }
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public void showLoading() {
        showMessageWithFlag("\u52a0\u8f7d\u4e2d", true, ProgressStyle.MESSAGE.label);
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_search_page;
    }

    @Override
    public void hideLoading() {
        hideMask();
    }

    @Override
    public void getResult(ScanResult2 result) {
        // Reads the waybill code from the scan's OCR result, falling back to an empty string
        // through orElse.
        String content = (String) ConsumerUtil.Optional.of(result).map(RuralPureSearchActivity::getOcrResult)
                .map(RuralPureSearchActivity::getWaybillCode)
                .orElse("");
        // The text update and the search both run through acceptOnUiThread; the search uses
        // content directly rather than rereading the bar.
        ConsumerUtil.acceptOnUiThread(searchView, param -> param.setETText(content));
        ConsumerUtil.acceptOnUiThread(this, context -> searchWithKey(content, context));
    }

    private void searchWithKey(String content, RuralPureSearchActivity context) {
        onSearch(content);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1111 with non-null data is handled; the returned key replaces the
        // current one, is shown in the bar and is searched.
        if (resultCode == 1111 && data != null) {
            String content = data.getStringExtra("search_key");
            searchKey = content;
            ConsumerUtil.acceptOnUiThread(searchView, param -> param.setETText(searchKey));
            onSearch(searchKey);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The keyboard is attached at most once, on the first window attach, and only when the
        // intent allowed it.
        if (searchView != null && autoShowKeyboard) {
            searchView.attachKeyboard(this);
            autoShowKeyboard = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onReceive(JsonMessage msg) {
        super.onReceive(msg);
        // A list-refresh message reruns the search with the bar's current text.
        if (NullSafeOps.safeStringEquals(msg.name, "MESSAGE_LIST_REFRESH")) {
            searchWithInput();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * If page 1 is already showing, setCurrentItem fires no onPageSelected, so no new search runs.
     */
    private void selectSecondTab(ViewPager viewPager, View v) {
        viewPager.setCurrentItem(1);
        pagerAdapter.setCurrentPosition(1);
    }

    private void selectFirstTab(ViewPager viewPager, View v) {
        viewPager.setCurrentItem(0);
        pagerAdapter.setCurrentPosition(0);
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Used as a map step in getResult's chain.
     */
    private static OcrResult getOcrResult(ScanResult2 param) {
        return param.ocrResult;
    }

    private static String getWaybillCode(OcrResult param) {
        return param.waybillCode;
    }
}
