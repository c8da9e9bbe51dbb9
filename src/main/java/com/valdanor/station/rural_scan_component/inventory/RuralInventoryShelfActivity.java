/*
 * Runs the shelf-scan step of a rural inventory check. It searches shelf layers for a typed,
 * scanned or OCR-read pick code, lists them page by page, and lets the user confirm an order or
 * return a chosen shelf to the caller. beforeContentLoad reads search_key and site_order_sn from
 * the intent and wires the search view, and initViews builds the LoadMoreAdapter and requests the
 * first page. Each search path (keyboard, OCR in getResult, the scan page result) ends in
 * onSearch, which restarts paging with queryShelfList(true, key), while scrolling loads further
 * pages with queryShelfList(false, null). Sliding the seek bar to its end posts the finish
 * request, opens the details page and closes this one.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.search.RuralStationSearchView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.rural_scan_component.inventory.entity.InvDetailsResponse;
import com.valdanor.station.rural_scan_component.inventory.entity.InvShelfSearchResponse;
import com.valdanor.station.rural_scan_component.inventory.entity.SmsSendResponse;
import com.valdanor.station.rural_scan_component.utils.ShelfCodeUtil;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.search.SearchItemDecoration;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 农村扫描-库存盘点【扫架位】页
 */
public class RuralInventoryShelfActivity extends BaseStationActivity implements OcrListener,
        RuralStationSearchView.OnSearchListener, LoadMoreAdapter.OnLoadMoreListener {

    protected RuralStationSearchView searchView;
    protected StationKeyboardEditText stationKeyboardEditText;
    private LoadMoreAdapter adapter;
    private RuralSeekBar seekBar;
    private RecyclerView recyclerView;
    /**
     * Accumulated rows from every loaded page; cleared only when a first-page response succeeds.
     */
    private List<InvShelfSearchResponse.ShelfLayerItem> shelfLayers;
    /**
     * Current search text; confirmCorrect reuses it to reload the first page after a correction.
     */
    private String searchKey = "";
    /**
     * Inventory order number from the intent; it is sent when finishing and used as the fallback
     * for the details page.
     */
    private String siteOrderSn;
    private View emptyView;
    private View hintView;
    /**
     * Next page to request. It advances only after a successful response, so a failed page is
     * requested again on the next load-more.
     */
    private int pageNo = 1;

    public RuralInventoryShelfActivity() {
        shelfLayers = new ArrayList<>();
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void getResult(ScanResult2 scanResult2) {
        // OCR results with no result object or an empty waybill code are dropped. A valid code is
        // applied on the UI thread because it updates the search view and starts a request.
        if (scanResult2 == null || scanResult2.ocrResult == null) {
            return;
        }

        final String barcode = scanResult2.ocrResult.waybillCode;
        if (TextUtils.isEmpty(barcode)) {
            Logger.e("Station.RuralInventoryShelfActivity", "pda 扫码结果为空.");
            return;
        }
        runOnUiThread(() -> applyScannedCode(barcode));
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public void initViews() {
        searchView = findViewById(R.id.search_view);
        stationKeyboardEditText = findViewById(R.id.ocr_edit);
        recyclerView = findViewById(R.id.recycler_view);
        hintView = findViewById(R.id.hint_view);

        // The back button and system back both return RESULT_OK with an empty intent, so the
        // caller gets no jump_shelf_code in those cases.
        findViewById(R.id.back_btn).setOnClickListener(this::closeWithResult);

        //空页面 -> 有数据不显示 无数据显示
        emptyView = findViewById(R.id.empty);
        NullSafeOps.safeSetVisibility(emptyView, View.GONE);

        adapter = new LoadMoreAdapter();
        adapter.setOnLoadMoreListener(this);
        //注册 holder
        adapter.registerItemType(InvShelfSearchResponse.ShelfLayerItem.class, new ShelfSearchAdapter(new ShelfSearchAdapter.ShelfActionListener() {
            @Override
            public void onOrderClicked(String pickCode, String orderSn) {
                // Confirming an order sends the layer's pick code and the order number to the
                // correction request.
                confirmCorrect(pickCode, orderSn);
            }

            @Override
            public void onShelfClicked(ShelfCodeEntity shelfCodeEntity) {
                // Choosing a shelf hands the entity back to the caller as jump_shelf_code and
                // closes this page.
                Intent intent = new Intent();
                intent.putExtra("jump_shelf_code", shelfCodeEntity);
                setResult(RESULT_OK, intent);
                finish();
            }
        }));

        adapter.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SearchItemDecoration());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.VERTICAL, false));

        seekBar = findViewById(R.id.seek_bar);
        seekBar.setText("右滑结束盘点");
        seekBar.setSeekBarListener(new RuralSeekBar.ProgressEndListener() {
            @Override
            public void onProgressEnd() {
                // Reaching the end of the slider is the user's way to end the check; the toast
                // button with event type 1001 also calls this method.
                finishInventory();
            }
        });

        // The first load sends page_no 1 with no pick-code filter, even when search_key came in
        // with the intent. isFirstPage is false here, but the list is still empty, so nothing is
        // kept from before.
        queryShelfList(false, null);
    }

    /**
     * 结束盘点
     */
    private void finishInventory() {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "site_invck_order_sn", siteOrderSn);
        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/finish", null, params, new JsonCallback<SmsSendResponse>() {
            @Override
            public void onSuccess(int errorCode, SmsSendResponse body) {
                super.onSuccess(errorCode, body);
                hideMask();
                if (body == null) {
                    PLog.e("Station.RuralInventoryShelfActivity", "prePush body null. waybill code: " + errorCode);
                    return;
                }
                // The toast is shown before the success check, so a failed finish still shows the
                // server message and its buttons. Button event type 1 opens the button's schema,
                // 1001 sends the finish request again, and other types do nothing.
                RuralGlobalToastUtils.showGlobalToast(body, RuralInventoryShelfActivity.this, null, new RuralGlobalToastUtils.ToastCallback() {
                    @Override
                    public void accept(Object button) {
                        onButtonClicked((SuccessToast.Button) button);
                    }

                    public void onButtonClicked(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        switch (button.event_type) {
                            case 1: //跳转
                                RouteNavigator.getInstance().navigateByUrl(RuralInventoryShelfActivity.this, button.schema);
                                break;
                            case 1001:
                                finishInventory(); //结束盘点
                                break;
                        }
                    }
                });
                // Only a successful finish continues. It opens details for the order number the
                // server returns, falling back to siteOrderSn when that is empty, then follows
                // jumpUrl if present and closes this page.
                if (!body.success) {
                    return;
                }
                ToastUtil.showInActivity(RuralInventoryShelfActivity.this, "当前盘点已完成");
                if (body.result != null && !android.text.TextUtils.isEmpty(body.result.invckOrderSn)) {
                    openDetails(body.result.invckOrderSn);
                } else {
                    openDetails(siteOrderSn);
                }

                if (body.result != null && !android.text.TextUtils.isEmpty(body.result.jumpUrl)) {
                    RouteNavigator.getInstance().navigateByUrl(RuralInventoryShelfActivity.this.getActivityContext(), body.result.jumpUrl);
                }
                finish();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }
        });
    }

    /**
     * Opens the details route with check_mode 10, the bottom bar shown and the given order number.
     */
    private void openDetails(String invckSn) {
        Bundle bundle = new Bundle();
        bundle.putInt("check_mode", 10);
        bundle.putBoolean("show_bottom", true);
        bundle.putString("invck_order_sn", invckSn);
        Router.build("rural_inventory_details")
                .with(bundle).go(getActivityContext());
    }

    /**
     * 查询库存架位列表
     *
     * @param isFirstPage 是否查询第一页
     * @param curKey      入参 为搜索时的pickCode 为翻页时入参为null
     */
    private void queryShelfList(final boolean isFirstPage, final String curKey) {
        final HashMap<String, Object> params = new HashMap<>();
        // ShelfCodeUtil splits a search key into shelf number and level number, sent in that order
        // as pick_code_part_list. Load-more calls pass null, so later pages carry no such filter.
        if (!TextUtils.isEmpty(curKey)) {
            ShelfCodeEntity shelfCodeEntity = ShelfCodeUtil.parseShelfCode(curKey);
            List<String> shelfCodeList = new ArrayList<>();
            shelfCodeList.add(shelfCodeEntity.shelfNum);
            shelfCodeList.add(shelfCodeEntity.levelNum);

            NullSafeOps.safeMapPut(params, "pick_code_part_list", shelfCodeList);
        }
        // A first-page request resets pageNo to 1. pageNo then increments after the response.
        if (isFirstPage) {
            pageNo = 1;
        }
        NullSafeOps.safeMapPut(params, "page_no", pageNo);
        // Each page holds up to 100 rows.
        NullSafeOps.safeMapPut(params, "page_size", 100);

        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/search", null, params, new JsonCallback<InvShelfSearchResponse>() {
            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                // Responses that arrive after the page has started finishing are dropped, so no
                // views of a closing activity are touched.
                if (isFinishing()) {
                    return;
                }
                Logger.e("Station.RuralInventoryShelfActivity", "queryShelfList, failed.");
                ToastUtil.showForActivity(RuralInventoryShelfActivity.this, msg);
                adapter.finishLoading(false);
            }

            @Override
            public void onSuccess(int code, InvShelfSearchResponse body) {
                if (isFinishing()) {
                    return;
                }
                super.onSuccess(code, body);
                if (body == null) {
                    Logger.e("Station.RuralInventoryShelfActivity", "queryInventoryShelfList response null.");
                    return;
                }
                RuralGlobalToastUtils.showToast(body, RuralInventoryShelfActivity.this);
                if (!body.success || body.result == null) {
                    Logger.e("Station.RuralInventoryShelfActivity", "queryInventoryShelfList unSuc, errCode:" + body.errorCode + ", errMsg:" + body.errorMsg);
                    return;
                }
                // Here success is true and result is non-null. A first-page response replaces the
                // whole list; a load-more response is appended to it.
                pageNo++;
                // With pageNo advanced (1 becomes 2 after the first page), the next onLoadMore
                // asks for page 2 and its rows are appended below the current ones.
                List<InvShelfSearchResponse.ShelfLayerItem> moreShelfLayers = body.result.shelfLayerList;
                if (isFirstPage) {
                    shelfLayers.clear();
                }
                if (moreShelfLayers != null) {
                    shelfLayers.addAll(moreShelfLayers);
                }
                adapter.setItems(shelfLayers);
                // The empty view appears only when no rows are loaded at all, counting every page
                // so far.
                if (NullSafeOps.safeListSize(shelfLayers) > 0) {
                    NullSafeOps.safeSetVisibility(emptyView, View.GONE);
                } else {
                    NullSafeOps.safeSetVisibility(emptyView, View.VISIBLE);
                }
                // hasMore decides whether reaching the end of the list calls onLoadMore again.
                adapter.setLoadMoreEnabled(body.result.hasMore);
                // finishLoading(true) ends the load and lets the next scroll load more; only a failure
                // passes false, which shows the load-failed footer.
                adapter.finishLoading(true);
                adapter.notifyDataSetChanged();
                Logger.i("Station.RuralInventoryShelfActivity", "queryInventoryShelfList suc, size:" + NullSafeOps.safeListSize(shelfLayers));

                // Load-more responses always pass a null key, so they show the hint again even
                // while a search is active.
                if (!TextUtils.isEmpty(curKey)) {//查询中时，内容提示隐藏
                    NullSafeOps.safeSetVisibility(hintView, View.GONE);
                } else {
                    NullSafeOps.safeSetVisibility(hintView, View.VISIBLE);
                }
            }
        });
    }

    private void confirmCorrect(String shelfCode, String orderSn) {
        final HashMap<String, Object> params = new HashMap<>();
        // Corrections are sent with invck_type 20. pick_code_part_list is added only when a shelf
        // code is present, and it pairs that code with the order number.
        NullSafeOps.safeMapPut(params, "invck_type", 20);

        if (!TextUtils.isEmpty(shelfCode)) {
            List<String> pickCodeParts = new ArrayList<>();
            pickCodeParts.add(shelfCode);
            pickCodeParts.add(orderSn);
            NullSafeOps.safeMapPut(params, "pick_code_part_list", pickCodeParts);
        }

        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/confirm/correct", null, params, new JsonCallback<InvDetailsResponse>() {
            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showShort(msg);
                Logger.e("Station.RuralInventoryShelfActivity", "search failed." + msg);
            }

            @Override
            public void onSuccess(int code, InvDetailsResponse body) {
                super.onSuccess(code, body);
                if (body == null) {
                    return;
                }
                // The success flag is read through the Optional chain and unboxed with UnboxGuard;
                // the server toast is shown whatever the result.
                boolean suc = UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(body)
                        .map(invDetailsResponse -> invDetailsResponse.success)
                        .map(Boolean::valueOf)
                        .get());
                RuralGlobalToastUtils.showToast(body,RuralInventoryShelfActivity.this);
                if (!suc) {
                    Logger.e("Station.RuralInventoryShelfActivity", "search unSuc, errCode:" + body.errorCode + ", errMsg:" + body.errorMsg);
                    return;
                }
                // After a successful correction, the first page is reloaded with the current
                // search key, replacing the whole list.
                queryShelfList(true, searchKey);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_inventory_shelf;
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    public Context getActivityContext() {
        return this;
    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();
        // searchView is assigned in initViews, so this method needs initViews to have run first.
        // The intent's search_key is only put in the search box here; the first query does not
        // send it.
        readIntentExtras();
        searchView.setSearchListener(this);
        if (!TextUtils.isEmpty(searchKey)) {
            searchView.setETText(searchKey);
        }
        searchView.setEventTrackMap(getPageParams());
        searchView.setScanJumpListener(this::openScanPage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan page is opened with request code 1111, but this check is on the result code
        // being 1111. Its search_key then replaces the current key, is written into the search box
        // on the UI thread, and is searched.
        if (resultCode == 1111 && data != null) {
            searchKey = data.getStringExtra("search_key");
            ConsumerUtil.acceptOnUiThread(searchView, this::restoreSearchText);
            onSearch(searchKey);
        }
    }

    @Override
    public void onSearch(String searchKey) {
        Logger.i("Station.RuralInventoryShelfActivity", "doSearch, key:" + searchKey);
        this.searchKey = searchKey;
        // The keyboard is detached before the first-page request for the new key is sent.
        searchView.detachKeyboard(this);
        queryShelfList(true, this.searchKey);
    }

    @Override
    public void onLoadMore() {
        // Further pages use the stored pageNo and send no search key.
        queryShelfList(false, null);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // getStringExtra gives null for a missing extra; the TextUtils.isEmpty checks on searchKey
        // treat that as no key.
        searchKey = intent.getStringExtra("search_key");
        siteOrderSn = intent.getStringExtra("site_order_sn");
    }

    private void applyScannedCode(String barcode) {
        searchView.setETText(barcode);
        onSearch(barcode);
    }

    private void restoreSearchText(RuralStationSearchView searchView) {
        searchView.setETText(searchKey);
    }

    private void openScanPage(View view) {
        Bundle bundle = new Bundle();
        Router.build("rural_inv_scan_page")
                .with(bundle)
                .requestCode(1111).go(this);
    }

    private void closeWithResult(View view) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }
}
