/*
 * Lists packages whose return is delayed, 20 to a page, lets the user tick single rows or all
 * rows, filters by shipping company and posts the ticked unique ids for immediate return.
 * initViews wires the views and the filter popup, then starts the filter-options request and the
 * first-page request together. The items list is shared by the paging callbacks, the row and
 * select-all handlers and the counter. allSelected and the select-all view's selected state are
 * kept in step on each toggle, each refresh and each successful return. A load-more raises pageNo
 * before its request and lowers it again if that request fails.
 */
package com.valdanor.station.rural.pkgs;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.CircleTransform;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.delivery_management.FilterDataCallback;
import com.valdanor.station.rural.delivery_management.ManagementModel;
import com.valdanor.station.rural.foundation.Filter.RuralFilterEntity;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;
import com.valdanor.station.rural.foundation.Filter.view.FilterPopupWindow;
import com.valdanor.station.rural.foundation.Filter.view.RuralFilterItemView;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 延迟回传列表页
 */
public class DelayReturnActivity extends BaseStationActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        LoadMoreAdapter.OnLoadMoreListener {

    /**
     * Swipe刷新控件
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * 列表控件
     */
    private RecyclerView recyclerView;

    /**
     * 当前页号
     */
    private int pageNo = 1;

    /**
     * 是否全选
     */
    private boolean allSelected;

    /**
     * 数据适配器
     */
    private LoadMoreAdapter adapter;

    /**
     * 当前选中的筛选快递公司编码
     */
    private String shippingCode;

    /**
     * 快递公司筛选控件
     */
    private RuralFilterItemView filterView;
    /**
     * Drop-down showing the shipping-company options under filterAnchor.
     */
    private FilterPopupWindow filterPopup;
    private View filterAnchor;
    /**
     * Stays null until the filter dictionary arrives, and clicks on the filter do nothing until
     * then.
     */
    private List<RuralFilterStringEntity> filterOptions;

    /**
     * 全选控件
     */
    private View selectAllView;

    /**
     * 选中数量控件
     */
    private TextView selectedCountView;


    /**
     * The adapter keeps a copy of this list, so rows added or removed here show up only after
     * setData; changes to a row's own fields show up after notifyDataChanged.
     */
    private List<DelayReturnItem> items = new ArrayList<>();

