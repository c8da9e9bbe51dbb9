/*
 * Searches parcels by keyword, package id or mobile number, shows them in a paged list, and lets
 * the user select parcels for batch outbound, light flash or light turn-off, and print pickup
 * codes. Intent extras read in beforeContentLoad set scene, multiUser, isHistory and searchType,
 * and doSearch uses scene and multiUser to pick the request. searchPackages and queryByPackageId
 * both post through requestPackages, whose callback feeds updatePackageList; searchByMobile posts
 * on its own and feeds updatePackageList directly. updatePackageList merges pages, removes
 * duplicates and adjusts offsetHelper's request count, which later pages use to compute their
 * offset. Selection lives in selectedPackages, mirrored by selectAllIcon and the action buttons'
 * enabled state, and each list update clears it. Search history is kept per user as JSON in
 * StationPrefs and shown once the filter's search mode has loaded.
 */
package com.valdanor.station.station_search;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonElement;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.amui.popupwindow.AdaptivePopupWindow;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.HomePermissionManager;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.SearchDropDownMenu;
import com.valdanor.station.biztools.StateCallback;
import com.valdanor.station.biztools.dialog.LightFlashDialog;
import com.valdanor.station.biztools.entity.BannerResponse;
import com.valdanor.station.biztools.search.history.HistoryAdapter;
import com.valdanor.station.biztools.search.history.HistoryItem;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.packetDetail.identity.DialHelper;
import com.valdanor.station.biztools.utils.BannerApi;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.biztools.utils.TrackingEvent;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.LightTipEntity;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.entity.SearchListEntity;
import com.valdanor.station.entity.SearchListMultiResponse;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.station_package_common.PackageDetailLoader;
import com.valdanor.station.station_package_common.PackageEventListener;
import com.valdanor.station.station_package_common.PackageSearchCallback;
import com.valdanor.station.station_package_common.entity.PrintCodeEntity;
import com.valdanor.station.station_package_common.view.SearchItemAdapter;
import com.valdanor.station.station_search.entity.AllPopEntity;
import com.valdanor.station.uikit.LineFeedLayoutManager;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.keyboard.KeyboardPanel;
import com.valdanor.station.uikit.keyboard.SoftInputUtil;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.ItemSpaceDecoration;
import com.valdanor.station.uikit.widgets.StationSearchFilterView;
import com.valdanor.station.uikit.widgets.StationSearchView;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;
import com.valdanor.station.uikit.widgets.slider.SliderBannerView;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.station.util.PageStatsUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;
import com.melvetor.android.common.prefs.StationPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包裹搜索
 */
