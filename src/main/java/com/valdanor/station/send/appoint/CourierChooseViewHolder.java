/*
 * Shows a three-column grid of couriers for the user to pick one. Choosing an entry, or tapping
 * the empty area, hides the view and forwards the choice to the listener set by
 * setOnDialogShowListener; the empty area passes null as the courier. The list comes from
 * CourierApi.queryCouriers and gets a "全部" entry with an empty id at the front before
 * CourierAdapter receives it. The ab_wait_rm_refresh_emp_23800 switch decides which path loads it:
 * when on, initViews loads it at construction; when off, only refreshCouriers does. selectCourier
 * marks the chosen entry and shows or hides the view.
 */
package com.valdanor.station.send.appoint;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

import java.util.HashMap;
import java.util.List;

public class CourierChooseViewHolder extends LinearLayout {

    private CourierAdapter adapter;
    /**
     * Holds the list last handed to the adapter, including the leading "全部" entry.
     */
    List<CourierListResponse.CourierInfo> couriers;

    /**
     * Receives every pick; it must be set before the user taps, since both click paths call it
     * without a null check.
     */
    CourierAdapter.OnItemClickListener listener;

    public CourierChooseViewHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CourierChooseViewHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.courier_select_layout, this, true);
        RecyclerView courierRecyclerView = root.findViewById(R.id.courier_recyclerview_choose_take);
        if(root.findViewById(R.id.fl_empty_view) != null) {
            // The empty area is optional in the layout; tapping it hides the view first and then
            // reports null as the courier.
            root.findViewById(R.id.fl_empty_view).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVisibility(GONE);
                    listener.onItemClick(root, null);
                }
            });
        }
        // The decoration is given the same span count of 3 as the layout manager below; the two
        // must match, or the offsets it derives from position % spanCount will not line up with
        // the real columns.
        courierRecyclerView.addItemDecoration(new GridSpaceItemDecoration(3, ScreenUtil.dip2px(8.0f),
                ScreenUtil.dip2px(8.0f)));
        courierRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        adapter = new CourierAdapter();
        adapter.setItemClickListener(new CourierAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, CourierListResponse.CourierInfo courierInfo) {
                // Item picks call the listener before hiding, the reverse of the empty-area order.
                listener.onItemClick(view, courierInfo);
                setVisibility(GONE);
            }
        });
        courierRecyclerView.setAdapter(adapter);

        // refreshCouriers checks the same switch with the opposite sense, so while it is on the
        // list is requested here and refreshCouriers sends nothing.
        if(AbTest.isTrue("ab_wait_rm_refresh_emp_23800", false)) {
            List<CourierListResponse.CourierInfo> couriers = this.couriers;
            if(couriers == null || NullSafeOps.safeListSize(couriers) == 0) {
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safeHashMapPut(params, "filter_leave", String.valueOf(false));
                // filter_leave is sent as the string "false"; the reply is applied asynchronously,
                // and a null reply leaves the adapter unchanged.
                CourierApi.queryCouriers(params, this::applyCourierListAfterLoad);
            } else {
                adapter.setCouriers(this.couriers);
            }
        }
    }

    /**
     * 应用员工列表
     */
    private void applyCourierList(List<CourierListResponse.CourierInfo> couriers) {
        if(couriers != null) {
            this.couriers = couriers;
            // The list from the response is modified in place: the "全部" entry with an empty id
            // goes to index 0, so [A, B] becomes [全部, A, B] and the grid shows it first.
            NullSafeOps.safeListAdd(couriers, 0, new CourierListResponse.CourierInfo("全部", ""));
            adapter.setCouriers(this.couriers);
        }
    }

    private void applyCourierListAfterLoad(List<CourierListResponse.CourierInfo> couriers) {
        if(couriers != null) {
            this.couriers = couriers;
            NullSafeOps.safeListAdd(couriers, 0, new CourierListResponse.CourierInfo("全部", ""));
            adapter.setCouriers(this.couriers);
        }
    }

    /**
     * info may be null, which the adapter treats as "全部" being selected; isRefresh only decides
     * whether the view is shown.
     */
    public void selectCourier(boolean isRefresh, CourierListResponse.CourierInfo info) {
        adapter.setSelectedCourier(info);
        if(isRefresh) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    public void refreshCouriers() {
        PLog.i("CourierChooseViewHolder", "requestEmpAndUpdate");
        // Does nothing while the switch is on, because initViews already requested the list.
        if(!AbTest.isTrue("ab_wait_rm_refresh_emp_23800", false)) {
            HashMap<String, String> params = new HashMap<>();
            NullSafeOps.safeHashMapPut(params, "filter_leave", String.valueOf(false));
            CourierApi.queryCouriers(params, this::applyCourierList);
        }
    }

    public void setOnDialogShowListener(CourierAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows courier names in cells and marks one as selected by comparing empId with
     * selectedCourier; taps are resolved against the current couriers list.
     */
    public static class CourierAdapter extends RecyclerView.Adapter<CourierAdapter.CourierItemViewHolder> {
        List<CourierListResponse.CourierInfo> couriers;
        private OnItemClickListener listener;
        private CourierListResponse.CourierInfo selectedCourier;

        @Override
        public int getItemCount() {
            PatchResult patchResult = EfixPatchProxy.intercept(this, 2559);
            if (patchResult.handled) {
                return (Integer) patchResult.result;
            }
            // A null list counts as zero items, so the grid stays empty until setCouriers is
            // called.
            return couriers == null ? 0 : NullSafeOps.safeListSize(couriers);
        }

        @Override
        public CourierItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so layout_ attributes on the item's root element are not
            // applied.
            View itemRoot = LayoutInflater.from(parent.getContext()).inflate(R.layout.courier_item_recyclerview, null);
            final CourierItemViewHolder holder = new CourierItemViewHolder(itemRoot);
            holder.rootView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The position is read at tap time rather than captured at bind time, so the
                    // courier looked up matches the list as it is when tapped.
                    int position = holder.getAdapterPosition();
                    CourierListResponse.CourierInfo courierInfo = couriers != null ? NullSafeOps.safeListGet(couriers, position) : null;
                    listener.onItemClick(view,  courierInfo);
                }
            });
            return holder;
        }

        public void setSelectedCourier(CourierListResponse.CourierInfo info) {
            this.selectedCourier = info;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(CourierItemViewHolder holder, int position) {
            if(couriers != null) {
                CourierListResponse.CourierInfo courierInfo = NullSafeOps.safeListGet(couriers, position);
                // A matching empId wins; with no selection, the "全部" entry with an empty id is
                // highlighted, so a null selectedCourier and the entry ("全部", "") give a selected
                // cell.
                if (selectedCourier != null && TextUtils.equals(selectedCourier.empId, courierInfo.empId)) {
                    holder.nameView.setSelected(true);
                } else if (selectedCourier == null && TextUtils.isEmpty(courierInfo.empId) && TextUtils.equals("全部", courierInfo.empName)) {
                    holder.nameView.setSelected(true);
                } else {
                    holder.nameView.setSelected(false);
                }

                NullSafeOps.safeSetText(holder.nameView, courierInfo.empName);
            }
        }

        public void setItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Keeps the list itself, not a copy, and redraws every cell.
         */
        public void setCouriers(List<CourierListResponse.CourierInfo> couriers) {
            this.couriers = couriers;
            notifyDataSetChanged();
        }

        class CourierItemViewHolder extends RecyclerView.ViewHolder {
            private View rootView;
            private TextView nameView;

            public CourierItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                nameView = itemView.findViewById(R.id.tv_item_courier_name);
            }
        }

        public interface OnItemClickListener {

            /**
             * 点击事件
             */
            void onItemClick(View itemView, CourierListResponse.CourierInfo courierInfo);
        }
    }
}
