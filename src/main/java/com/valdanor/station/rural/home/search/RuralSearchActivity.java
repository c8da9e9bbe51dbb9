/*
 * Runs a parcel search screen for a rural station. The user types or scans a key and picks which
 * field it matches, and results are fetched page by page through SearchPresenter, which reports
 * back through onSearchStart, showResults and onSearchEnd. The screen has a normal mode (search
 * mode 2) and a "multi_package" or "signScan" scene (mode 4); readIntent picks the scene from the
 * launching intent before any views are set up. Search history is stored per user in StationPrefs
 * as JSON. Selected parcels are shared by the list, the batch buttons and the static
 * PackageDetailCardHolder.selectedCount, and they feed batch sign, batch light on/off and label
 * printing.
 */
package com.valdanor.station.rural.home.search;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.common.prefs.StationPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.amui.popupwindow.AdaptivePopupWindow;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.router.Router;
import com.valdanor.station.HomePermissionManager;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.SearchDropDownMenu;
import com.valdanor.station.biztools.StateCallback;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingResponse;
import com.valdanor.station.biztools.dialog.LightFlashDialog;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.packetDetail.ReceiverInfo;
import com.valdanor.station.biztools.search.history.HistoryAdapter;
import com.valdanor.station.biztools.search.history.HistoryItem;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.LightTipEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.pinduoduo.support.SafeValue;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailAdapter;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCallback;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardHolder;
import com.valdanor.station.rural.foundation.PackageDetailListener;
import com.valdanor.station.rural.foundation.SiteOrderQuery;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonHandler;
import com.valdanor.station.rural.foundation.label.model.SelectedLabels;
import com.valdanor.station.rural.foundation.search.RuralStationSearchFilterView;
import com.valdanor.station.rural.foundation.search.RuralStationSearchView;
import com.valdanor.station.uikit.LineFeedLayoutManager;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.station.util.PageStatsUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several callback interfaces so that the card adapter, OCR scanner, printer dialog,
 * search view, presenter and load-more footer all report straight back to this activity. Calls
 * happen in a fixed order. initViews finds views and wires history. beforeContentLoad then reads
 * the intent, builds the adapter and starts any initial search. onAttachedToWindow may then show
 * the keyboard once.
 */
