/*
 * Shows a paged list of inventory-check parcels fetched from the detail endpoint, with shelf-state
 * filter tabs, a shelf-code search box and, when the bottom bar is enabled, multi-select batch
 * signing and a re-check action. createContentView binds the views, then initList reads the
 * fragment arguments, builds the adapter and click handlers and loads page one. Tab changes, the
 * search button, IME Done and a successful sign all go through refresh, which resets paging and
 * the shared entities list before calling loadDetails. onLoadMore calls loadDetails directly to
 * append the next page. The entities list is shared by the adapter, the selection counters and the
 * batch-sign handler.
 */
package com.valdanor.station.rural_scan_component.inventory;

import me.drakeet.multitype.ItemViewBinder;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.rural_scan_component.inventory.entity.InvDetailsResponse;
import com.valdanor.station.rural_scan_component.inventory.entity.InvStatusResponse;
import com.valdanor.station.rural_scan_component.utils.ShelfCodeUtil;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own adapter's load-more listener, so reaching the end of the list calls
 * onLoadMore, which requests the next page using the current search text.
 */
public class RuralInventoryDetailsFragment extends PDDStationFragment implements LoadMoreAdapter.OnLoadMoreListener {

    /**
     * Log tag for every Logger call in this fragment.
     */
    private String tag = "RuralInventoryDetailsFragment";
    /**
     * Inventory order number from the arguments; when non-empty it is sent as invck_order_sn,
     * otherwise checkMode is sent as invck_type instead.
     */
    private String orderSn = "";
    private RecyclerView recyclerView;
    private LoadMoreAdapter adapter;
    // 0全部，1已盘，2未盘
    private TextView allTab;
    private TextView doneTab;
    private TextView pendingTab;
    private ViewGroup filterPanel;
    private View filterToggle;
    private TextView statusText;
    private ImageView arrowIcon;
    private StationKeyboardEditText shelfInput;
    private TextView searchButton;
    /**
     * Sent as invck_status on every detail request; 20 is the value that enables selection, the
     * filter toggle and the alternate re-check button. It stays 0 without arguments, but becomes
     * -1 when arguments exist without this key.
     */
    private int invckStatus = 0;
    /**
     * Default 10, sent only when orderSn is empty.
     */
    private int checkMode = 10;
    /**
     * Shelf and level from the arguments, used as pick_code_part_list only when the search box
     * yields no valid parsed shelf code and shelfNum is non-empty.
     */
    public String shelfNum;
    public String levelNum;
    /**
     * 1-based page index sent as page_no; bumped only after a successful response and reset to 1
     * by refresh.
     */
    private int pageNo = 1;
    // 0 - 全部 1 - 已盘 2 - 未盘
    private int shelfType = 0;
    /**
     * Set from the response's hasNext; while false, loadDetails returns at once, so only refresh
     * can restart loading.
     */
    boolean hasMore = true;
    /**
     * Whether the bottom action bar, the re-check buttons and row selection are available.
     */
    private boolean showBottom;
    /**
     * Accumulated items of every loaded page; the same list is handed to the adapter, so each
     * change must be followed by a notify.
     */
    private List<ScanResultItemEntity> entities = new ArrayList<>();

    private LinearLayout emptyLayout;
    private TextView emptyText;

    private View recheckButton;
    private View recheckButtonAlt;
    private View selectAllButton;
    private View selectAllBox;
    private TextView selectedCountText;
    private View signButton;
    private View bottomBar;