    @Override
    public void initViews() {

        findViewById(R.id.tv_cancel).setOnClickListener((v) -> finish());

        NullSafeOps.safeSetText((TextView) findViewById(R.id.tv_title), "延迟回传列表");

        refreshLayout = findViewById(R.id.srl_packages);
        refreshLayout.setOnRefreshListener(this);

        selectAllView = findViewById(R.id.iv_select_all);
        selectedCountView = findViewById(R.id.tv_selected_count);

        recyclerView = findViewById(R.id.rv_delay_packages);
        adapter = new LoadMoreAdapter();
        // A row click flips that row's selected flag and redraws, then checks whether every row is
        // ticked so the select-all icon can follow.
        adapter.registerItemType(DelayReturnItem.class, new DelayReturnAdapter(target -> {
            if (target != null) {
                target.selected = !target.selected;
                adapter.notifyDataChanged();

                // The check starts true and any unticked non-null row clears it; null rows are
                // skipped.
                boolean selectAll = true;
                Iterator iterator = NullSafeOps.safeListIterator(items);
                while (iterator.hasNext()) {
                    DelayReturnItem item = (DelayReturnItem) iterator.next();
                    if (item != null && !item.selected) {
                        selectAll = false;
                    }
                }

                // The flag changes only when it disagrees with the rows. With 3 rows, ticking the
                // last unticked one turns the icon on, and unticking any one afterwards turns it
                // off.
                if (!allSelected && selectAll) {
                    selectAllView.setSelected(true);
                    allSelected = true;
                } else if (allSelected && !selectAll) {
                    selectAllView.setSelected(false);
                    allSelected = false;
                }

                updateSelectedCount();
            }
        }));
        adapter.attachToRecyclerView(recyclerView);
        adapter.setOnLoadMoreListener(this);
        // Load-more stays off until a page comes back with exactly 20 rows.
        adapter.setLoadMoreEnabled(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        filterView = findViewById(R.id.fit_company_name);
        filterAnchor = findViewById(R.id.rl_filter_anchor);
        // onFilterSelected has to run before the reload so the request already carries the new
        // shippingCode; the reload always starts again from page 1.
        filterPopup = new FilterPopupWindow(getActivityContext(), item -> {
            onFilterSelected(item);
            loadTrackDelayPage(true);
            filterPopup.dismiss();
        });
        // Closing the popup by any path lets the filter view refresh its status.
        filterPopup.setOnDismissListener(filterView::refreshStatus);
        filterView.setOnClickListener(this);

        View immediateView = findViewById(R.id.tv_immediate);
        // On PDA devices the immediate-return button is widened to 160 dp.
        if (AppInfo.isPda()) {
            ViewGroup.LayoutParams layoutParams = immediateView.getLayoutParams();
            layoutParams.width = ScreenUtil.dip2px(160);
            immediateView.setLayoutParams(layoutParams);
        }
        immediateView.setOnClickListener(this);
        findViewById(R.id.tv_select_all).setOnClickListener(this);

        // The two requests are not chained, so the first page loads with no shipping_code and does
        // not wait for the filter options.
        loadFilterData();
        loadTrackDelayPage(true);
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_delay_return;
    }

    private Context getActivityContext() {
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fit_company_name) {
            if (filterOptions == null) {
                return;
            }

            filterView.setStatus(RuralFilterItemView.ItemStatus.CLICK);
            filterPopup.setItems(filterOptions, 3);
            IntentSender.showDropDown(filterPopup, filterAnchor);
        } else if (id == R.id.tv_immediate) {
            // Collects the unique ids of the ticked non-null rows; with none ticked a toast is
            // shown and no request is sent.
            List<String> list = new ArrayList<>();
            Iterator iterator = NullSafeOps.safeListIterator(items);
            while (iterator.hasNext()) {
                DelayReturnItem item = (DelayReturnItem) iterator.next();
                if (item != null && item.selected) {
                    list.add(item.uniqueId);
                }
            }
            if (NullSafeOps.safeListSize(list) == 0) {
                ToastUtil.showTextCentered("至少选择一个包裹");
                return;
            }

            HashMap<String, Object> params = new HashMap<>();
            NullSafeOps.safeHashMapPut(params, "unique_id_list", list);

            // On a successful response the list reloads from page 1 and select-all is cleared; a
            // null response does nothing.
            RequestUtil.postJsonMap("/logistics/codelivery/action/track_delay/immediate_return", null, params, new JsonCallback<StationBaseHttpEntity>() {
                private void handleReturnResult(int i, StationBaseHttpEntity response) {
                    if (response == null) {
                        return;
                    }
                    GlobalToastUtils.show(response, (FragmentActivity) getActivityContext());

                    if (response.success) {
                        loadTrackDelayPage(true);
                        allSelected = false;
                        selectAllView.setSelected(false);
                    }
                }

                @Override
                public void onFailure(int i, String errMsg) {
                    super.onFailure(i, errMsg);
                }

                @Override
                public void onSuccess(int i, StationBaseHttpEntity o) {
                    handleReturnResult(i, (StationBaseHttpEntity) o);
                }
            });
        } else if (id == R.id.tv_select_all) {
            // Select-all flips the flag and copies it onto every non-null row, then redraws and
            // recounts.
            allSelected = !allSelected;
            selectAllView.setSelected(allSelected);
            Iterator iterator = NullSafeOps.safeListIterator(items);
            while (iterator.hasNext()) {
                DelayReturnItem item = (DelayReturnItem) iterator.next();
                if (item != null) {
                    item.selected = allSelected;
                }
            }
            adapter.notifyDataChanged();
            updateSelectedCount();
        }
    }

    private void loadFilterData() {
        ManagementModel model = new ManagementModel();
        model.fetchFilterData(new FilterDataCallback() {
            @Override
            public void onFilterDataLoaded(RuralFilterEntity.FilterDictResult response, boolean isCache) {
                if (response == null || response.constantDicts == null) {
                    return;
                }
                Iterator iterator = NullSafeOps.safeListIterator(response.constantDicts);
                while (iterator.hasNext()) {
                    RuralFilterEntity.FilterDictResult.ConstantDict dict =
                            (RuralFilterEntity.FilterDictResult.ConstantDict) iterator.next();
                    // Only the "package_shipping_list" dictionary is used, and the return after it
                    // means a later entry of the same type is never read.
                    if (dict == null || !NullSafeOps.safeStringEquals("package_shipping_list", dict.dictType)) {
                        continue;
                    }
                    filterOptions = dict.constantDictInfoList;

                    // The first option is marked selected when it is present and not null.
                    if (dict.constantDictInfoList != null && NullSafeOps.safeListSize(dict.constantDictInfoList) > 0
                            && NullSafeOps.safeListGet(dict.constantDictInfoList, 0) != null)
                        NullSafeOps.safeListGet(dict.constantDictInfoList, 0).setSelect(true);
                    return;
                }
            }
        });
    }