public class SearchActivity extends BaseStationActivity
        implements View.OnClickListener, OcrListener, OnPrinterSelectedListener, PackageSearchCallback,
        PackageEventListener, LoadMoreAdapter.OnLoadMoreListener, StationSearchView.SearchListener {

    private static final String TAG = "SearchActivity";
    private static final String KEY_SCENE = "scene";
    private static final String KEY_MULTI_USER = "multi_user";
    /**
     * Endpoint for keyword searches built by searchPackages; package-id queries and mobile
     * searches use other paths.
     */
    private final String searchApiPath = "/api/orion/op/package/search/content";
    private final String mobileSearchApiPath = "/api/orion/op/package/mobile";
    /**
     * Parcels gathered across pages: a fresh query clears it and load-more appends to it. Its size
     * minus offsetHelper's request count gives the offset sent for the next page.
     */
    private List<SearchItemEntity> packageList = new ArrayList<>();
    private LoadMoreAdapter packageAdapter;
    private RecyclerView packageListView;
    private SliderBannerView bannerView;
    private TextView moreButton;
    private TextView historyLinkView;
    private TextView historyHintView;
    private ViewGroup batchLightContainer;
    private ViewGroup selectAllContainer;
    private ImageView selectAllIcon;
    private TextView outButton;
    private TextView outConfirmButton;
    private TextView batchLightButton;
    private TextView titleView;
    private TextView resultSummaryView;
    private TextView emptyHintView;
    /**
     * Filled from the search-mode response in beforeContentLoad. When the response leaves them
     * empty they fall back to "三个月" and "近半年". Both are used only to build hint and summary texts.
     */
    private String currentTimeLimit;
    private String maxTimeLimit;
    private StationSearchView searchView;
    private StationSearchFilterView filterView;
    /**
     * Starts at 1 in the constructor. It is set to the requested index only when a response
     * carries a result, and onLoadMore asks for this value plus one.
     */
    private int currentPageIndex;
    /**
     * Parcels the user has ticked. updatePackageList, resetSelection and the select-all toggle
     * clear it, and the action buttons are enabled only while it is non-empty.
     */
    private List<SearchItemEntity> selectedPackages = new ArrayList<>();
    /**
     * The last non-blank keyword passed to doSearch. resetSelection, onLimitReached, onLoadMore
     * and the list-refresh message reuse it to repeat or extend that search.
     */
    private String currentKeyword = "";
    private String scene;
    private String searchKey;
    private String printPackageId;
    private PrinterListDialog printerListDialog;
    private HistoryAdapter historyAdapter;
    /**
     * Set when the intent carries billCode, when scene is "scan" with a search key, or when an OCR
     * result arrives; cleared when the user picks a filter. It chooses search_type for
     * mobile-number keys and lets onLoadFinished run the deferred search.
     */
    private boolean isBillCodeSearch;
    /**
     * True when the station setting operateMode is 0. It changes the search hint, and it controls
     * whether highlight values are copied into results and kept when a package is replaced.
     */
    private boolean isHighLightMode;
    private boolean isHistory;
    private boolean multiUser;
    /**
     * Package id from onStatus with type 1. onResume reloads it and then resets it to an empty
     * string, so each value is reloaded once.
     */
    private String pendingPackageId;
    private PackageDetailLoader offsetHelper = new PackageDetailLoader();
    /**
     * Built in the constructor from the current user's uid, so each user has a separate stored
     * history.
     */
    private String historyCacheKey;
    private boolean useSearchView = AbUtils.isSearchViewScanSupported();
    private StationKeyboardEditText searchEditText;
    /**
     * Set in beforeContentLoad when no key or bill code was passed in; onAttachedToWindow opens a
     * keyboard once and then clears it.
     */
    private boolean pendingKeyboardShow;
    private boolean lightFlashSupported = BasicSettingManager.getGrayConfig().appLightFlashSupportTurnOffGray;
    private RecyclerView historyRecyclerView;
    private View clearHistoryButton;
    private View historyContainer;
    /**
     * 默认查询方式
     */
    private int searchType;

    private View sceneHeaderView;
    private TrackingEvent searchTracker = new TrackingEvent(92282);
    /**
     * Set from the "show_banner" extra in handleIntent; while false, loadBanner only hides the
     * banner.
     */
    private boolean showBanner = false;

    private SearchDropDownMenu aggregationHelper = new SearchDropDownMenu(false);

    /**
     * Kept so that showResultSummary can be redrawn once the time limits arrive from the
     * search-mode fetch. It is overwritten by each successful response, including with null.
     */
    private SearchListEntity.Result lastSearchResult;

    /**
     * The uid is read when the activity is created, so the history key stays fixed for this
     * instance.
     */
    public SearchActivity() {
        currentPageIndex = 1;
        historyCacheKey = "city_search_history_" + AppSession.getInstance().getUser().getUid();
    }

    /**
     * Only calls onSearch. getResult has already placed the same code into the search view before
     * this runs.
     */
    private void setKeywordAndSearch(final String keyword) {
        onSearch(keyword);
    }

    private static void fillSearchText(final String waybillCode, final StationSearchView searchView) {
        searchView.setETText(waybillCode);
    }

    private static String extractWaybillCode(final OcrResult ocrResult) {
        return ocrResult.waybillCode;
    }

    private static OcrResult extractOcrResult(final ScanResult2 result) {
        return result.ocrResult;
    }

    @Override
    public String getName() {
        return "package_search";
    }

    private void openKeyboardDelayed() {
        // Used as a delayed task from onActivityResult.
        showKeyboard(this, searchEditText);
    }

    private void openKeyboardOnAttach() {
        // Used as a delayed task from onAttachedToWindow.
        showKeyboard(this, searchEditText);
    }

    private void onBackClick(final View v) {
        finish();
    }

    @Override
    public String getPageSn() {
        return "110558";
    }

    /**
     * Each button is null-checked, so callers need not know whether initViews found it.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        if (outButton != null) {
            outButton.setEnabled(enabled);
        }
        if (outConfirmButton != null) {
            outConfirmButton.setEnabled(enabled);
        }
        if (batchLightButton != null) {
            batchLightButton.setEnabled(enabled);
        }
    }

    /**
     * 获取Banner图
     */
    private void loadBanner() {
        // Without the show_banner extra no request is made and the banner stays hidden.
        if (!showBanner) {
            bannerView.setVisibility(View.GONE);
            return;
        }
        // The request asks for the "home_pkg_search" selector, with scene_type PKG_SEARCH sent as
        // JSON in biz_params.
        HashMap<String, Object> request = new HashMap<>();
        List<String> selectors = new ArrayList<>();
        selectors.add("home_pkg_search");
        NullSafeOps.safeMapPut(request, "selectors", selectors);
        JSONObject bizParams = new JSONObject();
        try {
            bizParams.put("scene_type", "PKG_SEARCH");
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        NullSafeOps.safeMapPut(request, "biz_params", bizParams);
        BannerApi.queryBanners(request, new JsonCallback<BannerResponse>() {
            public void handleBanner(int httpCode, BannerResponse entity) {
                super.onSuccess(httpCode, entity);
                // A null body returns without changing visibility, so the banner keeps whatever
                // state it had before.
                if (entity == null) {
                    return;
                }
                List<BannerEntity> bannerList = entity.result;
                if (bannerList == null || NullSafeOps.safeListSize(bannerList) == 0) {
                    bannerView.setVisibility(View.GONE);
                    return;
                }
                BannerEntity banner = NullSafeOps.safeListGet(bannerList, 0);
                if (banner != null) {
                    bannerView.setVisibility(View.VISIBLE);
                    // Height follows a 4.4:1 ratio of the card width. Example: a 1080 px display
                    // at density 3 gives 1080 − 72 = 1008 px width and (int)(1008 / 4.4) = 229 px
                    // height.
                    int width = ScreenUtil.getDisplayWidth(SearchActivity.this) - ScreenUtil.dip2px(24f);
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) bannerView.getLayoutParams();
                    lp.height = (int) (width / 4.4);
                    bannerView.requestLayout();

                    BannerEntity.BannerExt ext = banner.ext;
                    // Station code, goods id and the banner key of the first banner are sent with
                    // both impression and click events for the whole slider.
                    Map<String, String> extras = new HashMap<>();
                    if (ext != null) {
                        String stationCode = ext.stationCode;
                        String goodsId = ext.goodsId;
                        NullSafeOps.safeMapPut(extras, "station_code", stationCode);
                        NullSafeOps.safeMapPut(extras, "goods_id", goodsId);
                    }
                    NullSafeOps.safeMapPut(extras, "scene_key", banner.banner_key);

                    // The page parameters are copied before the element id is added, so the
                    // activity's own map is left unchanged.
                    HashMap<String, String> pageContext = new HashMap<>(getPageParams());
                    NullSafeOps.safeMapPut(pageContext, "page_el_sn", "7663635");
                    bannerView.setPageContext(pageContext);
                    bannerView.setImprExtra(extras);
                    bannerView.setClickExtra(extras);
                    bannerView.setSlideItems(bannerList);
                } else {
                    bannerView.setVisibility(View.GONE);
                }
            }


            @Override
            public void onSuccess(int httpCode, BannerResponse entity) {
                handleBanner(httpCode, (BannerResponse) entity);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                // On a failed request the banner is hidden instead of showing a blank slot.
                bannerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 加载历史搜索记录
     */
    private void loadSearchHistory() {
        // historyRecyclerView is set only by initHistoryView, which returns early in history and
        // multi-user modes, so history never loads there.
        if (historyRecyclerView == null) {
            return;
        }
        String historyJson = StationPrefs.getPrefs().getString(historyCacheKey, "");
        if (TextUtils.isEmpty(historyJson) || filterView == null) {
            return;
        }
        List<HistoryItem> historySearches = JSONFormatUtils.fromJson2List(historyJson, HistoryItem.class);
        int type = filterView.getSelectIndex();
        Logger.i(TAG, "loadSearchHistory type:" + type);
        if (NullSafeOps.safeListSize(historySearches) <= 0 || historyContainer == null) {
            return;
        }
        // Only the first stored record is checked. Its type and the filter's selected index must
        // be both negative or both non-negative; for example, stored type -1 against index 2 wipes
        // the whole stored history and hides the panel.
        HistoryItem historyItem = NullSafeOps.safeListGet(historySearches, 0);
        if (historyItem != null) {
            //模式不一致时清除历史记录
            if ((historyItem.type < 0 && type >= 0) || (historyItem.type >= 0 && type < 0)) {
                Logger.i(TAG, "clear history");
                NullSafeOps.safeSetVisibility(historyContainer, View.GONE);
                StationPrefs.getPrefs().remove(historyCacheKey);
                return;
            }
            NullSafeOps.safeSetVisibility(historyContainer, View.VISIBLE);
            // historyAdapter is non-null here because initHistoryView creates it whenever
            // historyRecyclerView is found.
            historyAdapter.setItems(historySearches);
        }
    }

    private Context getActivityContext() {
        return this;
    }

    /**
     * 初始化包裹列表
     */
    private void initPackageAdapter() {
        packageAdapter = new LoadMoreAdapter();
        // 卡片宽度
        int width = ScreenUtil.getDisplayWidth(this) - ScreenUtil.dip2px(24f);
        SearchItemAdapter searchItemAdapter = new SearchItemAdapter(this, this, 2, width);
        searchItemAdapter.setTrackParams(getPageParams());
        searchItemAdapter.setMaskEnabled(true);
        if (isHistory) {
            NullSafeOps.safeSetText(titleView, "历史包裹搜索");
        }
        packageAdapter.register(SearchItemEntity.class, searchItemAdapter);
        packageAdapter.attachToRecyclerView(packageListView);
        // Reaching the end of the list calls onLoadMore, which requests the next page.
        packageAdapter.setOnLoadMoreListener(this);
        packageListView.setAdapter(packageAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivityContext(), LinearLayoutManager.VERTICAL, false);
        packageListView.setLayoutManager(linearLayoutManager);
        packageListView.addItemDecoration(new ItemSpaceDecoration());
    }

    /**
     * 初始化历史搜索
     */
    private void initHistoryView() {
        // When this returns early, historyContainer stays null, so doSearch neither hides nor
        // records history.
        if (isHistory || multiUser) {
            return;
        }
        historyContainer = findViewById(R.id.ll_search_history);
        historyRecyclerView = findViewById(R.id.rv_search_history);
        if (useSearchView && historyRecyclerView != null) {
            View closeHistory = findViewById(R.id.iv_close_history);
            closeHistory.setOnClickListener(this);
            // On finger lift inside the history list, both the custom and the system keyboard are
            // hidden. The listener returns false, so taps and scrolling still reach the list.
            historyRecyclerView.setOnTouchListener((v, event) -> {
                if (v instanceof RecyclerView) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (searchView != null) {
                            searchView.hideCustomKeyboard(SearchActivity.this);
                        }
                        hideKeyboard(getActivityContext(), searchEditText);
                    }
                }
                return false;
            });
        }
        historyAdapter = new HistoryAdapter(1);
        historyAdapter.setListener(new ResultCallback<HistoryItem>() {
            public void onHistorySelected(HistoryItem historyItem) {
                if (filterView == null || searchView == null) {
                    return;
                }
                // A visible filter view marks the mode tagged thr_mod in tracking; otherwise
                // nor_mod.
                boolean isHostMode = filterView.getVisibility() == View.VISIBLE;
                if (historyItem != null) {
                    int index = historyItem.type;
                    //判断是操盘还是普通模式
                    currentKeyword = historyItem.text;
                    searchView.setETText(currentKeyword);
                    //将光标置于搜索框的末尾
                    IntentSender.setSelectionSafe(searchView.getEtInput(), NullSafeOps.safeStringLength(currentKeyword));
                    // In this mode the tap only changes the filter selection to the record's
                    // stored type; no search is started here. In the other mode the recorded text
                    // is searched at once.
                    if (isHostMode) {
                        filterView.setFilterViewSelect(index);
                    } else {
                        onSearch(currentKeyword);
                    }
                }
                Map<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "page_sn", getPageSn());
                NullSafeOps.safeMapPut(params, "page_id", pageId);
                NullSafeOps.safeMapPut(params, "opera_mode", isHostMode ? "thr_mod" : "nor_mod");
                NullSafeOps.safeMapPut(params, "page_scene", "search");
                Map<String, String> params2 = new HashMap<>();
                NullSafeOps.safeMapPut(params2, "page_scene", "search");
                EventTracker.track("8870742", params, params2, true);
            }

            @Override
            public void accept(HistoryItem historyItem) {
                onHistorySelected(historyItem);
            }
        });
        historyRecyclerView.setLayoutManager(new LineFeedLayoutManager());
        historyRecyclerView.setAdapter(historyAdapter);
        clearHistoryButton = findViewById(R.id.tv_clear_history);
        if (clearHistoryButton != null) {
            // Clearing empties the adapter, hides the panel and deletes the stored JSON, so the
            // history stays gone after a restart.
            clearHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filterView == null) {
                        return;
                    }
                    historyAdapter.setItems(null);
                    historyAdapter.notifyDataSetChanged();
                    if (historyContainer != null) {
                        NullSafeOps.safeSetVisibility(historyContainer, View.GONE);
                    }
                    StationPrefs.getPrefs().remove(historyCacheKey);
                    boolean isHostMode = filterView.getVisibility() == View.VISIBLE;
                    Map<String, String> params = new HashMap<>();
                    NullSafeOps.safeMapPut(params, "page_sn", getPageSn());
                    NullSafeOps.safeMapPut(params, "page_id", pageId);
                    NullSafeOps.safeMapPut(params, "opera_mode", isHostMode ? "thr_mod" : "nor_mod");
                    Map<String, String> params2 = new HashMap<>();
                    NullSafeOps.safeMapPut(params2, "page_scene", "search");
                    EventTracker.track("8870743", params, params2, true);
                }
            });
        }
    }

    /**
     * 初始化搜索相关视图
     */
    private void initSearchViews() {
        // Returns without wiring any listener if the search view or any of the three action
        // buttons is missing.
        if (searchView == null || outButton == null || outConfirmButton == null || batchLightButton == null) {
            return;
        }
        // Starts with an empty selection and disabled action buttons, so nothing can be sent
        // before a list loads.
        selectedPackages.clear();
        setActionButtonsEnabled(false);
        selectAllIcon.setSelected(false);
        searchView.setSearchListener(this);
        outButton.setOnClickListener(this);
        outConfirmButton.setOnClickListener(this);
        batchLightButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        // The "more" menu, which offers light turn-off, is shown only when the light-flash gray
        // config is on.
        moreButton.setVisibility(lightFlashSupported ? View.VISIBLE : View.GONE);
        // On screens shorter than 1000 px, the batch-light and confirm buttons shrink to 80 dp
        // wide with 16 dp text so the bottom bar fits.
        if (ScreenUtil.getDisplayHeight() < 1000) {
            ViewGroup.LayoutParams param = batchLightButton.getLayoutParams();
            param.width = ScreenUtil.dip2px(80);
            batchLightButton.setLayoutParams(param);
            batchLightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            ViewGroup.LayoutParams param2 = outConfirmButton.getLayoutParams();
            param2.width = ScreenUtil.dip2px(80);
            outConfirmButton.setLayoutParams(param2);
            outConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
        selectAllContainer.setOnClickListener(this);
    }

    private void parseIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        searchKey = intent.getStringExtra("search_key");
        searchType = intent.getIntExtra("search_type", 0);
        scene = intent.getStringExtra("scene");
        String billCode = intent.getStringExtra("billCode");
        // A bill code fills the edit text and marks a bill-code search. The search itself waits
        // for the filter's onLoadFinished.
        if (!TextUtils.isEmpty(billCode)) {
            searchEditText.setText(billCode);
            isBillCodeSearch = true;
        }
        Logger.i(TAG, "getIntent, key:" + searchKey + ", scene:" + scene);
        // Scenes outside these three are only logged; processing continues.
        if (!NullSafeOps.safeStringEquals("home", scene) && !NullSafeOps.safeStringEquals("multi_package", scene) && !NullSafeOps.safeStringEquals("pop_multi", scene)) {
            Logger.e(TAG, "unknown scene");
        }
        // multi_user is accepted both as a boolean extra and as the string "true"; either form
        // turns it on.
        multiUser = intent.getBooleanExtra(KEY_MULTI_USER, false);
        String multiUserString = intent.getStringExtra(KEY_MULTI_USER);
        if (multiUserString != null && NullSafeOps.safeStringEquals(multiUserString, "true")) {
            multiUser = true;
        }
        isHistory = intent.getBooleanExtra("is_history", false);
        sceneHeaderView = findViewById(R.id.filter_and_scene);
        if (multiUser) {
            NullSafeOps.safeSetVisibility(sceneHeaderView, View.GONE);
            NullSafeOps.safeSetText(titleView, "待取包裹");
            searchTracker.addPending("scene", "multi_package");
        } else {
            NullSafeOps.safeSetVisibility(sceneHeaderView, View.VISIBLE);
            searchTracker.addPending("scene", "package_search");
        }
        // The batch light bar replaces the single outbound button only in the multi_package scene
        // with multiUser and the batchLightFlash gray flag on. Impressions for both of its buttons
        // are tracked here.
        if (NullSafeOps.safeStringEquals("multi_package", scene)) {
            BasicSettingEntity.GrayConfigDTO grayConfigDTO = BasicSettingManager.getGrayConfig();
            if (multiUser && grayConfigDTO != null && grayConfigDTO.batchLightFlash && outButton != null) {
                batchLightContainer.setVisibility(View.VISIBLE);
                outButton.setVisibility(View.GONE);
                setActionButtonsEnabled(false);
                Map<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "page_scene", "mul_pack");
                EventTracker.track("8953502", getPageParams(), params, false);
                Map<String, String> params2 = new HashMap<>();
                NullSafeOps.safeMapPut(params2, "page_scene", "mul_pack");
                EventTracker.track("8953503", getPageParams(), params2, false);
            }
        }
    }

    /**
     * 根据包裹号查询
     * api:/api/orion/op/package/query/packageid
     */
    private void queryByPackageId(String search_content, final boolean isQuery, final int index) {
        // Builds a package-id query. page_type is 3 only for multi-user in the multi_package or
        // pop_multi scenes, and sub_page_type 1 marks pop_multi.
        JSONObject object = new JSONObject();
        try {
            object.put("package_id", search_content);
            if ((NullSafeOps.safeStringEquals("multi_package", scene) || NullSafeOps.safeStringEquals("pop_multi", scene)) && multiUser) {
                object.put("page_type", 3);
            }
            if (TextUtils.equals("pop_multi", scene)) {
                object.put("sub_page_type", 1);
            }
            object.put("page_index", index);
            // A fresh query starts at offset 0. Load-more sends the list size minus the request
            // count; for example, 20 loaded items with a count of 2 give offset 18.
            object.put("offset", isQuery ? 0 : NullSafeOps.safeListSize(packageList) - offsetHelper.getRequestCount());
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }
        requestPackages("/api/orion/op/package/query/packageid", isQuery, index, object);
    }

    private void requestPackages(String api, final boolean isQuery, int index, final JSONObject params) {
        // Shows a blocking progress mask; both callback paths hide it again.
        showMessageWithFlag("", true, ProgressStyle.BLACK.label);
        // Captured when the request is made, so tracking reports whether history was on screen at
        // that moment, not when the reply arrives.
        boolean isHistoryShowed = historyContainer != null && historyContainer.getVisibility() == View.VISIBLE;
        RequestUtil.postRaw(api, null, params.toString(), new JsonCallback<SearchListEntity>() {
            @Override
            public void onSuccess(final int httpCode, final SearchListEntity rawObject) {
                handleSearchResult(httpCode, rawObject);
            }

            // Copies search type, content, package-id use, page type and load-more flag from the
            // request JSON into the tracker.
            private void track() {
                searchTracker.addString("search_type", params.optString("search_type"))
                        .addTag("content", params.optString("content"))
                        .addString("is_package_id", "" + params.has("package_id"))
                        .addString("page_type", params.optString("page_type"))
                        .addString("is_load_more", "" + !isQuery);
                if (isHistoryShowed) {
                    searchTracker.addString("display_history_view", "true")
                            .addLong("history_search_count", historyAdapter != null ? NullSafeOps.safeListSize(historyAdapter.getItems()) : 0);
                } else {
                    searchTracker.addString("display_history_view", "false");
                }
            }

            public void handleSearchResult(final int httpCode, SearchListEntity response) {
                super.onSuccess(httpCode, response);
                hideMask();
                track();
                // Tracking fields are already added, but a null body or a finishing activity
                // returns before submit is called.
                if (response == null || isFinishing()) {
                    return;
                }
                searchTracker.addString("success", response.success ? "true" : "false")
                        .addString("err_code", "" + response.errorCode)
                        .addString("err_msg", response.errorMsg);
                if (AbTest.isTrue("ab_station_search_50300", true)) {
                    GlobalToastUtils.show(response, SearchActivity.this);
                }
                SearchListEntity.Result result = response.getResult();
                // Stored before the null check, so a reply without a result clears the summary
                // that would be redrawn later.
                lastSearchResult = result;
                if (result == null) {
                    return;
                }
                currentPageIndex = index;
                // A fresh query resets the request count, so later load-more offsets are based
                // only on this result set.
                if (isQuery) {
                    offsetHelper.setRequestCount(0);
                }
                // The multi_package scene shows no summary line and does not report totals.
                if (!NullSafeOps.safeStringEquals("multi_package", scene)) {
                    showResultSummary(result);
                    searchTracker.addLong("total_package", result.getTotal())
                            .addLong("in_stock_count", result.getInStock());
                }
                // When the server asks for aggregation, a drop-down menu is shown instead of
                // updating the list. Picking an entry runs doSearch with selected true and the
                // menu's skip-history flag.
                if (result.aggregationDisplay) {
                    searchTracker.addString("agg_display", "1");
                    aggregationHelper.showAggregationMenu(searchView, SearchActivity.this, new StateCallback() {
                        @Override
                        public void onStateChanged(String key, boolean skipHistory) {
                            doSearch(key, true, skipHistory);
                        }
                    }, result, 12);
                } else {
                    List<SearchItemEntity> packageList = result.getPackages();
                    // Highlight values are copied onto each item only in highlight mode and when
                    // the server sends a positive value.
                    if (result.highLightProp > 0 && isHighLightMode) {
                        Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
                        while (iterator.hasNext()) {
                            iterator.next().highLight = result.highLightProp;
                        }
                    }
                    updatePackageList(packageList, isQuery, result.hasMore);
                    searchTracker.addString("agg_display", "false").addString("is_empty", "" + packageList.isEmpty())
                            .addLong("search_result_count", NullSafeOps.safeListSize(SearchActivity.this.packageList));
                }
                searchTracker.submit();
            }

            @Override
            public void onFailure(final int errorCode, final String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                track();
                searchTracker.addString("success", "false")
                        .addString("err_code", "" + errorCode)
                        .addString("err_msg", errorMsg)
                        .submit();
                hideMask();
                ToastUtil.showInActivity(SearchActivity.this, errorMsg);
            }
        });

    }

    /**
     * Builds a keyword search. page_type is 4 for pop_multi and is overwritten with 5 in history
     * mode.
     */
    private void searchPackages(String searchKey, final boolean isQuery, int index, boolean selected) {
        JSONObject object = new JSONObject();
        try {
            object.put("page_index", index);
            object.put("content", searchKey);
            object.put("selected", selected);
            if (NullSafeOps.safeStringEquals("pop_multi", scene)) {
                object.put("page_type", 4);
            }
            if (isHistory) {
                object.put("page_type", 5);
            }
            object.put("offset", isQuery ? 0 : NullSafeOps.safeListSize(packageList) - offsetHelper.getRequestCount());
            // With no search_type from the intent, a bill-code search whose key is a mobile number
            // uses the filter's waybill filter. Other keys use the filter's type only when it is
            // positive, and the field is left out otherwise. A non-zero intent value is sent as
            // is.
            if (filterView != null && searchType == 0) {
                if (isBillCodeSearch && MobileValidator.isMobileNumber(searchKey)) {
                    object.put("search_type", filterView.selectWaybillFilter());
                } else {
                    if (filterView.getSearchType() > 0) {
                        object.put("search_type", filterView.getSearchType());
                    }
                }
            } else {
                object.put("search_type", searchType);
            }
            // 使用一次后重置
            searchType = 0;
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        requestPackages(searchApiPath, isQuery, index, object);
    }

    /**
     * 通过手机号查询
     */
    private void searchByMobile(String mobile, final boolean isQuery) {
        // Sends only the mobile number. Results always replace or extend the list with load-more
        // off, and a reply that is unsuccessful or null shows nothing.
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "mobile", mobile);
        RequestUtil.postWithParams(mobileSearchApiPath, null, params, new JsonCallback<SearchListMultiResponse>() {
            public void handleMultiResponse(int httpCode, SearchListMultiResponse response) {
                super.onSuccess(httpCode, response);
                if (response == null || !response.success) {
                    return;
                }
                List<SearchItemEntity> packageList = response.getList();
                updatePackageList(packageList, isQuery, false);
            }

            @Override
            public void onSuccess(int httpCode, SearchListMultiResponse entity) {
                handleMultiResponse(httpCode, (SearchListMultiResponse) entity);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(SearchActivity.this, errorMsg);
            }
        });
    }


    /**
     * With null extras, sends the selected package ids, device id and out_flag "0". With extras,
     * sends those instead; this is how a toast button retry resends the request.
     */
    private void batchOutPackages(Map<String, Object> bizExtras) {
        Logger.i(TAG, "selectList.size == " + NullSafeOps.safeListSize(selectedPackages));
        // The empty-selection check applies only to a first attempt; a retry with extras passes
        // even if the selection is empty.
        if (selectedPackages.isEmpty() && bizExtras == null) {
            ToastUtil.showForActivity(this, "请选择包裹");
            return;
        }
        final Map<String, Object> params = new HashMap<>();
        if (bizExtras == null) {
            String[] packageIds = new String[NullSafeOps.safeListSize(selectedPackages)];
            for (int index = 0; index < NullSafeOps.safeListSize(selectedPackages); index++) {
                packageIds[index] = NullSafeOps.safeListGet(selectedPackages, index).getPackageId();
            }
            NullSafeOps.safeMapPut(params, "package_ids", packageIds);
            NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());
            NullSafeOps.safeMapPut(params, "out_flag", "0");
        } else {
            params.putAll(bizExtras);
        }
        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/batch", null, params, new JsonCallback<AllPopEntity>() {
            @Override
            public void onSuccess(int httpCode, AllPopEntity rawObject) {
                handleResult(httpCode, (AllPopEntity) rawObject);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(SearchActivity.this, errorMsg);
            }

            void handleResult(int httpCode, AllPopEntity entity) {
                super.onSuccess(httpCode, entity);
                // Reporting under the A/B flag happens before the null check, so failed decodes
                // are reported too.
                if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                    BatchPopReporter.reportOutbound(NullSafeOps.safeListSize(selectedPackages), null, entity != null ? entity.result : false, bizExtras != null, entity);
                }
                if (entity == null) {
                    ToastUtil.showTextCentered("all pop error");
                    return;
                }
                GlobalToastUtils.showWithCallback(entity, SearchActivity.this, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        handleButton(button);
                    }

                    private void handleButton(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        // Button type 1001 merges the toast's ext into the previous request and
                        // calls batchOutPackages again with it. Type 1 opens the button's schema,
                        // and any other button on an unsuccessful result resets the selection.
                        if (button.event_type == 1001 && entity.toast != null && entity.toast.ext != null) {
                            Map<String, Object> bizExtras = JsonUtil.toStringObjectMap(entity.toast.ext);
                            params.putAll(bizExtras);
                            batchOutPackages(params);
                        } else if (button.event_type == 1) {
                            RouteNavigator.getInstance().navigateByUrl(SearchActivity.this, button.schema);
                        } else if (!entity.success) {
                            SearchActivity.this.resetSelection();
                        }
                    }
                });
                // On success the selection is reset and the current keyword is searched again
                // right away, whatever the toast shows.
                if (entity.success) {
                    SearchActivity.this.resetSelection();
                }
            }
        });
    }

    private void showResultSummary(SearchListEntity.Result result) {
        resultSummaryView.setVisibility(View.VISIBLE);
        int inStock = result.getInStock();
        // The summary reads "查询到包裹", then the total, "个，未出库", the in-stock count and "个". Both
        // numbers are drawn in the main color, and history mode inserts the max time limit after
        // the first part.
        SpannableString text1 = new SpannableString("查询到包裹" + (isHistory ? maxTimeLimit + "内" : ""));
        SpannableString text2 = new SpannableString(String.valueOf(result.getTotal()));
        ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.pdd_station_main_color));
        text2.setSpan(fcs1, 0, text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString text3 = new SpannableString("个，未出库");
        SpannableString text4 = new SpannableString(String.valueOf(inStock));
        ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.pdd_station_main_color));
        text4.setSpan(fcs2, 0, text4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString text5 = new SpannableString("个");
        SpannableStringBuilder builder = new SpannableStringBuilder(text1).append(text2).append(text3).append(text4).append(text5);
        NullSafeOps.safeSetText(resultSummaryView, builder);
        // Select-all can be used only when at least one parcel is in stock.
        selectAllIcon.setEnabled(inStock > 0);
        packageListView.setVisibility(View.VISIBLE);
        // For a zero-result normal search in the home scene, the list is replaced by a hint. With
        // offset 8, characters 8 to 11 of that text, "历史包裹", become the link.
        if (result.getTotal() == 0 && !isHistory && NullSafeOps.safeStringEquals("home", scene) && !multiUser) {
            emptyHintView.setVisibility(View.VISIBLE);
            setHistoryLinkText(emptyHintView, "没找到包裹？试试历史包裹搜索" + maxTimeLimit + "包裹", 8);
            packageListView.setVisibility(View.GONE);
        } else {
            emptyHintView.setVisibility(View.GONE);
        }
        historyHintView.setVisibility(View.GONE);
        historyLinkView.setVisibility(View.GONE);
    }

    /**
     * Makes four characters from startIndex clickable. A click opens the search page again in
     * history mode with the current text and filter type, using request code 0, which
     * onActivityResult handles.
     */
    private void setHistoryLinkText(final TextView textView, String text, int startIndex) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                final String searchKey = searchEditText.getText() != null ? searchEditText.getText().toString() : null;
                Bundle bundle = new Bundle();
                bundle.putString(KEY_SCENE, "home");
                bundle.putString("search_key", searchKey);
                bundle.putBoolean("is_history", true);
                if (filterView != null && filterView.getSearchType() > 0) {
                    bundle.putInt("search_type", filterView.getSearchType());
                }
                Router.build("home_search_page").with(bundle).requestCode(0).go(SearchActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                // The link is drawn in a fixed blue with no underline; the LinkMovementMethod set
                // below is what lets taps reach the span.
                ds.setColor(0xFF5676E2);
            }
        };
        sb.setSpan(cs, startIndex, startIndex + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        NullSafeOps.safeSetText(textView, sb);
    }

    /**
     * A null adapter means initPackageAdapter has not run yet, so the reply is dropped.
     */
    private void updatePackageList(List<SearchItemEntity> newList, boolean isQuery, boolean hasMore) {
        if (packageAdapter == null) {
            return;
        }
        if (isQuery) {
            packageList.clear();
        }

        // 去重，返回移除的条数
        int removeNum = DialHelper.removeDuplicatePackages(packageList, newList);
        // 业务端去重后用于翻页请求的偏移量也要随之更新
        offsetHelper.setRequestCount(Math.max(0, offsetHelper.getRequestCount() - removeNum));
        PLog.i(TAG, "removeNum = " + removeNum + ", offsetSub = " + offsetHelper.getRequestCount());

        packageList.addAll(newList);
        // Any list change clears the selection and disables the buttons, because the old selection
        // may no longer match the shown items.
        selectedPackages.clear();
        setActionButtonsEnabled(false);
        selectAllIcon.setSelected(false);
        packageAdapter.setItems(packageList);
        packageAdapter.finishLoading(true);
        // Load-more stays on only while the server reports more pages.
        packageAdapter.setLoadMoreEnabled(hasMore);
        packageAdapter.notifyDataChanged();
        updateEmptyHints();
    }

    /**
     * 为当前的包裹列表显示对应的提示
     */
    private void updateEmptyHints() {
        // The list is shown again unless the not-found hint is showing, which replaces it.
        if (emptyHintView.getVisibility() != View.VISIBLE) {
            packageListView.setVisibility(View.VISIBLE);
        }

        // The time-limit hint needs an empty list in the home scene, normal user mode, no summary
        // line and both limits known. Before the first search, for example, the summary is still
        // hidden.
        if (NullSafeOps.safeListSize(packageList) == 0 && NullSafeOps.safeStringEquals("home", scene) && !multiUser &&
                resultSummaryView.getVisibility() != View.VISIBLE
                && !TextUtils.isEmpty(currentTimeLimit) && !TextUtils.isEmpty(maxTimeLimit)) {
            historyHintView.setVisibility(View.VISIBLE);
            if (!isHistory) {
                historyLinkView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(historyHintView, "-仅可搜索近" + currentTimeLimit + "内的包裹-");
                // The link offset skips the time limit and the five characters that follow it. For
                // "近半年" this gives 3 + 5 = 8, which lands on "历史包裹".
                setHistoryLinkText(historyLinkView, maxTimeLimit + "包裹可通过历史包裹搜索", NullSafeOps.safeStringLength(maxTimeLimit) + 5);
                packageListView.setVisibility(View.GONE);
            } else {
                NullSafeOps.safeSetText(historyHintView, "可搜索" + maxTimeLimit + "内的包裹");
            }
        } else {
            historyHintView.setVisibility(View.GONE);
            historyLinkView.setVisibility(View.GONE);
        }
    }

    /**
     * 清空选择并按当前关键词重新搜索
     */
    private void resetSelection() {
        // Re-running the current keyword reloads page 1 and clears the list, so outbound results
        // appear without manual refresh.
        selectedPackages.clear();
        selectAllIcon.setSelected(false);
        setActionButtonsEnabled(false);
        onSearch(currentKeyword);
    }

    @Override
    public void onPrinterSelected(PrinterDevice printerDevice) {
        printPickupCode(printerDevice.getPrinterName());
    }

    /**
     * Needs printPackageId from onMessage and does nothing without it. The server returns the
     * print data as hex, which is written to the printer socket on the printer task queue.
     */
    private void printPickupCode(String printerName) {
        Logger.i(TAG, "start print");
        if (TextUtils.isEmpty(printPackageId)) {
            return;
        }
        final HashMap<String, String> requestBody = new HashMap<>();
        NullSafeOps.safeMapPut(requestBody, "package_id", printPackageId);
        NullSafeOps.safeMapPut(requestBody, "printer_name", printerName);

        RequestUtil.postForm("/api/orion/op/printer/pickup", null, requestBody, new JsonCallback<PrintCodeEntity>() {
            @Override
            public void onSuccess(int httpCode, PrintCodeEntity rawObject) {
                handleResult(httpCode, (PrintCodeEntity) rawObject);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(SearchActivity.this, errorMsg);
            }

            void handleResult(int httpCode, PrintCodeEntity response) {
                super.onSuccess(httpCode, response);
                if (response == null) {
                    Logger.i(TAG, "fetch print code failed");
                    return;
                }
                // An empty result shows the server's error text; a null reply is only logged.
                if (!TextUtils.isEmpty(response.result)) {
                    PrinterTaskQueue.getInstance().post(() -> printCode(response));
                } else {
                    Logger.i(TAG, "fetch print code empty");
                    ToastUtil.showTextCentered(response.errorMsg);
                }
            }

            private void printCode(PrintCodeEntity entity) {
                PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(entity.result);
            }
        });
    }

    /**
     * Finds all views and hides the summary and hint texts until a search fills them. It
     * subscribes to the login-status and list-refresh messages that onReceive handles, loads the
     * banner, and asks for location except on PDA devices.
     */
    @Override
    public void initViews() {
        packageListView = findViewById(R.id.lv_package_search);
        bannerView = findViewById(R.id.slider_banner);
        searchView = findViewById(R.id.search_view);
        filterView = findViewById(R.id.filter_view);
        searchEditText = findViewById(R.id.et_search);
        selectAllContainer = findViewById(R.id.ll_select_all);
        selectAllIcon = findViewById(R.id.iv_select_all);
        resultSummaryView = findViewById(R.id.tv_result_summary);
        resultSummaryView.setVisibility(View.GONE);
        batchLightContainer = findViewById(R.id.ll_batch_light);
        outButton = findViewById(R.id.outbound_package);
        outButton.setEnabled(false);
        batchLightButton = findViewById(R.id.light_flash_package);
        moreButton = findViewById(R.id.tv_more_button);
        outConfirmButton = findViewById(R.id.outbound_confirm);
        titleView = findViewById(R.id.tv_title_search);
        NullSafeOps.safeSetText(titleView, "包裹搜索");
        emptyHintView = findViewById(R.id.tv_not_found_hint);
        emptyHintView.setVisibility(View.GONE);
        historyLinkView = findViewById(R.id.tv_history_link);
        historyLinkView.setVisibility(View.GONE);
        historyHintView = findViewById(R.id.tv_time_limit_info);
        historyHintView.setVisibility(View.GONE);

        findViewById(R.id.titlebar_back).setOnClickListener(this::onBackClick);
        subscribeMessages(Arrays.asList("message_login_status_changed", "MESSAGE_LIST_REFRESH"));

        loadBanner();

        if (!AppInfo.isPda()) {
            HomePermissionManager homePermissionManager = new HomePermissionManager(this);
            homePermissionManager.locate();
        }
    }

    /**
     * The order matters. initSearchViews runs before parseIntent, which may disable buttons again.
     * parseIntent sets multiUser and isHistory before initHistoryView and initPackageAdapter read
     * them.
     */
    @Override
    public void beforeContentLoad() {
        if (filterView == null || searchView == null) {
            return;
        }

        super.beforeContentLoad();
        initSearchViews();
        Intent intent = getIntent();
        parseIntent(intent);
        initHistoryView();
        BasicSettingEntity basicSettingEntity = BasicSettingManager.getSetting();
        if (basicSettingEntity != null && basicSettingEntity.result != null
                && basicSettingEntity.result.basicSettingResult != null) {
            BasicSettingEntity.StationSettingDetailDTO dto = basicSettingEntity.result.basicSettingResult;
            // Operate mode 0 turns on highlight mode and a hint that lists the accepted key forms.
            if (dto.operateMode == 0) {
                isHighLightMode = true;
            }
        }
        if (isHighLightMode) {
            if (useSearchView) {
                searchView.setHint("姓名/取件码/运单后五位/手机后四位");
            } else {
                searchEditText.setHint("姓名/取件码/运单后五位/手机后四位");
            }
        }
        initPackageAdapter();
        filterView.setSelectedListener(new StationSearchFilterView.FilterSelectListener() {
            @Override
            public void onFilterSelected() {
                String key = null;
                if (searchEditText.getText() != null) {
                    key = searchEditText.getText().toString();
                }
                if (!TextUtils.isEmpty(key)) {
                    isBillCodeSearch = false;
                    onSearch(key);
                }

                SoftInputUtil.bindSearchKeyboard(filterView, searchEditText);
            }

            @Override
            public void onLoadFinished() {
                if (!isDestroyed()) {
                    String key = null;
                    if (searchEditText.getText() != null) {
                        key = searchEditText.getText().toString();
                    }
                    if (!TextUtils.isEmpty(key) && isBillCodeSearch) {
                        onSearch(key);
                    }
                }
            }
        });


        // multi_package shows only a full-mobile-number search with no filter, and pop_multi
        // without multiUser also hides the filter. Every other scene fetches the search mode.
        if (NullSafeOps.safeStringEquals("multi_package", scene)) {
            searchView.setHint("输入完整手机号查询");
            filterView.setVisibility(View.GONE);
            NullSafeOps.safeSetVisibility(sceneHeaderView, View.GONE);
        } else if (NullSafeOps.safeStringEquals("pop_multi", scene) && !multiUser) {
            filterView.setVisibility(View.GONE);
            NullSafeOps.safeSetVisibility(sceneHeaderView, View.GONE);
        } else {
            if (ApmPageUtils.isApmReportEnabled()) {
                PageTimeRecorderManager.getRecorder(this).reportStartRequest();
            }
            filterView.fetchSearchMode(isHistory || !TextUtils.isEmpty(searchKey), new BooleanCallback() {
                public void onModeFetched(JsonElement result) {
                    if (ApmPageUtils.isApmReportEnabled()) {
                        PageTimeRecorderManager.getRecorder(SearchActivity.this).reportEndRequest();
                        PageTimeRecorderManager.getRecorder(SearchActivity.this).observeDrawEnd(filterView);
                        PageTimeRecorderManager.getRecorder(SearchActivity.this).reportServerCostTime(filterView.serverCost);
                    }
                    // Redrawing hints and summary here covers a search that finished before the
                    // limits arrived. History loads only now because loadSearchHistory compares
                    // stored records with the filter's selected index.
                    if (result != null) {
                        currentTimeLimit = JsonHelper.getString(result, "current_time_limit");
                        maxTimeLimit = JsonHelper.getString(result, "max_time_limit");
                        searchTracker.addPending("operate_mode", "" + JsonHelper.getInt(result, "operate_mode"));
                    }
                    if (TextUtils.isEmpty(currentTimeLimit)) {
                        currentTimeLimit = "三个月";
                    }
                    if (TextUtils.isEmpty(maxTimeLimit)) {
                        maxTimeLimit = "近半年";
                    }
                    updateEmptyHints();
                    if (lastSearchResult != null) {
                        showResultSummary(lastSearchResult);
                    }
                    loadSearchHistory();
                }

                @Override
                public void onCallback(Object result) {
                    onModeFetched((JsonElement) result);
                }
            }, searchType);
            // With nothing preset, the window pans for the keyboard and onAttachedToWindow opens
            // one. Otherwise, search type 5 turns off the custom keyboard.
            if (intent != null && TextUtils.isEmpty(intent.getStringExtra("search_key")) && TextUtils.isEmpty(intent.getStringExtra("billCode"))) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                pendingKeyboardShow = true;
            } else if (searchType == 5) {
                searchEditText.setEnableCustomKeyboard(false);
            }
        }

        // A preset key fills the search box. In the scan scene the search waits for
        // onLoadFinished; otherwise it runs now.
        if (!TextUtils.isEmpty(searchKey)) {
            searchView.setETText(searchKey);
            if (NullSafeOps.safeStringEquals("scan", scene)) {
                isBillCodeSearch = true;
            } else {
                onSearch(searchKey);
            }
        }
        searchView.setEventTrackMap(getPageParams());
        if (searchEditText != null) {
            searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            searchEditText.setSingleLine(true);
            searchEditText.setHorizontallyScrolling(true);
        }
    }

    @Override
    public void onSearch(String key) {
        searchWithOptions(key, false);
    }

    public void doSearch(String key, boolean selected, boolean skipHistory) {
        if (searchView == null) {
            return;
        }
        Logger.i(TAG, "doSearch, key:" + key);
        // A null, empty or whitespace-only key searches nothing. When the history panel exists,
        // results and hints are cleared and the stored history is shown again.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(NullSafeOps.safeStringTrim(key))) {
            if (useSearchView && historyContainer != null) {
                resultSummaryView.setVisibility(View.GONE);
                emptyHintView.setVisibility(View.GONE);
                updatePackageList(new ArrayList<SearchItemEntity>(0), true, false);
                packageListView.setVisibility(View.GONE);
                loadSearchHistory();
            }
            return;
        }
        currentKeyword = key;
        searchView.hideCustomKeyboard(this);
        // Request choice: home and pop_multi use a keyword search, or a package-id query for
        // multiUser. multi_package uses a mobile search, or a package-id query for multiUser. Any
        // other scene, scan included, logs and uses a keyword search.
        if (NullSafeOps.safeStringEquals("home", scene) || NullSafeOps.safeStringEquals("pop_multi", scene)) {
            if (!multiUser) {
                searchPackages(key, true, 1, selected);
            } else {
                queryByPackageId(key, true, 1);
            }
        } else if (NullSafeOps.safeStringEquals("multi_package", scene)) {
            if (!multiUser) {
                searchByMobile(key, true);
            } else {
                queryByPackageId(key, true, 1);
            }
        } else {
            Logger.e(TAG, "unknown scene");
            searchPackages(key, true, 1, selected);
        }
        // Each non-skipped search adds the key with the current filter index to history and saves
        // the whole list as JSON. Aggregation picks can pass skipHistory to stay out of it.
        if (historyContainer != null) {
            NullSafeOps.safeSetVisibility(historyContainer, View.GONE);
            if (!TextUtils.isEmpty(key) && filterView != null && !skipHistory) {
                historyAdapter.addRecord(key, filterView.getSelectIndex());
                historyAdapter.notifyDataSetChanged();
                StationPrefs.getPrefs().putString(historyCacheKey, JSONFormatUtils.toJson(historyAdapter.getItems()));
            }
        }
    }


    public void searchWithOptions(String key, boolean selected) {
        doSearch(key, selected, false);
    }

    /**
     * open true calls the flash endpoint and false the turn-off endpoint. The ids come from
     * selectedPackages with null entries skipped, and extras from a toast-button retry are merged
     * over them.
     */
    void batchLightSwitch(boolean open, Map<String, Object> bizExtras) {
        Map<String, Object> body = new HashMap<>();
        List<String> packageIds = new ArrayList<>();
        Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(selectedPackages);
        while (iterator.hasNext()) {
            SearchItemEntity item = iterator.next();
            if (item != null) {
                packageIds.add(item.getPackageId());
            }
        }
        NullSafeOps.safeMapPut(body, "package_ids", packageIds);
        if (bizExtras != null) {
            body.putAll(bizExtras);
        }
        showMessageWithFlag("", true, ProgressStyle.TRANSPARENT.label);
        String lightFlashApi = open ? "/api/orion/op/package/light/flash" : "/api/orion/op/package/light/turn_off";
        RequestUtil.postJsonMap(lightFlashApi, null, body, new JsonCallback<LightTipEntity>() {
            @Override
            public void onSuccess(int httpCode, LightTipEntity rawObject) {
                handleResult(httpCode, (LightTipEntity) rawObject);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                NullSafeOps.safeMapPut(trackParams, "success", "0");
                NullSafeOps.safeMapPut(trackParams, "err_code", "" + errorCode);
                NullSafeOps.safeMapPut(extraParams, "err_msg", errorMsg);
                reportTrack();
                hideMask();
                ToastUtil.showInActivity(SearchActivity.this, errorMsg);
            }

            private final Map<String, String> trackParams = new HashMap<>();
            private final Map<String, String> extraParams = new HashMap<>();

            {
                // Instance initializer: the fixed tracking fields are set once per callback,
                // before any result arrives.
                NullSafeOps.safeMapPut(trackParams, "dimension", "button");
                NullSafeOps.safeMapPut(trackParams, "type", open ? "light" : "turn_off");
                NullSafeOps.safeMapPut(trackParams, "scene", "to_be_picked_up");
                NullSafeOps.safeMapPut(trackParams, "page_name", PageStatsUtil.getCurrentPagePath());
            }

            void handleResult(int httpCode, LightTipEntity entity) {
                hideMask();
                if (SearchActivity.this == null || isFinishing() || entity == null) {
                    return;
                }
                NullSafeOps.safeMapPut(trackParams, "success", entity.success ? "1" : "0");
                NullSafeOps.safeMapPut(trackParams, "err_code", "" + entity.errorCode);
                NullSafeOps.safeMapPut(extraParams, "err_msg", entity.errorMsg);
                reportTrack();
                // The list dialog is used only for a successful flash with light-flash support and
                // a non-empty text list; every other case shows the toast.
                if (entity.result == null || !lightFlashSupported || !open) {
                    showTip(entity);
                    return;
                }
                if (entity.result.textList != null && NullSafeOps.safeListSize(entity.result.textList) > 0) {
                    LightFlashDialog dialog = new LightFlashDialog();
                    dialog.setItems(entity.result.textList);
                    dialog.show(getSupportFragmentManager(), "LightFlashDialog");
                } else {
                    showTip(entity);
                }
            }

            private void reportTrack() {
                PmmReportUtil.reportPmm(92285, trackParams, extraParams);
            }

            private void showTip(LightTipEntity entity) {
                GlobalToastUtils.showWithCallback(entity, SearchActivity.this, (ValueConsumer<SuccessToast.Button>) button -> onTipButton(open, button));
            }

            private void onTipButton(boolean aOpen, SuccessToast.Button button) {
                if (button == null) {
                    return;
                }
                // Button type 1001 retries the same action with the button's history_click payload
                // as extras.
                if (button.event_type == 1001) {
                    Map<String, Object> bizExtras = JsonUtil.toStringObjectMap(button.history_click);
                    batchLightSwitch(aOpen, bizExtras);
                }
            }
        });
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (intent == null) {
            return;
        }
        showBanner = intent.getBooleanExtra("show_banner", false);
    }

    @Override
    public boolean shouldIntercept() {
        // History mode reports true here.
        return isHistory;
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (filterView == null) {
            return;
        }
        // Request code 200 is the package detail page opened by onItemAction. The returned package
        // id is reloaded so its row can be replaced.
        if (requestCode == 200 && data != null && packageAdapter != null) { //包裹详情返回
            String packageId = data.getStringExtra("package_detail_package_id");
            offsetHelper.loadPackageDetail(packageId, this, scene);
        } else if (requestCode == 0 && filterView.getVisibility() == View.VISIBLE) {
            if (KeyboardPanel.doneClicked) {
                searchEditText.toggleKeyboard(true);
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "SearchActivity#onActivityResult", this::openKeyboardDelayed, 200L);
            }
        } else if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            if (!TextUtils.isEmpty(result)) {
                searchType = 0;
                searchEditText.setText(result);
                IntentSender.setSelectionSafe(searchEditText, searchEditText.length());
                boolean isHostMode = filterView.getVisibility() == View.VISIBLE;
                if (isHostMode) {
                    filterView.setFilterViewSelect(2);
                } else {
                    onSearch(result);
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (searchView == null) {
            return;
        }
        if (pendingKeyboardShow) {
            // Search type 5 or a set KeyboardPanel.doneClicked means the system keyboard, shown
            // after a 200 ms delay. Otherwise the custom keyboard is shown at once; either way
            // this happens only once.
            boolean useSystemKeyboard = searchType == 5 || KeyboardPanel.doneClicked;
            searchEditText.setEnableCustomKeyboard(!useSystemKeyboard);
            if (useSystemKeyboard) {
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "SearchActivity#onAttachedToWindow", this::openKeyboardOnAttach, 200L);
            } else {
                searchView.showCustomKeyboard(this);
            }
            pendingKeyboardShow = false;
        }
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public boolean enablePageTime() {
        return true;
    }

    /**
     * Reloads page 1 of the current keyword, choosing the request only by multiUser, not by scene.
     */
    @Override
    public void onLimitReached() {
        if (!multiUser) {
            searchPackages(currentKeyword, true, 1, false);
        } else {
            queryByPackageId(currentKeyword, true, 1);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps inside the throttle window are dropped, which keeps a double tap from sending a
        // batch request twice.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (v.getId() == R.id.ll_select_all) {
            // The selection is rebuilt from scratch. Selecting ticks only items that can go out,
            // and the icon turns on only if at least one was ticked. Deselecting unticks every
            // item.
            if (selectAllIcon.isEnabled()) {
                selectedPackages.clear();
                if (!selectAllIcon.isSelected()) {
                    Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
                    while (iterator.hasNext()) {
                        SearchItemEntity item = iterator.next();
                        if (item.isCanOut()) {
                            item.setSelect(true);
                            selectedPackages.add(item);
                        } else {
                            item.setSelect(false);
                            selectedPackages.remove(item);
                        }
                    }
                    selectAllIcon.setSelected(!selectedPackages.isEmpty());
                } else {
                    Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
                    while (iterator.hasNext()) {
                        iterator.next().setSelect(false);
                    }
                    selectAllIcon.setSelected(false);
                }
                if (packageAdapter != null) {
                    packageAdapter.setItems(packageList);
                    packageAdapter.notifyDataChanged();
                }
            }
            // Runs even when select-all is disabled, so the buttons always match the selection.
            setActionButtonsEnabled(!selectedPackages.isEmpty());
            EventTracker.track("6363910", getPageParams(), null, true);
        } else if (v.getId() == R.id.outbound_package) {
            // The plain outbound button sends at once; the confirm variant below first shows a
            // dialog with the selected count.
            batchOutPackages(null);
            Map<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "page_scene", "search");
            EventTracker.track("6363911", getPageParams(), params, true);
        } else if (v.getId() == R.id.outbound_confirm) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent("批量出库",
                    SafeCalls.formatSafely("共选择了%s个包裹，是否操作出库", NullSafeOps.safeListSize(selectedPackages)),
                    "确认出库",
                    "取消出库");
            dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    batchOutPackages(null);
                    Map<String, String> params = new HashMap<>();
                    NullSafeOps.safeMapPut(params, "page_scene", "mul_pack");
                    EventTracker.track("8953503", getPageParams(), params, true);
                    return true;
                }
            });
            dialog.show(getSupportFragmentManager(), "ConfirmDialog");
        } else if (v.getId() == R.id.light_flash_package) {
            Map<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "page_scene", "mul_pack");
            EventTracker.track("8953502", getPageParams(), params, true);
            // Light flash needs at least one selected parcel; otherwise only a toast is shown.
            if (!selectedPackages.isEmpty()) {
                batchLightSwitch(true, null);
            } else {
                ToastUtil.showInActivity(this, "请选择包裹");
            }
        } else if (v.getId() == R.id.iv_close_history) {
            if (searchView != null) {
                searchView.hideCustomKeyboard(SearchActivity.this);
            }
            hideKeyboard(getActivityContext(), searchEditText);
        } else if (v.getId() == R.id.tv_more_button) {
            new AdaptivePopupWindow(moreButton, R.layout.station_more_window_layout) {
                @Override
                protected void onViewReady(View moreView) {
                    LayoutInflater layoutInflater = LayoutInflater.from(moreView.getContext());
                    ViewGroup container = (ViewGroup) moreView;
                    TextView unLightView = (TextView) layoutInflater.inflate(R.layout.station_more_btn_textview, container, false);
                    unLightView.setText(R.string.batch_un_light);
                    // Width -1 fills the parent; each entry is 64 dp high with 24 dp side padding.
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, ScreenUtil.dip2px(64));
                    unLightView.setPadding(ScreenUtil.dip2px(24), 0, ScreenUtil.dip2px(24), 0);
                    unLightView.setLayoutParams(textParams);
                    unLightView.setOnClickListener(v1 -> {
                        if (NullSafeOps.safeListSize(selectedPackages) > 0) {
                            batchLightSwitch(false, null);
                        } else {
                            ToastUtil.showResForActivity(SearchActivity.this, R.string.select_package);
                        }
                        dismissWindow();
                    });
                    container.addView(unLightView);
                }
            }.setFillColor(-1).setShadowColor(SafeCalls.parseColorSafely("#1F000000")).setCornerRadius(12).setShadowRadius(10).setAlignment(Gravity.BOTTOM).setOffsetX(-46)
                    .setOffsetY(-10).setNeedUpdateWindow(false).setDismissable(true).show();
        }
    }

    /**
     * search_key is read here as well as in parseIntent.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            searchKey = intent.getStringExtra("search_key");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void onPackageChanged(SearchItemEntity entity) {
        if (packageAdapter == null) {
            return;
        }
        try {
            // Finds the row with the same package id and puts the new entity in its place, keeping
            // the old highlight fields in highlight mode. The old object leaves the selection and
            // the new one is not added.
            for (int index = 0; index < NullSafeOps.safeListSize(packageList); index++) {
                SearchItemEntity oldItem = NullSafeOps.safeListGet(packageList, index);
                if (NullSafeOps.safeStringEquals(oldItem.getPackageId(), entity.getPackageId())) {
                    // 保留原有的高亮信息
                    if (isHighLightMode) {
                        entity.highLight = oldItem.highLight;
                        entity.highLightTailString = oldItem.highLightTailString;
                    }
                    packageList.remove(index);
                    NullSafeOps.safeListAdd(packageList, index, entity);
                    selectedPackages.remove(oldItem);
                    packageAdapter.setItems(packageList);
                    packageAdapter.notifyItemChanged(index);
                    return;
                }
            }
        } finally {
            // The finally block updates button state even when no row matched.
            setActionButtonsEnabled(!selectedPackages.isEmpty());
        }
    }

    @Override
    public void onItemSelected(SearchItemEntity item) {
        // 单个包裹操作按钮状态更新
        boolean isAlreadySelect = selectedPackages.contains(item);
        boolean isSelect = item.isSelect();
        if (isAlreadySelect && !isSelect) {
            selectedPackages.remove(item);
            if (selectAllIcon.isSelected()) {
                selectAllIcon.setSelected(false);
            }
        }

        if (!isAlreadySelect && isSelect) {
            selectedPackages.add(item);
            // Select-all turns on only when every item that can go out is selected. With three
            // such items and two selected, ticking the third sets it.
            boolean agree = true;
            Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
            while (iterator.hasNext()) {
                SearchItemEntity temp = iterator.next();
                if (temp.isCanOut() && !temp.isSelect()) {
                    agree = false;
                    break;
                }
            }
            selectAllIcon.setSelected(agree);
        }
        setActionButtonsEnabled(!selectedPackages.isEmpty());
    }

    /**
     * In history mode items do not open details. Otherwise the detail page opens with request code
     * 200, and its result reloads the row.
     */
    @Override
    public void onItemAction(SearchItemEntity item, int action) {
        if (isHistory) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("package_id", item.getPackageId());
        Router.build("packet_detail").with(args).requestCode(200).go(this);
    }

    @Override
    public void onMessage(String message) {
        // The message is the package id to print. If a printer socket is connected with a known
        // device, it prints there at once; otherwise the printer list dialog, created once and
        // reused, asks for a printer and replies through onPrinterSelected.
        this.printPackageId = message;
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i(TAG, "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
            if (bluetoothDevice != null) {
                Logger.i(TAG, "bluetoothDevice != null");
                printPickupCode(bluetoothDevice.getName());
                return;
            }
        }
        Logger.i(TAG, "show print dialog");
        if (printerListDialog == null) {
            printerListDialog = new PrinterListDialog();
            printerListDialog.setPrinterSelectedListener(this);
        }
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            printerListDialog.show(manager, null);
        }
    }

    @Override
    public void onLoadMore() {
        // Asks for the next page in the home, pop_multi and scan scenes, and in multi_package only
        // for multiUser. A multi_package mobile search never pages.
        if (NullSafeOps.safeStringEquals("home", scene) || NullSafeOps.safeStringEquals("pop_multi", scene) || NullSafeOps.safeStringEquals("scan", scene)) {
            if (!multiUser) {
                searchPackages(currentKeyword, false, currentPageIndex + 1, false);
            } else {
                queryByPackageId(currentKeyword, false, currentPageIndex + 1);
            }
        }
        if (NullSafeOps.safeStringEquals("multi_package", scene) && multiUser) {
            queryByPackageId(currentKeyword, false, currentPageIndex + 1);
        }
    }

    @Override
    public void onStatus(String packageId, int type) {
        // Type 1 waits until onResume to reload the package; any other type reloads at once.
        if (type == 1) {
            pendingPackageId = packageId;
        } else {
            offsetHelper.loadPackageDetail(packageId, this, scene);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(pendingPackageId)) {
            offsetHelper.loadPackageDetail(pendingPackageId, this, scene);
            pendingPackageId = "";
        }
    }

    @Override
    public void getResult(ScanResult2 result) {
        // The waybill code becomes "" when the scan or its OCR part is missing; an empty code then
        // reaches doSearch's blank-key path.
        String code = ConsumerUtil.Optional.of(result)
                .map((r) -> extractOcrResult(r))
                .map((ocrResult) -> extractWaybillCode(ocrResult))
                .orElse("");
        ConsumerUtil.acceptIfNonNull(searchView, (wrapper) -> fillSearchText(code, wrapper));

        if (filterView != null) {
            isBillCodeSearch = true;
            // The search is posted to the UI thread because this callback may come from another
            // thread.
            runOnUiThread(() -> setKeywordAndSearch(code));
        }
    }

    @Override
    public void onReceive(JsonMessage message) {
        super.onReceive(message);
        // A list-refresh message whose data has scene 2 runs the current search again. Data
        // without an int scene field is logged and ignored.
        if (NullSafeOps.safeStringEquals(message.name, "MESSAGE_LIST_REFRESH")) {
            try {
                int flag = message.data.getInt("scene");
                if (flag == 2) {
                    onSearch(currentKeyword);
                }
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

}