    /**
     * Looks up all views and wires the filter, search and tab listeners; it must run before
     * initList, which dereferences these fields. The filter panel starts hidden and the all tab
     * starts selected, matching shelfType 0.
     */
    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.inv_recycle_view);

        emptyLayout = rootView.findViewById(R.id.ll_empty);
        emptyText = rootView.findViewById(R.id.tv_empty_title);

        recheckButton = rootView.findViewById(R.id.bt_re_check);
        recheckButtonAlt = rootView.findViewById(R.id.bt_re_check1);
        selectAllButton = rootView.findViewById(R.id.ll_select_all);
        selectAllBox = rootView.findViewById(R.id.iv_pick_all);
        selectedCountText = rootView.findViewById(R.id.tv_selected_count);
        signButton = rootView.findViewById(R.id.btn_sign);
        bottomBar = rootView.findViewById(R.id.ll_bottom);

        filterToggle = rootView.findViewById(R.id.v_filter_panel);
        filterToggle.setOnClickListener(v -> onFilterToggle(v));

        statusText = rootView.findViewById(R.id.tv_title);
        arrowIcon = rootView.findViewById(R.id.iv_arrow);
        shelfInput = rootView.findViewById(R.id.et_search_input);
        shelfInput.setEnableCustomKeyboard(true);
        // The IME action handler starts a search on Done; see onEditorAction.
        KeyListenerBinder.bindEditorAction(shelfInput, this::onEditorAction);

        searchButton = rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(v -> onSearchClick(v));

        filterPanel = rootView.findViewById(R.id.search_conditions);
        filterPanel.setVisibility(View.GONE);
        allTab = rootView.findViewById(R.id.tv_all);
        allTab.setSelected(true);
        doneTab = rootView.findViewById(R.id.tv_checked);
        pendingTab = rootView.findViewById(R.id.tv_pending);
        allTab.setOnClickListener(v -> onAllClick(v));
        doneTab.setOnClickListener(v -> onCheckedClick(v));
        pendingTab.setOnClickListener(v -> onPendingClick(v));
    }

    /**
     * Reads the fragment arguments, lays out the list around the optional bottom bar, builds the
     * adapter and the re-check, select-all and sign handlers, then loads the first page.
     */
    private void initList() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Without a bundle the field defaults stay: checkMode 10, invckStatus 0, empty
            // orderSn, null shelfNum and levelNum, showBottom false.
            checkMode = bundle.getInt("check_mode", 10);
            invckStatus = bundle.getInt("invck_status", -1);
            orderSn = bundle.getString("invck_order_sn", "");
            shelfNum = bundle.getString("shelf_num", "");
            levelNum = bundle.getString("level_num", "");
            showBottom = bundle.getBoolean("show_bottom");
        }

        // The cast requires the list's parent to be a ConstraintLayout; with the bottom bar shown
        // the list is pushed down 68dp, otherwise it starts at the top.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
        if (showBottom) {
            NullSafeOps.safeSetVisibility(bottomBar, View.VISIBLE);
            params.topMargin = ScreenUtil.dip2px(68f);
            // The filter toggle is shown only when the bottom bar is on and invckStatus is 20;
            // without the bottom bar its visibility is left as inflated.
            if (invckStatus == 20) {
                NullSafeOps.safeSetVisibility(filterToggle, View.VISIBLE);
            } else {
                NullSafeOps.safeSetVisibility(filterToggle, View.GONE);
            }
        } else {
            params.topMargin = ScreenUtil.dip2px(0f);
            NullSafeOps.safeSetVisibility(bottomBar, View.GONE);
        }
        recyclerView.setLayoutParams(params);

        adapter = new LoadMoreAdapter();
        // canSelect is read once here, so it reflects the arguments read above and does not follow
        // later changes.
        adapter.register(ScanResultItemEntity.class,
                new DetailsAdapter(canSelect(), new Runnable() {
                    // Change callback handed to each row holder: recounts selected entities, e.g.
                    // 3 selected out of 20 shows 已选3单, and redraws the list.
                    @Override
                    public void run() {
                        Iterator iterator = NullSafeOps.safeIterator(entities);
                        int selectCount = 0;
                        while (iterator.hasNext()) {
                            ScanResultItemEntity entity = (ScanResultItemEntity) iterator.next();
                            if (entity != null && entity.select) {
                                selectCount++;
                            }
                        }
                        NullSafeOps.safeSetText(selectedCountText, "已选" + selectCount + "单");
                        adapter.notifyDataSetChanged();
                    }
                }));
        adapter.attachToRecyclerView(recyclerView);
        adapter.setOnLoadMoreListener(RuralInventoryDetailsFragment.this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new SpacingItemDecoration(ScreenUtil.dip2px(8f)));

        // Re-check shows a blocking tip and asks the server to restart the check; on success it
        // opens the inventory check page and finishes both this activity and the one below it in
        // the page stack.
        recheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip("", true);
                InventoryApi api = new InventoryApi();
                api.fetchReInvck(new JsonCallback<InvStatusResponse>() {
                    @Override
                    public void onSuccess(int code, InvStatusResponse p) {
                        super.onSuccess(code, p);
                        hideTip();
                        if (p != null) {
                            RuralGlobalToastUtils.showToast(p, getActivity());
                        }
                        RouteNavigator.getInstance().navigateByUrl(getContext(), "rural_inventory_check");
                        FragmentActivity activity = RuralInventoryDetailsFragment.this.getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                        Activity previousActivity = PageStackManager.getInstance().getPreviousActivity();
                        if (previousActivity != null) {
                            previousActivity.finish();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        hideTip();
                        super.onFailure(errorCode, msg);
                    }
                });
            }
        });

        // Select-all toggles the box and copies the new state to every non-null entity; the
        // counter then shows the list size, e.g. 40 loaded items gives 已选40单, or 已选0单 when
        // cleared.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean currentState = !selectAllBox.isSelected();
                selectAllBox.setSelected(currentState);
                Iterator iterator = NullSafeOps.safeIterator(entities);
                while (iterator.hasNext()) {
                    ScanResultItemEntity entity = (ScanResultItemEntity) iterator.next();
                    if (entity != null) {
                        entity.select = currentState;
                    }
                }
                if (currentState) {
                    NullSafeOps.safeSetText(selectedCountText,
                            "已选" + NullSafeOps.safeListSize(entities) + "单");
                } else {
                    NullSafeOps.safeSetText(selectedCountText, "已选0单");
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Batch sign gathers the selected entities, requires between 1 and 200 of them, and posts
        // their site_order_sn values together with the order number.
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ScanResultItemEntity> removeList = new ArrayList<>();
                Iterator iterator = NullSafeOps.safeIterator(entities);
                while (iterator.hasNext()) {
                    ScanResultItemEntity entity = (ScanResultItemEntity) iterator.next();
                    if (entity != null && entity.select) {
                        removeList.add(entity);
                    }
                }
                // An empty selection and a selection of 201 or more each show their own toast and
                // send no request; for example 150 selected passes and is sent.
                if (NullSafeOps.safeListSize(removeList) == 0) {
                    ToastUtil.showTextCentered("至少选择一个包裹");
                } else if (NullSafeOps.safeListSize(removeList) > 200) {
                    ToastUtil.showTextCentered("最多选择200个包裹");
                } else {
                    showTip("", true);
                    Map<String, Object> requestMap = new HashMap<>();
                    NullSafeOps.safeMapPut(requestMap, "invck_order_sn", orderSn);
                    List<JSONObject> objectList = new ArrayList<>();
                    try {
                        Iterator removeIterator = NullSafeOps.safeIterator(removeList);
                        while (removeIterator.hasNext()) {
                            ScanResultItemEntity entityRemove = (ScanResultItemEntity) removeIterator.next();
                            // Each selected parcel becomes a JSON object holding only its
                            // site_order_sn, so the sent list keeps removeList order.
                            JSONObject object = new JSONObject();
                            object.put("site_order_sn", entityRemove.siteOrderSn);
                            objectList.add(object);
                        }
                        NullSafeOps.safeMapPut(requestMap, "package_manage_item_list", objectList);
                    } catch (JSONException e) {
                        Logger.e(tag, e);
                    }
                    RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/batch_sign", "", requestMap,
                            new JsonCallback<StationBaseHttpEntity>() {

                                @Override
                                public void onSuccess(int code, StationBaseHttpEntity p) {
                                    super.onSuccess(code, p);
                                    hideTip();
                                    // A null body ends here after the tip is hidden, with no toast
                                    // and no refresh.
                                    if (p == null) {
                                        return;
                                    }
                                    RuralGlobalToastUtils.showToastCallback(p, getActivity(),
                                            new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
                                        @Override
                                        public void accept(SuccessToast.Button button) {
                                            if (button == null) {
                                                return;
                                            }
                                            // Only a toast button with event_type 1 navigates,
                                            // using its schema as the route.
                                            if (button.event_type == 1) {
                                                RouteNavigator.getInstance().navigateByUrl(getActivity(), button.schema);
                                            }
                                        }

                                    });
                                    // A successful sign reloads from page one so the list matches
                                    // the server state after signing.
                                    if (p.success) {
                                        refresh();
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, String msg) {
                                    super.onFailure(errorCode, msg);
                                    hideTip();
                                    // The server message is also shown as a centered toast.
                                    ToastUtil.showTextCentered(msg);
                                }
                            });
                }
            }
        });

        // The first load passes no parsed shelf code, so only the argument shelf and level can
        // narrow it.
        loadDetails(null);
    }

    /**
     * Rows are selectable only with the bottom bar shown and invckStatus 20.
     */
    private boolean canSelect() {
        return showBottom && invckStatus == 20;
    }

    /**
     * Requests one page of details and appends it to entities. A valid parsed shelf code wins over
     * the argument shelf and level and also sets search_type 1; with neither, no shelf filter is
     * sent. Pages are fixed at 20 items.
     */
    private void loadDetails(final ShelfCodeEntity shelfCodeEntity) {
        // Stops extra requests after the server reported no next page; refresh sets hasMore back
        // to true first.
        if (!hasMore) {
            Logger.i(tag, "has not more, just return");
            return;
        }
        Map<String, Object> requestMap = new HashMap<>();
        if (!TextUtils.isEmpty(orderSn)) {
            NullSafeOps.safeMapPut(requestMap, "invck_order_sn", orderSn);
        } else {
            NullSafeOps.safeMapPut(requestMap, "invck_type", checkMode);
        }
        NullSafeOps.safeMapPut(requestMap, "invck_status", invckStatus);
        if (shelfCodeEntity != null && shelfCodeEntity.isValid()) {
            List<String> numbers = new ArrayList<>();
            numbers.add(shelfCodeEntity.shelfNum);
            numbers.add(shelfCodeEntity.levelNum);
            NullSafeOps.safeMapPut(requestMap, "pick_code_part_list", numbers);
            NullSafeOps.safeMapPut(requestMap, "search_type", 1);
        } else {
            if (!TextUtils.isEmpty(shelfNum)) {
                List<String> numbers = new ArrayList<>();
                numbers.add(shelfNum);
                // levelNum is added even when empty, as long as shelfNum is set.
                numbers.add(levelNum);
                NullSafeOps.safeMapPut(requestMap, "pick_code_part_list", numbers);
            }
        }
        NullSafeOps.safeMapPut(requestMap, "invck_shelf_type", shelfType);
        NullSafeOps.safeMapPut(requestMap, "page_no", pageNo);
        NullSafeOps.safeMapPut(requestMap, "page_size", 20);

        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/detail", null, requestMap,
                new JsonCallback<InvDetailsResponse>() {
                    @Override
                    public void onFailure(int errorCode, String msg) {
                        super.onFailure(errorCode, msg);
                        ToastUtil.showShort(msg);
                        Logger.e(tag, "search failed." + msg);
                        // finishLoading(false) ends the adapter's loading state; pageNo is not
                        // advanced, so a later load asks for the same page again.
                        adapter.finishLoading(false);
                    }

                    @Override
                    public void onSuccess(int code, InvDetailsResponse p) {
                        super.onSuccess(code, p);

                        // Reads response.success through a null-tolerant chain so a null response
                        // does not throw here; the null case is handled inside the branch below.
                        Boolean isSuccess = ConsumerUtil.Optional.of(p)
                                .map(response -> response.success)
                                .map(Boolean::valueOf)
                                .get();

                        // An unsuccessful response only logs and returns, leaving pageNo, hasMore
                        // and the list unchanged.
                        if (!UnboxGuard.unboxBoolean(isSuccess)) {
                            if (p == null) {
                                Logger.e(tag, "search unSuc, empty response");
                                return;
                            }
                            Logger.e(tag, "search unSuc, errCode:"
                                    + p.errorCode + ", errMsg:" + p.errorMsg);
                            return;
                        }
                        RuralGlobalToastUtils.showToast(p, getActivity());
                        // 分页计数
                        pageNo++;

                        // p.result is read without a null check, so a successful response is
                        // expected to carry a result.
                        hasMore = p.result.hasNext;

                        List<ScanResultItemEntity> items = p.result.detailList;

                        // Items are appended, so with a page size of 20 the third successful page
                        // brings the list to at most 60 entities.
                        if (items != null && NullSafeOps.safeListSize(items) != 0) {
                            entities.addAll(items);
                        }
                        // Run after appending so the empty view reflects the whole list, not just
                        // this page.
                        updateEmptyState();

                        Logger.i(tag, "requestDetailsInfo: " + requestMap);

                        adapter.setItems(entities);
                        adapter.finishLoading(true);
                        // Load-more is turned off once the server reports no next page, matching
                        // the hasMore guard in loadDetails.
                        adapter.setLoadMoreEnabled(hasMore);
                        adapter.notifyDataSetChanged();

                        InvDetailsResponse.InvOrderInfo shelfAndOrderInfo = p.result.invckOrder;
                        if (shelfAndOrderInfo != null) {
                            // Counts arrive as strings; the second figure is stock minus scanned
                            // plus outer, e.g. stock 50, scanned 30, outer 5 gives 25. The host
                            // activity must implement ResultCallback of a string list or the cast
                            // below throws; it receives scanned, that figure, stock and outer in
                            // that order.
                            int count = NumberUtils2.parseInt(shelfAndOrderInfo.scanNum);
                            int outerNum = NumberUtils2.parseInt(shelfAndOrderInfo.outerNum);
                            int packageNum = NumberUtils2.parseInt(shelfAndOrderInfo.stockNum);
                            ((ResultCallback<List<String>>) getActivity()).accept(Arrays.asList(
                                    shelfAndOrderInfo.scanNum,
                                    String.valueOf(packageNum - count + outerNum),
                                    shelfAndOrderInfo.stockNum,
                                    shelfAndOrderInfo.outerNum
                            ));
                        }

                        // Any new page clears the select-all box, since its items arrive
                        // unselected; the counter still shows the entities that stay selected.
                        selectAllBox.setSelected(false);
                        int selectCount = 0;
                        Iterator iterator = NullSafeOps.safeIterator(entities);
                        while (iterator.hasNext()) {
                            ScanResultItemEntity entity = (ScanResultItemEntity) iterator.next();
                            if (entity != null && entity.select) {
                                selectCount++;
                            }
                        }
                        NullSafeOps.safeSetText(selectedCountText, "已选" + selectCount + "单");
                    }
                });
    }

    /**
     * Shows one of the two re-check buttons by invckStatus, switches between the empty view and
     * the list, and disables select-all on an empty list. Both buttons are hidden again at the end
     * when the bottom bar is off, so that check must stay last.
     */
    private void updateEmptyState() {
        if (invckStatus != 20) {
            NullSafeOps.safeSetVisibility(recheckButton, View.VISIBLE);
        } else {
            NullSafeOps.safeSetVisibility(recheckButtonAlt, View.VISIBLE);
        }
        if (NullSafeOps.safeListSize(entities) == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(emptyText, "暂无数据");
            recyclerView.setVisibility(View.GONE);
            selectAllBox.setEnabled(false);
        } else {
            selectAllBox.setEnabled(true);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (!showBottom) {
            NullSafeOps.safeSetVisibility(recheckButton, View.GONE);
            NullSafeOps.safeSetVisibility(recheckButtonAlt, View.GONE);
        }
    }

    /**
     * The tab handlers share one pattern: mark one tab selected, reset the arrow, set the title
     * and shelfType, reload from page one and close the panel. Pending (2) and checked (1) use a
     * red title, all (0) a dark one.
     */
    private void onPendingClick(View v) {
        allTab.setSelected(false);
        doneTab.setSelected(false);
        pendingTab.setSelected(true);
        arrowIcon.setBackgroundResource(R.drawable.xiala);
        NullSafeOps.safeSetText(statusText, "未盘点货架");
        shelfType = 2;
        statusText.setTextColor(SafeCalls.parseColorSafely("#E53B43"));
        refresh();
        filterPanel.setVisibility(View.GONE);
    }

    private void onCheckedClick(View v) {
        allTab.setSelected(false);
        doneTab.setSelected(true);
        pendingTab.setSelected(false);
        arrowIcon.setBackgroundResource(R.drawable.xiala);
        NullSafeOps.safeSetText(statusText, "已盘点货架");
        shelfType = 1;
        statusText.setTextColor(SafeCalls.parseColorSafely("#E53B43"));
        refresh();
        filterPanel.setVisibility(View.GONE);
    }

    /**
     * Restores shelfType 0 and the tab state that bindViews sets up.
     */
    private void onAllClick(View v) {
        allTab.setSelected(true);
        doneTab.setSelected(false);
        pendingTab.setSelected(false);
        arrowIcon.setBackgroundResource(R.drawable.xiala);
        NullSafeOps.safeSetText(statusText, "全部货架");
        shelfType = 0;
        statusText.setTextColor(SafeCalls.parseColorSafely("#CC000000"));
        refresh();
        filterPanel.setVisibility(View.GONE);
    }

    /**
     * Searches with whatever is in the shelf box; an empty box drops the parsed shelf filter.
     */
    private void onSearchClick(View v) {
        refresh();
        filterPanel.setVisibility(View.GONE);
    }

    /**
     * Only the Done action starts a search; it returns false there and true for every other
     * action.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            refresh();
            filterPanel.setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    /**
     * Toggles the filter panel and flips the arrow between the down and up drawables.
     */
    private void onFilterToggle(View v) {
        if (filterPanel.getVisibility() == View.VISIBLE) {
            filterPanel.setVisibility(View.GONE);
            arrowIcon.setBackgroundResource(R.drawable.xiala);
        } else {
            filterPanel.setVisibility(View.VISIBLE);
            arrowIcon.setBackgroundResource(R.drawable.shangla);
        }
    }

    /**
     * Starts a fresh query: resets paging, clears the shared list, hides the custom keyboard and
     * parses the shelf box. An empty box gives null, so loadDetails falls back to the argument
     * shelf and level. The adapter is not notified of the cleared list until the response arrives.
     */
    public void refresh() {
        hasMore = true;
        pageNo = 1;
        entities.clear();
        // 货架
        String shelfCode = shelfInput.getText().toString();

        shelfInput.hideKeyboard(getContext());
        ShelfCodeEntity codeEntity = TextUtils.isEmpty(shelfCode) ? null : ShelfCodeUtil.parseShelfCode(shelfCode);
        loadDetails(codeEntity);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_rural_inventory_details, container, false);
        this.bindViews(content);
        this.initList();
        return content;
    }

    @Override
    public void onLoadMore() {
        String queryText = shelfInput.getText().toString();
        ShelfCodeEntity codeEntity = TextUtils.isEmpty(queryText) ? null : ShelfCodeUtil.parseShelfCode(queryText);

        loadDetails(codeEntity);
    }

    /**
     * Adds the given pixel gap above every row, including the first; the fragment passes 8dp.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacingItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = space;
        }
    }

    /**
     * Binds ScanResultItemEntity rows through ScanResultViewHolder; canDelete and the change
     * callback go to the holder's constructor.
     */
    static class DetailsAdapter extends ItemViewBinder<Object, RecyclerView.ViewHolder> {

        private boolean canDelete;

        private Runnable onChanged;

        DetailsAdapter(boolean canDelete, Runnable onChanged) {
            this.canDelete = canDelete;
            this.onChanged = onChanged;
        }

        protected ScanResultViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
            View itemView = inflater.inflate(R.layout.inv_detail_item_holder, parent, false);
            return new ScanResultViewHolder(itemView, null, null, null, canDelete, onChanged);
        }

        protected void bindHolder(ScanResultViewHolder holder, ScanResultItemEntity item) {
            // The delete flag is set to false on each bind, after the constructor has already
            // received canDelete.
            holder.setCanDelete(false);
            holder.bind(item, 0);
        }

        @Override
        protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
            // The casts rely on this binder being registered only for ScanResultItemEntity, as
            // initList does.
            bindHolder((ScanResultViewHolder) holder, (ScanResultItemEntity) item);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return createHolder(inflater, parent);
        }
    }
}