    /**
     * 加载延迟回传列表
     *
     * @param isRefresh 是否为刷新
     */
    private void loadTrackDelayPage(boolean isRefresh) {
        // A refresh resets the page and clears select-all before the request, so the old rows stay
        // on screen until the response clears them.
        if (isRefresh) {
            pageNo = 1;
            selectAllView.setSelected(false);
            allSelected = false;
        } else {
            // pageNo goes up before the request and is rolled back if the request fails, unless a
            // refresh has reset it meanwhile.
            pageNo++;
        }
        // Captured so onFailure can tell whether a refresh reset pageNo while this request was
        // pending.
        final int requestedPage = pageNo;
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "page_no", pageNo);
        // The 20 here must match the full-page check in handleResponse.
        NullSafeOps.safeHashMapPut(params, "page_size", 20);

        // With no company chosen, or after choosing code "-1", no shipping_code is sent and every
        // company is listed.
        if (!TextUtils.isEmpty(shippingCode)) {
            NullSafeOps.safeHashMapPut(params, "shipping_code", shippingCode);
        }

        RequestUtil.postJsonMap("/logistics/codelivery/package/track_delay/page", null, params, new JsonCallback<DelayReturnResponse>() {
            private void handleResponse(int i, DelayReturnResponse response) {
                super.onSuccess(i, response);

                refreshLayout.setRefreshing(false);

                // On a refresh the old rows are cleared before the response is checked, so a
                // response without success or without items leaves the list empty.
                if (isRefresh) {
                    items.clear();
                    adapter.setData(items);
                    adapter.notifyDataChanged();
                    updateSelectedCount();
                }
                if (!response.success || response.result == null || response.result.items == null) {
                    return;
                }
                // This is measured on the new page alone, before the append: 20 rows keep
                // load-more on, and 13 turn it off.
                boolean hasMore = NullSafeOps.safeListSize(response.result.items) == 20;
                items.addAll(response.result.items);
                adapter.setData(items);
                adapter.setLoaded(true);
                adapter.setLoadMoreEnabled(hasMore);
                adapter.notifyDataChanged();
                if (isRefresh) {
                    recyclerView.scrollToPosition(0);
                }
                updateSelectedCount();
            }

            @Override
            public void onFailure(int i, String errMsg) {
                super.onFailure(i, errMsg);
                refreshLayout.setRefreshing(false);
                // Example: page 3 is requested from 2 and fails, pageNo is still 3, so it goes
                // back to 2. If a refresh set it to 1 meanwhile, 1 does not equal 3 and it is left
                // alone.
                if (!isRefresh && pageNo == requestedPage) {
                    pageNo--;
                }
            }

            @Override
            public void onSuccess(int i, DelayReturnResponse o) {
                handleResponse(i, (DelayReturnResponse) o);
            }
        });
    }

    @Override
    public void onRefresh() {
        loadTrackDelayPage(true);
    }

    @Override
    public void onLoadMore() {
        loadTrackDelayPage(false);
    }

    /**
     * 显示已选中的数量
     */
    private void updateSelectedCount() {
        // Shows "(ticked/total)", for example "(2/15)". Null rows count in the total but never as
        // ticked.
        int trueCount = 0;
        Iterator iterator = NullSafeOps.safeListIterator(items);
        while (iterator.hasNext()) {
            DelayReturnItem item = (DelayReturnItem) iterator.next();
            if (item != null && item.selected) {
                trueCount++;
            }
        }
        NullSafeOps.safeSetText(selectedCountView, "(" + trueCount + "/" + NullSafeOps.safeListSize(items) + ")");
    }

    /**
     * 延迟回传列表响应
     */
    private static class DelayReturnResponse extends StationBaseHttpEntity {
        @SerializedName("result")
        public ItemListBody result;
    }

    private static class ItemListBody {
        @SerializedName("track_delay_package_item_list")
        public List<DelayReturnItem> items;
    }

    private static class DelayReturnItem {
        /**
         * 物流快递编码
         */
        @SerializedName("shipping_code")
        public String shippingCode;

        /**
         * 物流快递名
         */
        @SerializedName("shipping_name")
        public String shippingName;

        /**
         * 物流快递图标
         */
        @SerializedName("shipping_icon")
        public String shippingIcon;

        /**
         * 运单号
         */
        @SerializedName("tracking_number")
        public String trackingNumber;

        /**
         * 操作时间
         */
        @SerializedName("action_time")
        public String actionTime;

        /**
         * 派送操作类型
         */
        @SerializedName("delivery_action_type")
        public String deliveryActionType;

        /**
         * 计划回传时间
         */
        @SerializedName("schedule_return_time")
        public String scheduleReturnTime;

        /**
         * 唯一标识
         */
        @SerializedName("unique_id")
        public String uniqueId;

        /**
         * transient makes Gson skip this field, so every row arrives unticked and the flag lives
         * only on the client.
         */
        transient public boolean selected;
    }


    /**
     * Binds one row and hands its item to the callback on each click.
     */
    private static class DelayReturnAdapter extends ItemViewBinder<DelayReturnItem, DelayReturnViewHolder> {
        private ResultCallback<DelayReturnItem> listener;

        private DelayReturnAdapter(ResultCallback<DelayReturnItem> listener) {
            this.listener = listener;
        }

        @Override
        protected DelayReturnViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return new DelayReturnViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_package_delay_return_item,
                    parent, false));
        }

        @Override
        protected void onBindViewHolder(DelayReturnViewHolder holder, DelayReturnItem item) {
            holder.bind(item);
            // The listener is set again on each bind so a recycled view reports the item it now
            // shows.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.accept(item);
                }
            });
        }
    }


    private static class DelayReturnViewHolder extends RecyclerView.ViewHolder {
        /**
         * 选中控件
         */
        private View checkBox;

        /**
         * 快递公司图标
         */
        private ImageView icon;

        /**
         * 快递名和运单号
         */
        private TextView nameText;

        /**
         * 操作时间
         */
        private TextView timeText;

        /**
         * 计划回传时间
         */
        private TextView returnTimeText;

        public DelayReturnViewHolder(View itemView) {
            super(itemView);


            checkBox = itemView.findViewById(R.id.iv_selected);
            icon = itemView.findViewById(R.id.iv_company_icon);
            nameText = itemView.findViewById(R.id.tv_package_name);
            timeText = itemView.findViewById(R.id.tv_start_time);
            returnTimeText = itemView.findViewById(R.id.tv_return_time);

        }

        /**
         * The name line joins the company name, a space and the tracking number. A name "N" with
         * number "123" gives "N 123", and a missing name gives just "123".
         */
        public void bind(DelayReturnItem item) {
            checkBox.setSelected(item.selected);
            Context context = itemView.getContext();
            GlideUtils.with(context).load(item.shippingIcon).transform(new CircleTransform(context)).into(icon);
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(item.shippingName)) {
                builder.append(item.shippingName).append(" ");
            }
            if (!TextUtils.isEmpty(item.trackingNumber)) {
                builder.append(item.trackingNumber);
            }
            NullSafeOps.safeSetText(nameText, builder);
            NullSafeOps.safeSetText(timeText, item.actionTime);
            NullSafeOps.safeSetText(returnTimeText, item.scheduleReturnTime);
        }
    }

    /**
     * Only scene-3 entities change the filter, and others are ignored. Code "-1" clears
     * shippingCode and restores the "快递公司" label, while any other code becomes shippingCode and
     * shows its description.
     */
    public void onFilterSelected(RuralFilterStringEntity entity) {
        if (entity == null) {
            return;
        }
        boolean hasCode = !TextUtils.equals(entity.getCode(), "-1");

        if (entity.getScene() == 3) {
            if (hasCode) {
                filterView.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                filterView.setText(entity.getDesc());
                shippingCode = entity.getCode();
            } else {
                filterView.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                filterView.setText("快递公司");
                shippingCode = null;
            }
        }
    }

}