public class RuralSearchActivity extends BaseStationActivity implements OcrListener,
        OnPrinterSelectedListener,
        PackageDetailCallback,
        PackageDetailListener,
        RuralStationSearchView.OnSearchListener,
        SearchView,
        LoadMoreAdapter.OnLoadMoreListener {

    private static final String TAG = "RuralSearchActivity";

    protected RuralStationSearchView searchView;
    protected StationKeyboardEditText keyboardEditText;
    private RecyclerView packageRecyclerView;
    private LoadMoreAdapter packageAdapter;
    private RuralStationSearchFilterView filterView;
    private View historyView;
    private RecyclerView historyRecyclerView;
    private View clearHistoryView;
    private PrinterListDialog printerDialog;
    /**
     * Package id stored by onLabelClick when the label type is 1. onResume re-queries it and then
     * clears it, so the refresh waits until the user comes back to this screen.
     */
    private String pendingPackageId;
    private View multiPackageHeader;
    private PackageDetailAdapter packageCardBinder;
    private View filterContainer;
    /**
     * Launch scene taken from the intent. "multi_package" and "signScan" switch the page to mode 4
     * and hide the filter and the history.
     */
    private String scene;
    /**
     * Site order numbers from the intent that every search request asks the server to leave out.
     * They are sent as exclude_site_order_list.
     */
    private List<String> excludeSiteOrderList;
    private View emptyResultView;
    private View pureSearchButton;
    private View retryView;
    private View batchButton;
    private View selectAllView;
    private TextView selectedCountView;
    private ViewGroup multiPackageContainer;
    private TextView batchSignButton;
    private TextView moreButton;
    private TextView batchLightButton;
    private TextView batchLightTextView;

    /**
     * Preference key that includes the current user's id, so each account keeps its own history.
     * It is built when the activity object is constructed.
     */
    private String searchHistoryKey = "rural_search_history" + AppSession.getInstance().getUserInfo().getUid();

    /**
     * Request field names indexed by searchType: 0 sends the key as receiver_mobile, 1 as
     * pick_code, 2 as tracking_number and 3 as receiver_name. searchType must stay within 0 to 3,
     * because loadPage indexes this array directly.
     */
    private String[] searchKeyFields = {"receiver_mobile", "pick_code", "tracking_number", "receiver_name"};
    private boolean needRefresh = false;
    /**
     * Everything currently in the list, across all loaded pages. After the last page an extra
     * footer item may be appended.
     */
    protected List<DeliveryOrder> packageList = new ArrayList<>();
    /**
     * Parcels the user has ticked. The list is kept in step with each card's selected flag and
     * capped at PackageDetailCardHolder.maxSelectCount.
     */
    private List<DeliveryOrder> selectedPackages = new ArrayList<>();
    private String searchKey = "";
    /**
     * Holds a correction to the paging offset. Each duplicate dropped in showResults lowers it,
     * and loadPage subtracts it from the list size when asking for the next page. The same object
     * also re-queries single site orders.
     */
    private SiteOrderQuery pageOffsetHolder = new SiteOrderQuery();
    private SearchPresenter searchLoader = new SearchPresenter(this);
    private boolean autoShowKeyboard = true;
    /**
     * Number of the last page the presenter delivered. loadPage derives the next page from it, but
     * only showResults writes it, so a request that never returns leaves it unchanged.
     */
    protected int pageNo = 1;
    private int searchType = 0;
    /**
     * Whether the last request asked for the wider 180-day range. onLoadMore reads it so further
     * pages come from that same range.
     */
    private boolean hasMoreDays = false;
    private HistoryAdapter searchHistoryAdapter = new HistoryAdapter(0);
    private RuralPageButtonHandler pageButtonManager = new RuralPageButtonHandler(this);

    /**
     * Read once when the activity is created. It decides whether the "more" button with batch
     * turn-off is shown. It also decides whether a successful light-on may open LightFlashDialog
     * instead of a toast.
     */
    private boolean batchPrintEnabled = RuralBaseSettingManager.getInstance().isBatchFlashTurnOffGray();

    @Override
    public void initViews() {
        packageRecyclerView = findViewById(R.id.rv_package);
        searchView = findViewById(R.id.search_view);
        filterView = findViewById(R.id.search_filter);
        keyboardEditText = findViewById(R.id.station_et_keyboard);
        keyboardEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the input brings the history panel back. historyView is null in the
                // multi-package and sign-scan scenes, so those scenes never show history.
                if (s.length() == 0) {
                    if (historyView != null) {
                        NullSafeOps.setVisibility(historyView, View.VISIBLE);
                    }
                }
            }
        });
        multiPackageHeader = findViewById(R.id.multi_package_header);
        filterContainer = findViewById(R.id.filter_container);
        emptyResultView = findViewById(R.id.empty_holder);
        retryView = findViewById(R.id.tv_try_again);
        View cancel = findViewById(R.id.iv_cancel);
        cancel.setOnClickListener(this::onCloseClick);
        // Only MESSAGE_LIST_REFRESH gets handling here, in onReceive; the login message is passed
        // to the base class only.
        subscribeMessages(Arrays.asList(
                "message_login_status_changed",
                "MESSAGE_LIST_REFRESH"
        ));
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry searches again from page 1 with the 180-day range instead of the default
                // range.
                loadPage(searchKey, true, true);
            }
        });
        pureSearchButton = findViewById(R.id.fake_search_input);
        if (pureSearchButton != null) {
            pureSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    // The current key is passed on only for a tracking number search (type 2). The
                    // target page opens without the keyboard.
                    if (searchType == 2) {
                        params.putString("search_key", searchKey);
                    }
                    params.putBoolean("auto_show_keyboard", false);
                    RouteNavigator.getInstance().navigateByPath(getActivityContext(), "rural_search_pure_page", params);
                }
            });
        }

        historyView = findViewById(R.id.cl_history);
        historyRecyclerView = findViewById(R.id.rv_history);
        searchHistoryAdapter.setListener(new ResultCallback() {
            @Override
            public void accept(Object object) {
                // Picking a history entry restores both its text and the field type it was
                // searched under, so the filter tab matches the earlier search.
                HistoryItem item = (HistoryItem) object;
                if (item != null) {
                    searchType = item.type;
                    searchKey = item.text;
                    if (searchView != null) {
                        searchView.setETText(searchKey);
                    }
                    filterView.setFilterViewSelect(searchType);
                }

                HashMap<String, String> viewTrackInfoMap = new HashMap<>();
                NullSafeOps.putToHashMap(viewTrackInfoMap, "page_sn", "127899");
                NullSafeOps.putToHashMap(viewTrackInfoMap, "page_id", pageId);
                NullSafeOps.putToHashMap(viewTrackInfoMap, "page_scene", "search");
                EventTracker.track("8171460", viewTrackInfoMap, null, true);
            }
        });
        if (historyRecyclerView != null) {
            // History is stored as a JSON list of HistoryItem. An empty or missing string leaves
            // the adapter empty and the panel in its layout default.
            String histStr = StationPrefs.getPrefs().getString(searchHistoryKey, "");
            if (!TextUtils.isEmpty(histStr)) {
                List<HistoryItem> history = JSONFormatUtils.fromJson2List(histStr, HistoryItem.class);
                if (NullSafeOps.safeListSize(history) > 0) {
                    if (historyView != null) {
                        NullSafeOps.setVisibility(historyView, View.VISIBLE);
                        searchHistoryAdapter.setItems(history);
                    }
                }
            }
            historyRecyclerView.setLayoutManager(new LineFeedLayoutManager());
            historyRecyclerView.setAdapter(searchHistoryAdapter);
        }
        clearHistoryView = findViewById(R.id.iv_clear);
        if (clearHistoryView != null) {
            clearHistoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empties the adapter and deletes the stored key, so the next recorded search
                    // starts a fresh list.
                    searchHistoryAdapter.setItems(null);
                    searchHistoryAdapter.notifyDataSetChanged();
                    StationPrefs.getPrefs().remove(searchHistoryKey);

                    HashMap<String, String> viewTrackInfoMap = new HashMap<>();
                    NullSafeOps.putToHashMap(viewTrackInfoMap, "page_sn", "127899");
                    NullSafeOps.putToHashMap(viewTrackInfoMap, "page_id", pageId);
                    NullSafeOps.putToHashMap(viewTrackInfoMap, "page_scene", "search");
                    EventTracker.track("8171463", viewTrackInfoMap, null, true);
                }
            });
        }

        // Location permission is requested on phones only; PDA devices skip it.
        if (!AppInfo.isPda()) {
            new HomePermissionManager(this).locate();
        }
    }

    @Override
    public String getPageSn() {
        return "127899";
    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();
        // Builds a new page id for each visit: the page serial followed by a generated track id.
        // It is attached to the tracking events sent from this screen.
        pageId = getPageSn() + com.melvetor.android.common.stat.EventTracker.generateTrackId();

        // The intent must be read first, because scene, searchKey and searchType drive every step
        // below.
        readIntent();

        // In the multi-package scene, result 2000 carrying the key is set right away, so the
        // caller gets the key back however this screen closes.
        if (isMultiPackage()) {
            Intent intent = new Intent();
            intent.putExtra("package_detail_package_id", searchKey);
            setResult(2000, intent);
        }

        searchLoader.fetchConstantData();
        if (searchView != null) {
            searchView.setSearchListener(this);
        }

        packageAdapter = new LoadMoreAdapter();
        // Each card is as wide as the screen minus 24 dp.
        int packageCardWidth = ScreenUtil.getDisplayWidth(this) - ScreenUtil.dip2px(24f);

        int mode = getSearchMode();

        // Cards receive the search mode so they render for the normal or the multi-package flow.
        // Confirming on a card reruns the search in the 180-day range. Cancelling triggers the
        // same click handler as the fake search input, which opens the pure search page.
        packageCardBinder = new PackageDetailAdapter(this, this, packageCardWidth, getSearchMode(), new PackageDetailCardHolder.CardActionListener() {
            @Override
            public void onConfirm() {
                loadPage(searchKey, true, true);
            }

            @Override
            public void onCancel() {
                if (pureSearchButton != null) {
                    pureSearchButton.performClick();
                }
            }
        });
        packageCardBinder.setTrackInfo(getPageParams());

        // DeliveryOrder is the only item type registered with the load-more adapter. Scrolling to
        // the end calls onLoadMore.
        packageAdapter.register(DeliveryOrder.class, packageCardBinder);
        packageAdapter.attachToRecyclerView(packageRecyclerView);
        packageAdapter.setOnLoadMoreListener(this);
        packageRecyclerView.setAdapter(packageAdapter);
        packageRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Switching the filter tab reruns the search with the current text under the new field.
        // Type 3 (receiver name) turns off the custom keyboard so names can be typed.
        filterView.setSelectedListener(new RuralStationSearchFilterView.OnSelectedListener() {
            @Override
            public void onSelected(int type) {
                searchType = type;
                String key = searchView.getETText();
                onSearch(key);
                keyboardEditText.setEnableCustomKeyboard(type != 3);
            }
        });

        // The multi-package and sign-scan scenes show a fixed title, the multi-package header, no
        // filter and no history. The empty hint is prepared in its widened-range form, because
        // these scenes never show the widen-search entry.
        if (isMultiPackage() || isSignScan()) {
            findViewById(R.id.top_bar_back).setOnClickListener(this::onPureBackClick);
            TextView titleTv = findViewById(R.id.top_bar_title);
            NullSafeOps.setText(titleTv, "待取包裹");
            NullSafeOps.setVisibility(filterContainer, View.GONE);
            filterView.setVisibility(View.GONE);
            NullSafeOps.setVisibility(multiPackageHeader, View.VISIBLE);
            NullSafeOps.setVisibility(findViewById(R.id.tv_waybill_keyboard), View.GONE);
            showEmptyHint(true);

            if (historyView != null) {
                NullSafeOps.setVisibility(historyView, View.GONE);
            }
            // Setting the field to null keeps every history feature off for the rest of this
            // screen, since each history path checks historyView for null.
            historyView = null;
        } else {
            NullSafeOps.setVisibility(multiPackageHeader, View.GONE);
            if (!TextUtils.isEmpty(searchKey)) {
                if (searchView != null) {
                    searchView.setETText(searchKey);
                }
                filterView.setFilterViewSelect(searchType);
            }
        }
        // A key passed in by the launcher starts a search right away.
        if (!TextUtils.isEmpty(searchKey)) {
            onSearch(searchKey);
        }

        if (searchView != null) {
            searchView.setEventTrackMap(getPageParams());
        }

        RuralBaseSettingResponse setting = RuralBaseSettingManager.getInstance().getCachedSetting();
        // In normal mode, when the cached base setting enables name search, the input switches to
        // plain text and the hint lists name as a search option.
        if (getSearchMode() == 2 &&  setting != null && setting.result != null && setting.result.showNameSearchEntrance) {
            NullSafeOps.setVisibility(findViewById(R.id.tv_name_search_tip), View.VISIBLE);
            keyboardEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            if (searchView != null) {
                searchView.setHint("取件码/运单号/手机后四位/姓名查询");
            }
        }
        // getSearchMode returns only 2 or 4, so the batch controls are set up on every launch.
        initViews(mode);
    }

    private boolean isMultiPackage() {
        return NullSafeOps.safeStringEquals("multi_package", scene);
    }

    private boolean isSignScan() {
        return NullSafeOps.safeStringEquals("signScan", scene);
    }

    /**
     * Finds the batch controls, sets their initial dimmed state, sizes them for the device and
     * screen, and binds their click handlers.
     */
    private void initViews(int mode) {
        if (mode == 4 || mode == 2) {
            batchButton = findViewById(R.id.root_batch_select_left);
            NullSafeOps.setVisibility(batchButton, View.VISIBLE);
            selectAllView = findViewById(R.id.iv_select_all);
            selectedCountView = findViewById(R.id.tv_selected_num);
            NullSafeOps.setText(selectedCountView, "0");
            batchLightTextView = findViewById(R.id.tv_batch_on);
            multiPackageContainer = findViewById(R.id.cl_multi_package_container);
            batchSignButton = findViewById(R.id.tv_batch_sign);
            moreButton = findViewById(R.id.tv_more);
            batchLightButton = findViewById(R.id.tv_batch_light);
            // When batch flash is enabled in the multi-package scene, the single batch text view
            // is replaced by a container with separate buttons, and an exposure event is tracked.
            if (isMultiPackage() && RuralBaseSettingManager.getInstance().isBatchFlashGray()) {
                batchLightTextView.setVisibility(View.GONE);
                multiPackageContainer.setVisibility(View.VISIBLE);

                HashMap<String, String> viewTrackInfoMap = new HashMap<>();
                NullSafeOps.putToHashMap(viewTrackInfoMap, "page_el_sn", "8953403");
                NullSafeOps.putToHashMap(viewTrackInfoMap, "page_scene", "mul_pack");
                EventTracker.track(null, getPageParams(), viewTrackInfoMap, false);
            } else {
                batchLightTextView.setVisibility(View.VISIBLE);
                multiPackageContainer.setVisibility(View.GONE);
            }
            if (AppInfo.isPda()) {
                // PDAs get a fixed 120 dp wide batch text view.
                ViewGroup.LayoutParams layoutParams = batchLightTextView.getLayoutParams();
                layoutParams.width = ScreenUtil.dip2px(120);
                batchLightTextView.setLayoutParams(layoutParams);
            }

            // Both buttons start at 60 percent alpha because nothing is selected yet.
            // setBatchEnabled, toggleSelectAll and onSelectChanged raise them to full alpha once
            // there is a selection.
            batchLightTextView.setAlpha(0.6f);
            batchLightButton.setAlpha(0.6f);

            batchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelectAll();
                }
            });

            // The handler gets the content root for its UI and reports its results to
            // labelListener.
            pageButtonManager.setRootView(findViewById(android.R.id.content));
            pageButtonManager.setLabelListener(labelListener);

            batchLightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the current selection to the page button handler as a "sign" action.
                    SelectedLabels selectedLabels = new SelectedLabels();
                    selectedLabels.setItems(selectedPackages);
                    pageButtonManager.handleLabelClick("sign", selectedLabels);

                    HashMap<String, String> viewTrackInfoMap = new HashMap<>();
                    NullSafeOps.putToHashMap(viewTrackInfoMap, "page_el_sn", "8174843");
                    NullSafeOps.putToHashMap(viewTrackInfoMap, "page_scene", "search");
                    EventTracker.track(null, getPageParams(), viewTrackInfoMap, true);
                }
            });

            // Clicking this view sends the selection to the handler as a sign action, through
            // onBatchSignClick.
            batchLightButton.setOnClickListener(this::onBatchSignClick);

            // Clicking this view starts a batch light-on for the selection through
            // onBatchLightClick, or shows a toast when nothing is selected.
            batchSignButton.setOnClickListener(this::onBatchLightClick);

            // On screens under 1000 pixels tall, both buttons shrink to 80 dp wide with 16 dp text
            // so the row still fits.
            if (ScreenUtil.getDisplayHeight() < 1000) {
                ViewGroup.LayoutParams layoutParams = batchSignButton.getLayoutParams();
                layoutParams.width = ScreenUtil.dip2px(80);
                batchSignButton.setLayoutParams(layoutParams);
                batchSignButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                ViewGroup.LayoutParams lp = batchLightButton.getLayoutParams();
                lp.width = ScreenUtil.dip2px(80);
                batchLightButton.setLayoutParams(lp);
                batchLightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }

            moreButton.setOnClickListener(this::showMoreMenu);

            moreButton.setVisibility(batchPrintEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the site order numbers of every non-null selected parcel: to the batch flash endpoint
     * when isLightOn is true, otherwise to the batch turn-off endpoint. historyClick, when given,
     * is merged into the body after the list, so a site_order_sn_list key inside it would replace
     * the list. A transparent mask stays up until a response arrives.
     */
    private void batchLight(final boolean isLightOn, Map<String, Object> historyClick) {
        Map<String, Object> batchLightParam = new HashMap<>();

        List<String> list = new ArrayList<>();
        Iterator<DeliveryOrder> orderIterator = NullSafeOps.safeListIterator(selectedPackages);
        while (orderIterator.hasNext()) {
            DeliveryOrder deliveryOrder = orderIterator.next();
            if (deliveryOrder == null) {
                continue;
            }
            list.add(deliveryOrder.siteOrderSn);
        }

        NullSafeOps.put(batchLightParam, "site_order_sn_list", list);
        if (historyClick != null) {
            batchLightParam.putAll(historyClick);
        }
        showMessageWithFlag("", true, ProgressStyle.TRANSPARENT.label);
        RequestUtil.postJsonMap(isLightOn ?
                        "/logistics/codelivery/light/batch_flash" :
                        "/logistics/codelivery/light/batch_turn_off",
                null,
                batchLightParam, new JsonCallback<LightTipEntity>() {

                    // Dimensions and error details for the PmmReportUtil report. The initializer
                    // fills the fixed dimensions. Each response then adds success, err_code and
                    // err_msg before reportPmm sends them.
                    private final Map<String, String> trackParams = new HashMap<>();
                    private final Map<String, String> errorParams = new HashMap<>();

                    {
                        NullSafeOps.put(trackParams, "dimension", "button");
                        NullSafeOps.put(trackParams, "type", isLightOn ? "light" : "turn_off");
                        NullSafeOps.put(trackParams, "page_name", PageStatsUtil.getCurrentPagePath());
                        NullSafeOps.put(trackParams, "scene", "to_be_picked_up");
                    }

                    private void reportPmm() {
                        PmmReportUtil.reportPmm(92285, trackParams, errorParams);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // A failure is reported with success "0" and the given code. Then the mask
                        // is removed and the message is shown as a toast.
                        NullSafeOps.put(trackParams, "success", "0");
                        NullSafeOps.put(trackParams, "err_code", code + "");
                        NullSafeOps.put(errorParams, "err_msg", msg);
                        reportPmm();
                        hideMask();
                        ToastUtil.showInActivity(RuralSearchActivity.this, msg);
                    }

                    @Override
                    public void onSuccess(int statusCode, LightTipEntity response) {
                        handleResult(statusCode, (LightTipEntity) response);
                    }

                    public void handleResult(int statusCode, LightTipEntity result) {
                        // The mask is hidden before any early return, so it never stays up. A
                        // finishing activity or a null body skips both the report and the UI.
                        hideMask();
                        if (RuralSearchActivity.this == null || RuralSearchActivity.this.isFinishing()) {
                            return;
                        }

                        if (result == null) {
                            return;
                        }
                        NullSafeOps.put(trackParams, "success", result.success ? "1" : "0");
                        NullSafeOps.put(trackParams, "err_code", result.errorCode + "");
                        NullSafeOps.put(errorParams, "err_msg", result.errorMsg);
                        reportPmm();

                        // LightFlashDialog can open only for a light-on with batchPrintEnabled and
                        // a non-null result, and only when textList has at least one entry. Every
                        // other case shows the toast.
                        if (result.result != null && batchPrintEnabled && isLightOn) {
                            if (result.result.textList == null || NullSafeOps.safeListSize(result.result.textList) <= 0) {
                                showResultToast(result);
                            } else {
                                LightFlashDialog dialog = new LightFlashDialog();
                                dialog.setItems(result.result.textList);
                                dialog.show(getSupportFragmentManager(), "LightFlashDialog");
                            }
                        } else {
                            showResultToast(result);
                        }
                    }

                    private void showResultToast(LightTipEntity result) {
                        // The toast may carry buttons. Pressing one goes to handleButtonClick with
                        // the same on/off direction.
                        RuralGlobalToastUtils.showToastCallback(result, RuralSearchActivity.this, (button -> handleButtonClick(isLightOn, button)));
                    }

                    private void handleButtonClick(boolean isLightOn, SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        // Event type 1001 resends the batch request with the button's
                        // history_click converted to a map and merged into the body. The resend
                        // uses selectedPackages as it is at that moment.
                        if (button.event_type == 1001) {
                            Map<String, Object> stringStringMap = JsonUtil.toStringObjectMap(button.history_click);
                            batchLight(isLightOn, stringStringMap);
                        }
                    }
                });
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // search_key may be absent, leaving searchKey null; later checks use
            // TextUtils.isEmpty, which treats null as empty. search_type defaults to 0, the
            // receiver mobile field.
            searchKey = intent.getStringExtra("search_key");
            searchType = intent.getIntExtra("search_type", 0);
            scene = intent.getStringExtra("scene");
            excludeSiteOrderList = intent.getStringArrayListExtra("scan_order_sn_list");
            autoShowKeyboard = intent.getBooleanExtra("auto_show_keyboard", true);

            // Multi-package launches never show the keyboard automatically, even when the intent
            // asks for it.
            if (isMultiPackage()) {
                autoShowKeyboard = false;
            }
        }
    }

    /**
     * Returns true only for a non-empty string in which Character.isDigit holds for every
     * character, checked from the last one down. null and "" give false.
     */
    private static boolean isDigitsOnly(String key) {
        if (key == null || NullSafeOps.safeStringLength(key) == 0) {
            return false;
        }
        for (int i = NullSafeOps.safeStringLength(key); --i >= 0; ) {
            if (!Character.isDigit(key.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSearch(String key) {
        doSearch(key, false);
    }

    public Context getActivityContext() {
        return this;
    }

    public int getSearchMode() {
        // Mode 2 is the normal search page; mode 4 covers both the multi-package and the sign-scan
        // scenes.
        return !isMultiPackage() && !isSignScan() ? 2 : 4;
    }

    /**
     * Stores the key, detaches the custom keyboard and loads page 1 in the default range. When
     * history is in use, the panel is hidden and the key is recorded with the current type, unless
     * the key is empty or isHistoryOnly is true. The whole list is then written back to
     * preferences. Example: searching "1234" as type 0 stores that pair.
     */
    public void doSearch(String key, boolean isHistoryOnly) {
        Logger.i(TAG, "doSearch, key:" + key);
        searchKey = key;
        if (searchView != null) {
            searchView.detachKeyboard(this);
        }
        loadPage(key, true, false);

        if (historyView != null) {
            NullSafeOps.setVisibility(historyView, View.GONE);
            if (!TextUtils.isEmpty(key) && !isHistoryOnly) {
                searchHistoryAdapter.addRecord(key, searchType);
                searchHistoryAdapter.notifyDataSetChanged();
                StationPrefs.getPrefs().putString(searchHistoryKey, JSONFormatUtils.toJson(searchHistoryAdapter.getItems()));
            }
        }
    }

    /**
     * Builds the JSON body and hands it to the presenter; the result arrives later in showResults.
     * A refresh asks for page 1 with offset 0. A load-more asks for the stored pageNo plus 1, with
     * offset equal to the loaded items minus the holder's correction. Example: after two pages, 20
     * items and a correction of 2 give page 3 with offset 18. Only JSONException is caught here.
     */
    public void loadPage(String searchKey, boolean isRefresh, boolean isQueryHistory) {
        JSONObject postData = new JSONObject();
        int pageNo;
        if (isRefresh) {
            pageNo = 1;
        } else {
            pageNo = this.pageNo + 1;
        }
        try {
            postData.put("page_no", pageNo);
            postData.put("page_size", 10);
            if (isMultiPackage()) {
                // In the multi-package scene, the request is keyed on the stored searchKey as the
                // related site order. The parameter and searchType are ignored.
                postData.put("multi_package_related_site_order_sn", this.searchKey);
            } else {
                postData.put(searchKeyFields[searchType], searchKey);
            }
            postData.put("offset", isRefresh ? 0 : NullSafeOps.safeListSize(packageList) - pageOffsetHolder.getOffset());

            if (isQueryHistory) {
                // 6 * 30 = 180 days. This wider range is used for retry, for confirming on a card,
                // and for paging after such a search.
                postData.put("more_days", 6 * 30);
            }
            if (!TextUtils.isEmpty(scene)) {
                postData.put("from_scene", scene);
            }
            if (excludeSiteOrderList != null && !excludeSiteOrderList.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                Iterator<String> siteOrderIterator = NullSafeOps.safeListIterator(excludeSiteOrderList);
                while (siteOrderIterator.hasNext()) {
                    jsonArray.put(siteOrderIterator.next());
                }
                postData.put("exclude_site_order_list", jsonArray);
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        searchLoader.search(isRefresh, postData, pageNo, pageOffsetHolder, isQueryHistory);
        // Set after the request is issued, so the next onLoadMore pages through the same range.
        hasMoreDays = isQueryHistory;
    }

    /**
     * For each new package, removes at most one existing entry with the same tracking number from
     * the old list. The new copy is appended afterwards, so it takes the old entry's place at the
     * end. Returns how many were removed. Example: old A, B, C and new C, D removes the old C and
     * returns 1. Null new entries never match.
     */
    public int removeDuplicatePackages(List<DeliveryOrder> packageList, List<DeliveryOrder> newPackageList) {
        int removeNum = 0;
        Iterator<DeliveryOrder> newIterator = NullSafeOps.safeListIterator(newPackageList);
        while (newIterator.hasNext()) {
            DeliveryOrder newPackage = newIterator.next();
            for (Iterator<DeliveryOrder> iterator = NullSafeOps.safeListIterator(packageList); iterator.hasNext(); ) {
                DeliveryOrder existPackage = iterator.next();
                if (newPackage != null && TextUtils.equals(newPackage.trackingNumber, existPackage.trackingNumber)) {
                    PLog.i(TAG, "remove Duplicate, packageId = " + newPackage.trackingNumber);
                    iterator.remove();
                    removeNum++;
                    break;
                }
            }
        }
        return removeNum;
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public void showResults(List<DeliveryOrder> newPackageList, boolean isFirstPage, int pageNo, boolean isQueryHistory) {
        // pageNo follows what the presenter delivered, not what loadPage asked for.
        this.pageNo = pageNo;
        if (isFirstPage) {
            packageList.clear();
        }

        // Duplicates are dropped before appending. The paging correction shrinks by the same count
        // but never below 0.
        int removeNum = removeDuplicatePackages(packageList, newPackageList);
        pageOffsetHolder.setOffset(Math.max(0, pageOffsetHolder.getOffset() - removeNum));
        PLog.i(TAG, "removeNum = " + removeNum + ", offsetSub = " + pageOffsetHolder.getOffset());
        packageList.addAll(newPackageList);

        // Flags a normal-mode search on receiver mobile with exactly four digits, such as "0912";
        // each new card is then marked as loading. Every new card also records the field type it
        // came from in position.
        boolean searchGuanma = getSearchMode() == 2
                && searchType == 0
                && searchKey != null
                && NullSafeOps.safeStringLength(searchKey) == 4
                && isDigitsOnly(searchKey);
        Iterator<DeliveryOrder> pkgIterator = NullSafeOps.safeListIterator(newPackageList);
        while (pkgIterator.hasNext()) {
            DeliveryOrder pkg = pkgIterator.next();
            if (pkg != null) {
                pkg.position = searchType;
                if (searchGuanma) {
                    pkg.loading = true;
                }
            }
        }

        // selectedCountView exists only after initViews(mode) has run. A first page clears all
        // selection. On a later page with select-all on, new signable cards are ticked until the
        // cap is reached.
        if (selectedCountView != null) {
            if (isFirstPage) {
                setBatchEnabled(false);
            } else {
                Iterator<DeliveryOrder> orderIterator = NullSafeOps.safeListIterator(newPackageList);
                while (orderIterator.hasNext()) {
                    DeliveryOrder order = orderIterator.next();
                    if (order != null) {
                        if (!selectAllView.isSelected() || !order.canSign || NullSafeOps.safeListSize(selectedPackages) >= PackageDetailCardHolder.maxSelectCount) {
                            order.setSelected(false);
                        } else {
                            order.setSelected(true);
                        }
                    }
                }
                // The selection is rebuilt from the top of the whole list. Example with a cap of
                // 3: four signable cards are listed and two are selected. The rebuild adds indexes
                // 0, 1 and 2, stops at index 2 with a toast, and unticks index 3 onward.
                if (selectAllView.isSelected() && NullSafeOps.safeListSize(selectedPackages) < PackageDetailCardHolder.maxSelectCount) {
                    selectedPackages.clear();
                    int i = 0;
                    for (; i < NullSafeOps.safeListSize(packageList); i++) {
                        DeliveryOrder order = NullSafeOps.safeListGet(packageList, i);
                        if (order != null && order.canSign) {
                            selectedPackages.add(NullSafeOps.safeListGet(packageList, i));
                        }
                        if (NullSafeOps.safeListSize(selectedPackages) >= PackageDetailCardHolder.maxSelectCount) {
                            ToastUtil.showTextCentered("单次最多选中" + PackageDetailCardHolder.maxSelectCount + "个包裹");
                            break;
                        }
                    }
                    for (int j = i + 1; j < NullSafeOps.safeListSize(packageList); j++) {
                        DeliveryOrder order = NullSafeOps.safeListGet(packageList, j);
                        if (order != null) {
                            order.setSelected(false);
                        }
                    }
                }
            }
            NullSafeOps.setText(selectedCountView, NullSafeOps.safeListSize(selectedPackages) + "");
            // Card holders read this static count, so it must follow every change to
            // selectedPackages.
            PackageDetailCardHolder.selectedCount = NullSafeOps.safeListSize(selectedPackages);
        }

        // A full page of 10 means another page may exist; a shorter page ends paging. When paging
        // ends with something listed, a blank DeliveryOrder is appended as a footer. It is marked
        // checked so toggleSelectAll skips it, and visible records whether the wider range was
        // used.
        boolean hasMorePage = NullSafeOps.safeListSize(newPackageList) == 10;
        // 没有更多数据时在列表末尾追加一个底部条目
        if (!hasMorePage && NullSafeOps.safeListSize(packageList) != 0) {
            DeliveryOrder dummyItem = new DeliveryOrder();
            dummyItem.setChecked(true);
            dummyItem.visible = isQueryHistory;
            packageList.add(dummyItem);
        }
        if (packageAdapter != null) {
            packageAdapter.setData(packageList);
            packageAdapter.setDataLoaded(true);
            packageAdapter.setLoadMoreEnabled(hasMorePage);
            packageAdapter.notifyDataChanged();
        }

        // With nothing listed, the empty view appears. Only normal mode picks the hint by range
        // here, because the other scenes set theirs in beforeContentLoad.
        if (NullSafeOps.safeListSize(packageList) == 0) {
            if (emptyResultView != null) {
                NullSafeOps.setVisibility(emptyResultView, View.VISIBLE);
                if (!isMultiPackage() && !isSignScan()) {
                    showEmptyHint(isQueryHistory);
                }
            }
            setBatchEnabled(false);
            packageRecyclerView.setVisibility(View.GONE);
        } else {
            if (emptyResultView != null) {
                NullSafeOps.setVisibility(emptyResultView, View.GONE);
            }
            setBatchEnabled(true);
            packageRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyHint(boolean isQueryHistory) {
        View wayV2Hint = findViewById(R.id.wayV2Hint);
        TextView hintOr = findViewById(R.id.tv_hint_or);
        TextView hintText = findViewById(R.id.hint_content);
        if (!isQueryHistory) {
            // 默认范围内无结果，显示扩大搜索范围的入口
            NullSafeOps.setVisibility(wayV2Hint, View.VISIBLE);
            NullSafeOps.setText(hintOr, "或");
            NullSafeOps.setText(hintText, "暂未找到近30天内符合条件的运单");
        } else {
            // 已扩大范围仍无结果，只提示结果为空
            NullSafeOps.setVisibility(wayV2Hint, View.GONE);
            NullSafeOps.setText(hintOr, "继续搜索");
            NullSafeOps.setText(hintText, "暂未找到符合条件的运单");
        }
    }

    /**
     * Disabling drops the selection, turns select-all off and sets both the shown and the static
     * count to zero. Enabling only restores the controls and leaves the selection empty. Nothing
     * happens when the batch controls were never set up.
     */
    private void setBatchEnabled(boolean enabled) {
        if (batchButton == null) {
            return;
        }
        if (!enabled) {
            batchButton.setEnabled(false);
            selectedPackages.clear();
            if (batchLightTextView != null) {
                batchLightTextView.setAlpha(0.6f);
            }
            if (batchLightButton != null) {
                batchLightButton.setAlpha(0.6f);
            }
            selectAllView.setSelected(false);
            if (selectedCountView != null) {
                NullSafeOps.setText(selectedCountView, "0");
            }
            PackageDetailCardHolder.selectedCount = 0;
        } else {
            batchButton.setEnabled(true);
            if (batchLightTextView != null) {
                batchLightTextView.setAlpha(1f);
            }
            if (batchLightButton != null) {
                batchLightButton.setAlpha(1f);
            }
        }
    }

    /**
     * Turning select-all on ticks signable, unchecked cards from the top, stopping with a toast at
     * the cap. Turning it off unticks those cards and empties the selection. Afterwards the count
     * text, button alpha, static count and adapter are all refreshed.
     */
    private void toggleSelectAll() {
        selectedPackages.clear();
        boolean selectAll = !selectAllView.isSelected();
        if (selectAll) {
            int i = 0;
            for (; i < NullSafeOps.safeListSize(packageList); i++) {
                DeliveryOrder order = NullSafeOps.safeListGet(packageList, i);
                if (order != null && order.canSign && !order.isChecked()) {
                    if (NullSafeOps.safeListSize(selectedPackages) >= PackageDetailCardHolder.maxSelectCount) {
                        ToastUtil.showTextCentered("单次最多选中" + PackageDetailCardHolder.maxSelectCount + "个包裹");
                        break;
                    }
                    order.setSelected(true);
                    selectedPackages.add(order);
                }
            }
            // Continues from the index where the cap stopped the first loop. If the cap was never
            // hit, i already equals the size and this loop does nothing.
            for (; i < NullSafeOps.safeListSize(packageList); i++) {
                DeliveryOrder order = NullSafeOps.safeListGet(packageList, i);
                order.setSelected(false);
                selectedPackages.remove(order);
            }
        } else {
            Iterator<DeliveryOrder> orderIterator = NullSafeOps.safeListIterator(packageList);
            while (orderIterator.hasNext()) {
                DeliveryOrder order = orderIterator.next();
                if (order != null && order.canSign && !order.isChecked()) {
                    order.setSelected(false);
                }
            }
            selectedPackages.clear();
        }
        int count = NullSafeOps.safeListSize(selectedPackages);
        if (selectedCountView != null) {
            NullSafeOps.setText(selectedCountView, "" + count);
        }
        if (batchLightTextView != null) {
            batchLightTextView.setAlpha(count == 0 ? 0.6f : 1f);
        }
        if (batchLightButton != null) {
            batchLightButton.setAlpha(count == 0 ? 0.6f : 1f);
        }
        selectAllView.setSelected(selectAll);

        if (count >= PackageDetailCardHolder.maxSelectCount) {
            selectAllView.setSelected(true);
        }

        PackageDetailCardHolder.selectedCount = count;

        if (packageAdapter != null) {
            packageAdapter.notifyDataChanged();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_activity_search;
    }

    /**
     * Used when the presenter returns receiver candidates instead of parcels. The list is hidden
     * but keeps its space, and the selection and empty view are cleared. A drop-down under the
     * search view lets the user pick a candidate, which reruns doSearch; history is recorded
     * unless the callback says to skip it.
     */
    @Override
    public void showFloatLayer(List<ReceiverInfo> data) {
        packageRecyclerView.setVisibility(View.INVISIBLE);

        if (batchLightTextView != null) {
            setBatchEnabled(false);
        }
        if (emptyResultView != null) {
            NullSafeOps.setVisibility(emptyResultView, View.GONE);
        }

        if (searchView != null) {
            new SearchDropDownMenu(true).showPacketMenu(searchView, data, new StateCallback() {
                @Override
                public void onStateChanged(String keyword, boolean shouldSkipHistory) {
                    doSearch(keyword, shouldSkipHistory);
                }
            });
        }
    }

    @Override
    public void onSearchStart() {
        // The presenter brackets each request with onSearchStart and onSearchEnd. hideMask also
        // removes the transparent mask that batchLight shows.
        showMessageWithFlag("加载中", true, ProgressStyle.MESSAGE.label);
    }

    @Override
    public void onSearchEnd() {
        hideMask();
    }

    @Override
    public int getResultCount() {
        return NullSafeOps.safeListSize(packageList);
    }

    @Override
    public void getResult(ScanResult2 result) {
        String waybillCode = SafeValue.of(result)
                .map(r -> r.ocrResult)
                .map(ocr -> ocr.waybillCode)
                .orElse("");
        runOnUiThread(() -> {
            setSearchText(waybillCode);
        });
    }

    /**
     * A scanned code is treated as a waybill, so the filter is forced to type 2 (tracking number)
     * before searching.
     */
    private void setSearchText(String text) {
        if (searchView != null) {
            searchView.setETText(text);
        }
        searchType = 2;
        filterView.setFilterViewSelect(searchType);
        onSearch(text);
    }

    @Override
    public boolean isHistoryShown() {
        return historyView != null && historyView.getVisibility() == View.VISIBLE;
    }

    @Override
    public int getHistoryCount() {
        return NullSafeOps.safeListSize(searchHistoryAdapter.getItems());
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 200 with data re-queries the single site order returned by the detail page.
        // Request 1300 with RESULT_OK reruns the whole search.
        if (resultCode == 200 && data != null && packageAdapter != null) {
            String siteOrderSn = data.getStringExtra("package_detail_package_id");
            pageOffsetHolder.querySiteOrders(siteOrderSn, RuralSearchActivity.this, null, "");
        } else if (requestCode == 1300 && resultCode == Activity.RESULT_OK) {
            onSearch(searchKey);
        }

        // Separately, result 1111 takes a new key and type and selects the matching tab, without
        // starting a search here.
        if (resultCode == 1111 && data != null) {
            searchKey = data.getStringExtra("search_key");
            searchType = data.getIntExtra("search_type", 0);
            filterView.setFilterViewSelect(searchType);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The keyboard is attached at most once per activity, when the window first attaches and
        // the launcher has not turned the feature off.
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
    public void onLoadMore() {
        // Loads the next page with the current key, in the same range as the previous request.
        loadPage(searchKey, false, hasMoreDays);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrinterSelected(PrinterDevice device) {
        // Prints the list last stored by onLabelsChanged, on the printer chosen in the dialog.
        doPrint(printSiteList, device.getPrinterName());
    }

    @Override
    public void onReceive(JsonMessage jsonMessage) {
        super.onReceive(jsonMessage);
        // MESSAGE_LIST_REFRESH reruns the current search from page 1.
        if (NullSafeOps.safeStringEquals(jsonMessage.name, "MESSAGE_LIST_REFRESH")) {
            onSearch(searchKey);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending package id from onLabelClick takes priority and is used up. Otherwise
        // needRefresh decides whether to run a full search again.
        if (!TextUtils.isEmpty(pendingPackageId)) {
            pageOffsetHolder.querySiteOrders(pendingPackageId, RuralSearchActivity.this, null, "");
            pendingPackageId = "";
        } else if (needRefresh) {
            onSearch(searchKey);
        }
    }

    @Override
    public void onPackageCard(DeliveryOrder packageInfo) {
        // Replaces the entry with the same tracking number at the same index and refreshes only
        // that row. Nothing changes if no entry matches.
        for (int i = 0; i < NullSafeOps.safeListSize(packageList); i++) {
            DeliveryOrder info = NullSafeOps.safeListGet(packageList, i);
            if (TextUtils.equals(packageInfo.trackingNumber, info.trackingNumber)) {
                packageList.remove(i);
                NullSafeOps.safeListAdd(packageList, i, packageInfo);
                if (packageAdapter != null) {
                    packageAdapter.setData(packageList);
                    packageAdapter.notifyItemUpdated(i);
                }
                return;
            }
        }
    }

    @Override
    public void onSelectChanged(DeliveryOrder package1) {
        // Adds or removes the package so selectedPackages follows the card's own flag. Any single
        // change turns the select-all indicator off.
        boolean shouldRemove = selectedPackages.contains(package1);
        boolean isSelected = package1.isSelected();
        if (shouldRemove && !isSelected) {
            selectedPackages.remove(package1);
        }
        if (!shouldRemove && isSelected) {
            selectedPackages.add(package1);
        }
        int count = NullSafeOps.safeListSize(selectedPackages);

        if (selectedCountView != null) {
            NullSafeOps.setText(selectedCountView, "" + count);
        }
        if (batchLightTextView != null) {
            batchLightTextView.setAlpha(count == 0 ? 0.6f : 1f);
        }
        if (batchLightButton != null) {
            batchLightButton.setAlpha(count == 0 ? 0.6f : 1f);
        }
        selectAllView.setSelected(false);

        PackageDetailCardHolder.selectedCount = count;
    }

    @Override
    public void onCardClick(DeliveryOrder order) {
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", order.siteOrderSn);
        // Opens the detail page with request code 1; its result comes back through
        // onActivityResult.
        Router.build("rural_packet_detail").with(bundle).requestCode(1).go(this);
    }

    @Override
    public void onLabelClick(String packageId, int type, String trackingNumber) {
        // Type 1 waits until onResume to re-query. Every other type re-queries the site order
        // right away.
        if (type == 1) {
            this.pendingPackageId = packageId;
        } else {
            pageOffsetHolder.querySiteOrders(packageId, RuralSearchActivity.this, null, "");
        }
    }

    private com.valdanor.station.rural.foundation.label.ResultCallback labelListener = new com.valdanor.station.rural.foundation.label.ResultCallback() {
        @Override
        public void onResult(int code, String... content) {
            // Any result code other than 1 reruns the current search, so the list shows the effect
            // of the label action.
            if (code != 1) {
                onSearch(searchKey);
            }
        }

        @Override
        public void onSelected(List<String> packageList) {

        }
    };

    /**
     * Copy of the site order numbers from the last onLabelsChanged. It is kept for
     * onPrinterSelected after the printer dialog closes.
     */
    private List<String> printSiteList = new ArrayList<>();
    @Override
    public void onLabelsChanged(List<String> siteOrderSnList) {
        printSiteList.clear();
        printSiteList.addAll(siteOrderSnList);
        // If the socket is connected and the Bluetooth device is known, printing starts at once on
        // that device. Otherwise the printer list dialog is shown, created once and reused, and
        // the choice comes back through onPrinterSelected.
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i(TAG, "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
            if (bluetoothDevice != null) {
                Logger.i(TAG, "bluetoothDevice != null");
                doPrint(siteOrderSnList, bluetoothDevice.getName());
                return;
            }
        }

        Logger.i(TAG, "show print dialog");
        if (printerDialog == null) {
            printerDialog = new PrinterListDialog();
            printerDialog.setPrinterSelectedListener(this);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            printerDialog.show(fragmentManager, null);
        }
    }

    private void doPrint(List<String> siteOrderSnList, String printerName) {
        Logger.i(TAG, "start print");
        // An empty or null list sends nothing to the printer.
        if (siteOrderSnList != null && NullSafeOps.safeListSize(siteOrderSnList) != 0) {
            RuralBaseUtils.printPackageCodes(siteOrderSnList, printerName, null);
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onPureBackClick(View view) {
        finish();
    }

    private void onBatchSignClick(View view) {
        SelectedLabels selectedLabels = new SelectedLabels();
        selectedLabels.setItems(selectedPackages);
        pageButtonManager.handleLabelClick("sign", selectedLabels);
        HashMap<String, String> viewTrackInfoMap = new HashMap<>();
        NullSafeOps.putToHashMap(viewTrackInfoMap, "page_el_sn", "8174843");
        NullSafeOps.putToHashMap(viewTrackInfoMap, "page_scene", "mul_pack");
        EventTracker.track(null, getPageParams(), viewTrackInfoMap, true);
    }

    private void onBatchLightClick(View view) {
        // At least one parcel must be selected before a light-on request is sent. The click is
        // tracked either way.
        if (NullSafeOps.safeListSize(selectedPackages) > 0) {
            batchLight(true, null);
        } else {
            ToastUtil.showInActivity(this, "至少选择一个包裹");
        }
        HashMap<String, String> viewTrackInfoMap = new HashMap<>();
        NullSafeOps.putToHashMap(viewTrackInfoMap, "page_el_sn", "8953403");
        NullSafeOps.putToHashMap(viewTrackInfoMap, "page_scene", "mul_pack");
        EventTracker.track(null, getPageParams(), viewTrackInfoMap, true);
    }

    private void showMoreMenu(View view) {
        // A popup anchored to the more button, with a single 64 dp batch turn-off row added at
        // runtime to the inflated container.
        AdaptivePopupWindow popupWindow = new AdaptivePopupWindow(moreButton, R.layout.station_more_window_layout) {
            @Override
            protected void onViewReady(View containerView) {
                LayoutInflater inflater = LayoutInflater.from(containerView.getContext());
                ViewGroup layout = (ViewGroup) containerView;

                TextView batchTurnOff = (TextView) inflater.inflate(R.layout.station_more_btn_textview, layout, false);
                batchTurnOff.setText(R.string.batch_un_light);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(64f));
                batchTurnOff.setPadding(ScreenUtil.dip2px(24f), 0, ScreenUtil.dip2px(24f), 0);
                batchTurnOff.setLayoutParams(layoutParams);
                batchTurnOff.setOnClickListener(this::onTurnOffClick);
                layout.addView(batchTurnOff);
            }

            private void onTurnOffClick(View view) {
                // Turn-off needs at least one selected parcel. The popup closes in both cases.
                if (NullSafeOps.safeListSize(selectedPackages) > 0) {
                    batchLight(false, null);
                } else {
                    ToastUtil.showResForActivity(RuralSearchActivity.this, R.string.select_package);
                }
                dismissWindow();
            }
        };

        popupWindow.setFillColor(Color.WHITE)
                .setShadowColor(SafeCalls.parseColorSafely("#1F000000"))
                .setCornerRadius(12)
                .setShadowRadius(10)
                .setAlignment(Gravity.BOTTOM)
                .setOffsetX(-46)
                .setOffsetY(-10)
                .setNeedUpdateWindow(false)
                .setDismissable(true)
                .show();
    }

}
