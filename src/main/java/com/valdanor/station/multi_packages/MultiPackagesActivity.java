/*
 * Shows a searchable list of users with several packages and handles each row's contact,
 * light-flash and open actions. beforeContentLoad wires a MultiTypeAdapter: String entries become
 * a search bar and MultiPackagesItem entries become package rows, whose adapter calls back through
 * PackageActions. onStart and onSearch go through loadPackages, which rebuilds the list with the
 * search bar first. Most actions branch on the session's bizType: 2 selects siteOrderSn, the
 * codelivery endpoints and the rural routes, while other values select id and the orion endpoints.
 * flashHelper is shared state keyed by that same order key, so handleAction, turnOffFlash and
 * bindActionView must all derive the key the same way.
 */
package com.valdanor.station.multi_packages;

import me.drakeet.multitype.MultiTypeAdapter;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.packetDetail.ReceiverMobileApi;
import com.valdanor.station.biztools.packetDetail.RuralSensitiveDataResponse;
import com.valdanor.station.biztools.packetDetail.identity.DialHelper;
import com.valdanor.station.biztools.utils.LabelStateManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.LightTipEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.multi_packages.adapter.MultiPackagesAdapter;
import com.valdanor.station.multi_packages.reverse.ReverseApi;
import com.valdanor.station.multi_packages.listener.PackageActions;
import com.valdanor.station.multi_packages.listener.SensitiveDataListener;
import com.valdanor.station.multi_packages.query.QueryApi;
import com.valdanor.station.multi_packages.entity.MultiPackagesItem;
import com.valdanor.station.multi_packages.entity.MultiPackagesResponse;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.search.SearchBarAdapter;
import com.valdanor.station.uikit.search.SearchItemDecoration;
import com.valdanor.station.uikit.widgets.StationSearchView;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.PageStatsUtil;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPackagesActivity extends BaseStationActivity implements PackageActions, StationSearchView.SearchListener {

    private RecyclerView recyclerView;

    private LinearLayout backView;
    private TextView titleView;
    private MultiTypeAdapter adapter;

    /**
     * Holds the last query that got a successful response. It is assigned only inside
     * loadPackages' success path, so a failed search keeps the previous key for onStart's reload.
     */
    private String searchKey;

    /**
     * Package rows from the latest successful response, without the leading search-bar entry.
     */
    private List<MultiPackagesItem> items = new ArrayList<>();

    /**
     * Keyed by siteOrderSn when bizType is 2 and by id otherwise. handleAction checks hasCountDown
     * on this key to decide between flashing and turning off.
     */
    private LabelStateManager flashHelper = new LabelStateManager();

    @Override
    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        backView = findViewById(R.id.back_view);
        titleView = findViewById(R.id.search_text);
    }

    @Override
    public String getPageSn() {
        return AppSession.getInstance().getUserInfo().getBizType() == 2 ? "133045" : "110572";
    }

    @Override
    public void beforeContentLoad() {
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this::onBackClick);
        titleView.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(titleView, "多包裹用户");
        // The adapter dispatches on item class, so the search bar row depends on loadPackages
        // inserting a String at index 0. The hint text is set only for bizType 2 and is empty
        // otherwise.
        adapter = new MultiTypeAdapter();
        SearchBarAdapter searchBarAdapter = new SearchBarAdapter(this,
                AppSession.getInstance().getUserInfo().getBizType() == 2 ? "输入手机号/手机后四位查询" : "");
        searchBarAdapter.setEventTrackMap(getPageParams());
        adapter.register(String.class, searchBarAdapter);
        MultiPackagesAdapter multiPackagesAdapter = new MultiPackagesAdapter(this);
        multiPackagesAdapter.setTrackMap(getPageParams());
        adapter.register(MultiPackagesItem.class, multiPackagesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SearchItemDecoration());
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.multi_packages_main_fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The mask is shown on every onStart. loadPackages clears it through hideMask on both
        // failure and success.
        showMessageWithStyle("", ProgressStyle.BLACK);
        // A null key and an empty key both fall back to an empty query string.
        if (!TextUtils.isEmpty(searchKey)) {
            loadPackages(searchKey);
        } else {
            loadPackages("");
        }
    }

    @Override
    public void onSearch(String searchKey) {
        // No mask is shown here, but loadPackages still calls hideMask, which is harmless when no
        // mask is up.
        loadPackages(searchKey);
    }

    @Override
    public void prefetchSensitiveData(MultiPackagesItem item, SensitiveDataListener listener) {
        ReceiverMobileApi.queryReceiverMobile(item.siteOrderSn, new JsonCallback<RuralSensitiveDataResponse>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showInActivity(MultiPackagesActivity.this, msg);
            }

            @Override
            public void onSuccess(int httpCode, RuralSensitiveDataResponse object) {
                onSensitiveResponse(httpCode, (RuralSensitiveDataResponse) object);
            }

            public void onSensitiveResponse(int httpCode, RuralSensitiveDataResponse response) {
                // The base success handling runs first. After that, the isDestroyed check stops
                // toasts and item updates from reaching a destroyed activity.
                super.onSuccess(httpCode, response);
                if (isDestroyed()) {
                    return;
                }
                if (response == null) {
                    return;
                }
                // A response with a missing result or success set to false shows the server's
                // errorMsg and leaves the item untouched.
                if (response.result == null || !response.success) {
                    ToastUtil.showInActivity(MultiPackagesActivity.this, response.errorMsg);
                    Logger.e("NeedContactFragment", "querySensitiveData result null.");
                    return;
                }
                Logger.e("NeedContactFragment", "querySensitiveData suc.");
                //获取脱敏信息成功
                item.haveGetSensitiveData = true;
                item.customerNameOpen = response.result.customerName;
                item.mobileOpen = response.result.mobile;
                if (listener != null) {
                    listener.getSensitiveData(item);
                }
            }
        });
    }

    private void loadPackages(String searchKey) {
        // On failure the mask is hidden and the message is toasted, and the current list stays as
        // it was.
        QueryApi.queryMulti(searchKey, new JsonCallback<MultiPackagesResponse>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                hideMask();
                ToastUtil.showInActivity(MultiPackagesActivity.this, msg);
            }

            @Override
            public void onSuccess(int httpCode, MultiPackagesResponse object) {
                onPackagesResponse(httpCode, (MultiPackagesResponse) object);
            }

            public void onPackagesResponse(int httpCode, MultiPackagesResponse response) {
                super.onSuccess(httpCode, response);
                if (isDestroyed()) {
                    return;
                }
                hideMask();
                if (response == null) {
                    Logger.e("NeedContactFragment", "response null.");
                    return;
                }
                GlobalToastUtils.show(response, MultiPackagesActivity.this);
                // The key is stored only once a response arrives, so onStart repeats this exact
                // query later.
                MultiPackagesActivity.this.searchKey = searchKey;
                List<MultiPackagesItem> items = response.getPackages();
                // The list is cleared and refilled rather than replaced, so the items field keeps
                // a single List instance.
                MultiPackagesActivity.this.items.clear();
                MultiPackagesActivity.this.items.addAll(items);
                // A raw list is used because it mixes the String header with package rows. For
                // example, three packages give four adapter rows, with the search bar at position
                // 0.
                List newItems = new ArrayList();
                newItems.add("");
                newItems.addAll(MultiPackagesActivity.this.items);
                adapter.setItems(newItems);
                adapter.notifyDataSetChanged();
                hideMask();
            }
        });
    }

    @Override
    public void requestSensitiveData(MultiPackagesItem item, int reqCount, SensitiveDataListener listener) {
        if (item == null || TextUtils.isEmpty(item.id)) {
            Logger.e("NeedContactFragment", "getSensitivePhoneData: item null or id null.");
            return;
        }
        ReverseApi.queryReverse(item.id, reqCount, new JsonCallback<SensitiveDataResponse>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showInActivity(MultiPackagesActivity.this, msg);
            }

            @Override
            public void onSuccess(int httpCode, SensitiveDataResponse object) {
                onSensitiveResponse(httpCode, (SensitiveDataResponse) object);
            }

            public void onSensitiveResponse(int httpCode, SensitiveDataResponse response) {
                super.onSuccess(httpCode, response);
                if (isDestroyed()) {
                    return;
                }
                if (response == null) {
                    return;
                }
                // The failure rules match prefetchSensitiveData: toast errorMsg and keep the item
                // unrevealed.
                if (response.result == null || !response.success) {
                    ToastUtil.showInActivity(MultiPackagesActivity.this, response.errorMsg);
                    Logger.e("NeedContactFragment", "querySensitiveData result null.");
                    return;
                }
                Logger.e("NeedContactFragment", "querySensitiveData suc.");
                //获取脱敏信息成功
                item.haveGetSensitiveData = true;
                item.customerNameOpen = response.result.customerName;
                item.mobileOpen = response.result.mobile;
                if (listener != null) {
                    listener.getSensitiveData(item);
                }
            }
        });
    }

    @Override
    public void contactCustomer(MultiPackagesItem item) {
        if (!TextUtils.isEmpty(item.mobileOpen)) {
            DialHelper.dialPhone(this, item.mobileOpen);
        } else {
            if (AppSession.getInstance().getUserInfo().getBizType() == 2) {
                prefetchSensitiveData(item, (data) -> revealMobileNumberRural(item, data));
            } else {
                requestSensitiveData(item, 4, (data) -> revealMobileNumber(item, data));
            }
        }
    }

    /**
     * The response handler writes into the very item it hands to the listener, so data and item
     * are the same object here and item.mobileOpen holds the revealed number. Nothing is dialed
     * when that number is empty.
     */
    private void revealMobileNumber(MultiPackagesItem item, MultiPackagesItem data) {
        if (data == null || TextUtils.isEmpty(data.mobileOpen)) {
            return;
        }
        DialHelper.dialPhone(this, item.mobileOpen);
    }

    private void revealMobileNumberRural(MultiPackagesItem item, MultiPackagesItem data) {
        if (data == null || TextUtils.isEmpty(data.mobileOpen)) {
            return;
        }
        DialHelper.dialPhone(this, item.mobileOpen);
    }


    @Override
    public void handleAction(MultiPackagesItem item, Map<String, Object> params) {
        String orderSn = AppSession.getInstance().getUserInfo().getBizType() == 2 ? item.siteOrderSn : item.id;
        if (flashHelper.hasCountDown(orderSn)) {
            turnOffFlash(orderSn);
        } else {
            Map<String, Object> requestParams = new HashMap<>();
            // The key is site_order_sn for bizType 2 and package_id otherwise. Caller params are
            // merged afterwards, so they can override that entry. Toast buttons pass their
            // history_click map this way.
            NullSafeOps.safeMapPut(requestParams, AppSession.getInstance().getUserInfo().getBizType() == 2 ? "site_order_sn" : "package_id", orderSn);
            if (params != null) {
                requestParams.putAll(params);
            }
            // This transparent mask is cleared by hideMask in both callbacks below.
            showMessageWithFlag("", true, ProgressStyle.TRANSPARENT.label);
            String api = AppSession.getInstance().getUserInfo().getBizType() == 2
                    ? "/logistics/codelivery/light/multi_package_flash" : "/api/orion/op/package/light/multi/flash";
            RequestUtil.postJsonMap(api, null, requestParams, new JsonCallback<LightTipEntity>() {

                // Each request gets its own tracking maps, filled by the initializer block and
                // then completed with the outcome fields before reportTrack. packageParams always
                // uses the package_id key, even when orderSn is a siteOrderSn.
                private final Map<String, String> trackParams = new HashMap<>();
                private final Map<String, String> packageParams = new HashMap<>();

                {
                    NullSafeOps.safeMapPut(trackParams, "dimension", "button");
                    NullSafeOps.safeMapPut(trackParams, "type", "light");
                    NullSafeOps.safeMapPut(trackParams, "scene", "multi_package");
                    NullSafeOps.safeMapPut(trackParams, "page_name", PageStatsUtil.getCurrentPagePath());
                    NullSafeOps.safeMapPut(packageParams, "package_id", orderSn);
                }
                private void reportTrack(){
                    PmmReportUtil.reportPmm(92285, trackParams, packageParams);
                }


                @Override
                public void onFailure(int errorCode, String msg) {
                    NullSafeOps.safeMapPut(trackParams, "success", "0");
                    NullSafeOps.safeMapPut(trackParams, "err_code", errorCode+"");
                    NullSafeOps.safeMapPut(packageParams, "err_msg", msg);
                    reportTrack();

                    hideMask();
                    ToastUtil.showInActivity(MultiPackagesActivity.this, msg);
                }

                @Override
                public void onSuccess(int httpCode, LightTipEntity object) {
                    onLightTip(httpCode, (LightTipEntity) object);
                }

                public void onLightTip(int httpCode, LightTipEntity entity) {
                    // hideMask runs before the guard, so the mask clears even when the activity is
                    // finishing or the entity is null.
                    hideMask();
                    if (MultiPackagesActivity.this == null || MultiPackagesActivity.this.isFinishing() || entity == null) {
                        return;
                    }

                    // success is recorded as the string 1 or 0, and errorCode and errorMsg are
                    // copied as returned.
                    NullSafeOps.safeMapPut(trackParams, "success", entity.success ? "1" : "0");
                    NullSafeOps.safeMapPut(trackParams, "err_code", entity.errorCode +"");
                    NullSafeOps.safeMapPut(packageParams, "err_msg", entity.errorMsg);
                    reportTrack();

                    // 可播放亮灯提示音时播放，否则展示结果提示
                    if (entity.result != null && (entity.result.textList != null || entity.result.lightTime > 0)
                            && flashHelper.isEnabled()) {
                        //亮灯提示是否需要播放提示音
                        flashHelper.showFlash(orderSn, entity.result.lightTime, entity.result.textList, getSupportFragmentManager());
                    } else if (AppSession.getInstance().getUserInfo().getBizType() == 1) {
                        // Reached when no flash is shown: the result is missing, it has neither
                        // textList nor a positive lightTime, or flashHelper is disabled. bizType 1
                        // then uses GlobalToastUtils and every other value uses
                        // RuralGlobalToastUtils, each wired to a button handler.
                        GlobalToastUtils.showWithCallback(entity, MultiPackagesActivity.this, (SuccessToast.Button button) -> handleButton(item, button));
                    } else {
                        RuralGlobalToastUtils.showToastCallback(entity, MultiPackagesActivity.this, (button) -> handleRuralButton(item, button));
                    }
                }

                // Only event_type 1001 acts. It converts history_click into params and calls
                // handleAction again, so a new flash request carries those extra fields unless a
                // countdown has started for the key in the meantime.
                private void handleRuralButton(MultiPackagesItem item, SuccessToast.Button button) {
                    if (button == null) {
                        return;
                    }
                    if (button.event_type == 1001) {
                        Map<String, Object> param = JsonUtil.toStringObjectMap(button.history_click);
                        handleAction(item, param);
                    }
                }

                private void handleButton(MultiPackagesItem item, SuccessToast.Button button) {
                    if (button == null) {
                        return;
                    }
                    if (button.event_type == 1001) {
                        Map<String, Object> param = JsonUtil.toStringObjectMap(button.history_click);
                        handleAction(item, param);
                    }
                }
            });
        }
    }
    public void turnOffFlash(String orderSn) {
        // The local countdown is stopped before the request is sent, whatever the server later
        // replies. No mask is shown for this call.
        flashHelper.stopCountDown(orderSn);
        HashMap<String, Object> request = new HashMap<>();
        if (AppSession.getInstance().getUserInfo().getBizType() == 2) {
            NullSafeOps.safeMapPut(request, "site_order_sn", orderSn);
        } else {
            NullSafeOps.safeMapPut(request, "package_id", orderSn);
        }
        String api = AppSession.getInstance().getUserInfo().getBizType() == 2
                ? "/logistics/codelivery/light/multi_package_turn_off" : "/api/orion/op/package/light/multi/turn_off";
        RequestUtil.postJsonMap(api, null, request, new JsonCallback<LightTipEntity>() {

            private final Map<String, String> turnOffTrack = new HashMap<>();
            private final Map<String, String> turnOffParams = new HashMap<>();

            {
                NullSafeOps.safeMapPut(turnOffTrack, "dimension", "button");
                NullSafeOps.safeMapPut(turnOffTrack, "type", "turn_off");
                NullSafeOps.safeMapPut(turnOffTrack, "scene", "multi_package");
                NullSafeOps.safeMapPut(turnOffTrack, "page_name", PageStatsUtil.getCurrentPagePath());
                NullSafeOps.safeMapPut(turnOffParams, "package_id", orderSn);
            }

            private void reportTrack(){
                PmmReportUtil.reportPmm(92285, turnOffTrack, turnOffParams);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                NullSafeOps.safeMapPut(turnOffTrack, "success", "0");
                NullSafeOps.safeMapPut(turnOffTrack, "err_code", errorCode +"");
                NullSafeOps.safeMapPut(turnOffParams, "err_msg", msg);
                reportTrack();

                ToastUtil.showInActivity(MultiPackagesActivity.this, msg);
            }

            @Override
            public void onSuccess(int httpCode, LightTipEntity object) {
                onTurnOffResult(httpCode, (LightTipEntity) object);
            }

            public void onTurnOffResult(int httpCode, LightTipEntity entity) {
                // Unlike the failure path, a null entity or a destroyed activity skips tracking as
                // well as the toast.
                if (entity == null || isDestroyed()) {
                    return;
                }

                NullSafeOps.safeMapPut(turnOffTrack, "success", entity.success ? "1" : "0");
                NullSafeOps.safeMapPut(turnOffTrack, "err_code", entity.errorCode +"");
                NullSafeOps.safeMapPut(turnOffParams, "err_msg", entity.errorMsg);
                reportTrack();

                // Only bizType 1 uses GlobalToastUtils, and every other value uses the rural
                // toast.
                if (AppSession.getInstance().getUserInfo().getBizType() == 1) {
                    GlobalToastUtils.show(entity, MultiPackagesActivity.this);
                } else {
                    RuralGlobalToastUtils.showToast(entity, MultiPackagesActivity.this);
                }
            }
        });
    }

    @Override
    public void bindActionView(MultiPackagesItem item, TextView actionText) {
        // Uses the same key choice as handleAction, so the view bound here and the countdown
        // started there share one flashHelper entry.
        if (AppSession.getInstance().getUserInfo().getBizType() == 2) {
            flashHelper.bindTextView(item.siteOrderSn, actionText);
        } else {
            flashHelper.bindTextView(item.id, actionText);
        }
    }

    @Override
    public void openDelivery(MultiPackagesItem item) {
        // For bizType 2 the page opens straight away by siteOrderSn, with no reveal step.
        if (AppSession.getInstance().getUserInfo().getBizType() == 2) {
            jumpPackagePage(item.siteOrderSn);
            return;
        }
        if (item.haveGetSensitiveData) {
            jumpPackagePage(item.id);

        } else {
            // Otherwise contact data must be revealed first, with reqCount 2. The page opens only
            // when a non-empty mobileOpen comes back; on failure nothing happens beyond the toast.
            requestSensitiveData(item, 2, new SensitiveDataListener() {
                @Override
                public void getSensitiveData(MultiPackagesItem item) {
                    if (item != null && !TextUtils.isEmpty(item.mobileOpen)) {
                        jumpPackagePage(item.id);
                    }
                }
            });
        }
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    /**
     * The searchKey parameter is an order key passed to the search page, not this screen's query.
     * The route is chosen by bizType.
     */
    private void jumpPackagePage(String searchKey){
        Logger.i("NeedContactFragment", "jumpPackagePage key:" + searchKey);
        Bundle bundle = new Bundle();
        bundle.putString("search_key", searchKey);
        bundle.putString("scene", "multi_package");
        bundle.putBoolean("multi_user", true);
        Router.build(AppSession.getInstance().getUserInfo().getBizType() == 2 ? "rural_search_page" : "home_search_page")
                .with(bundle)
                .go(this);
    }

    private void onBackClick(View view) {
        // Back taps that ClickThrottle reports as throttled are dropped, so a quick double tap
        // triggers onBackPressed only once.
        if (!ClickThrottle.isThrottled()) {
            onBackPressed();
        }
    }
}
