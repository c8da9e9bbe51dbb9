/*
 * Shows the shelves that still need an inventory count and lets the user open or confirm each one.
 * Every onStart fetches the full list, replaces the contents of the shared shelfList in place and
 * refreshes the load-more adapter with paging turned off, since the whole list arrives in one
 * response. Tapping a shelf routes to a detail screen keyed by its shelf number. Confirming a
 * shelf submits it, shows the server's success toast, and removes the shelf from the list when the
 * server returns success with a true result.
 */
package com.valdanor.station.inventory.shelfs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.CommonBoolEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.inventory.adapter.ShelfListAdapter;
import com.valdanor.station.inventory.api.InventoryApi;
import com.valdanor.station.inventory.callback.ShelfActionListener;
import com.valdanor.station.inventory.entity.UncountedShelfResponse;
import com.valdanor.station.inventory.entity.UncountedShelfResponse.UncountedShelfResult;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.search.SearchItemDecoration;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShelfListFragment extends PDDStationFragment implements ShelfActionListener, LoadMoreAdapter.OnLoadMoreListener {
    private LinearLayout shelfLayout;
    private TextView titleText;
    private RecyclerView recyclerView;

    /**
     * This one list instance is handed to the adapter and then changed in place by loading and
     * removal, so the adapter sees each change once notifyDataChanged runs.
     */
    private List<UncountedShelfResult> shelfList;
    private LoadMoreAdapter shelfAdapter;

    public ShelfListFragment() {
        // When the patch dispatch reports interception, the rest of the constructor is skipped.
        if (EfixPatchProxy.dispatch(this, 541).intercepted) return;
        shelfList = new ArrayList<>();
    }

    private void initViews() {
        shelfLayout.setVisibility(View.VISIBLE);
        // Back clicks go through onBackClick, which drops clicks that come too fast.
        shelfLayout.setOnClickListener(v -> onBackClick(v));
        titleText.setVisibility(View.VISIBLE);
        NullSafeOps.setText(titleText, "待盘点货架");

        shelfAdapter = new LoadMoreAdapter();
        shelfAdapter.setOnLoadMoreListener(this);
        shelfAdapter.registerItemType(UncountedShelfResult.class, new ShelfListAdapter(this));
        // The adapter is attached and set before data is bound. The vertical, non-reversed layout
        // manager lists shelves top to bottom in the order the server returns them.
        shelfAdapter.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(shelfAdapter);
        shelfAdapter.setData(shelfList);
        recyclerView.addItemDecoration(new SearchItemDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    private void loadShelfList() {
        InventoryApi.fetchUncountedShelves(new JsonCallback<UncountedShelfResponse>() {
            public void handleResponse(int code, UncountedShelfResponse response) {
                // fragment未ADD的时候，请求返回调用getActivity为NULL 会导致ToastUtil有异常
                if (!isAdded()) {
                    return;
                }
                // onSuccess sends its work here, so the base callback's onSuccess is still called,
                // but only once the fragment is added.
                super.onSuccess(code, response);
                if (response != null) {
                    if (response.success) {
                        List<UncountedShelfResult> result = response.getResult();
                        // The list is cleared and refilled rather than replaced, which keeps the
                        // reference the adapter already holds.
                        shelfList.clear();
                        shelfList.addAll(result);
                        shelfAdapter.setData(shelfList);
                        // Load-more is switched off because one request returns every uncounted
                        // shelf. finishLoading(true) ends the loading state as a success.
                        shelfAdapter.setLoadMoreEnabled(false);
                        shelfAdapter.finishLoading(true);
                        shelfAdapter.notifyDataChanged();
                        Logger.i("ShelfListFragment", "queryInventoryShelfList suc, size:" +
                                NullSafeOps.size(shelfList));
                    } else {
                        Logger.e("ShelfListFragment", "queryInventoryShelfList unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
                        // On a non-success reply the server's own error message is shown as the
                        // toast.
                        ToastUtil.showToast(getActivity(), response.errorMsg);
                    }
                } else {
                    Logger.e("ShelfListFragment", "queryInventoryShelfList response null.");
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                super.onFailure(statusCode, message);
                // The base failure handling runs first. The toast and adapter update are skipped
                // once the fragment is detached, because getActivity would then be null.
                if (!isAdded()) {
                    return;
                }
                Logger.e("ShelfListFragment", "queryShelfList, failed.");
                ToastUtil.showToast(getActivity(), StringResourceUtil.getString(R.string.station_net_error_toast));
                // finishLoading(false) ends the loading state as a failure, so the adapter stops
                // showing progress.
                shelfAdapter.finishLoading(false);
            }

            @Override
            public void onSuccess(int code, UncountedShelfResponse result) {
                handleResponse(code, (UncountedShelfResponse) result);
            }
        });

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onShelfDetail(String shelfNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("shelf_number", shelfNumber);
        // The shelf number goes to the polling_inventory route under the key shelf_number.
        Router.build("polling_inventory").with(bundle).go(getContext());
    }

    @Override
    public void onShelfAction(String shelfNumber) {
        // An empty or null shelf number is ignored and sends no request.
        if (TextUtils.isEmpty(shelfNumber)) {
            return;
        }
        submitShelf(shelfNumber, null);
    }

    /**
     * isConfirm is null on the first submission. A later resubmission from the toast's callback
     * passes "true", "false" or null.
     */
    private void submitShelf(final String shelfNumber, String isConfirm) {
        InventoryApi.confirmShelfCheck(shelfNumber, isConfirm, new JsonCallback<CommonBoolEntity>() {
            @Override
            public void onSuccess(int code, CommonBoolEntity result) {
                handleEntity(code, (CommonBoolEntity) result);
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                if (!isAdded()) {
                    return;
                }
                ToastUtil.showToast(getActivity(), message);
            }

            public void handleEntity(int code, CommonBoolEntity entity) {
                super.onSuccess(code, entity);
                if (entity != null) {
                    // The toast is shown for any non-null reply. Its callback resubmits the same
                    // shelf: button event type 1007 sends "true", 1008 sends "false", and any
                    // other button or non-button value sends null.
                    GlobalToastUtils.showSuccessToast(entity, getActivity(), new ValueConsumer<Object>() {
                        @Override
                        public void accept(Object extInfo) {
                            if (extInfo instanceof SuccessToast.Button) {
                                SuccessToast.Button betterButton = (SuccessToast.Button) extInfo;
                                if (betterButton.event_type == 1007) {
                                    submitShelf(shelfNumber, "true");
                                } else if (betterButton.event_type == 1008){
                                    submitShelf(shelfNumber, "false");
                                } else {
                                    submitShelf(shelfNumber, null);
                                }
                            } else {
                                submitShelf(shelfNumber, null);
                            }
                        }
                    });
                    // Removal depends only on this reply, not on the toast. For example,
                    // success=true with result=false leaves the shelf listed.
                    if (entity.success) {
                        if (entity.result) {
                            removeShelf(shelfNumber);
                        }
                    }
                }
            }
        });
    }

    private void removeShelf(String shelfNumber) {
        if (TextUtils.isEmpty(shelfNumber)) {
            return;
        }
        // Only the first shelf whose number matches is removed. Returning right after the removal
        // means the iterator is never advanced past a change to the list.
        Iterator iterator = NullSafeOps.iterator(shelfList);
        while (iterator.hasNext()) {
            UncountedShelfResult uncountedShelfResult = (UncountedShelfResult) iterator.next();
            if (uncountedShelfResult != null && NullSafeOps.equals(shelfNumber, uncountedShelfResult.shelf_number)) {
                shelfList.remove(uncountedShelfResult);
                shelfAdapter.setData(shelfList);
                shelfAdapter.notifyDataChanged();
                return;
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.station_fragment_shelf_list,
                container, false);

        // These fields are assigned here, before onViewCreated calls initViews, which uses all
        // three of them.
        shelfLayout = view.findViewById(R.id.layout_iv_back_scan);
        titleText = view.findViewById(R.id.tv_title);
        recyclerView = view.findViewById(R.id.recycler_view);

        return view;
    }

    private void onBackClick(View v) {
        // A throttled click returns without navigating, so a quick double tap triggers only one
        // goBack.
        if(ClickThrottle.isThrottled()) {
            return;
        }
        goBack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.dispatchWithArgs(view, savedInstanceState, this, 542).intercepted) return;
        super.onViewCreated(view, savedInstanceState);
        // initViews needs the views found in createContentView, so it has to run after the content
        // view is created.
        initViews();
    }

    @Override
    public void onStart() {
        if (EfixPatchProxy.dispatch(this, 544).intercepted) return;
        super.onStart();
        // The list is reloaded on every start, including when the user comes back from the shelf
        // detail screen, so shelves counted elsewhere drop out of the list.
        loadShelfList();
    }
}
