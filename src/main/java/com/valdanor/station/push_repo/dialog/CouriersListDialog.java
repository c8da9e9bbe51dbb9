/*
 * Shows a dialog listing couriers as rows, reports the tapped courier to a listener and then
 * closes. The caller passes the list and the selected courier id through setCouriers before the
 * view exists. onViewCreated builds the vertical RecyclerView and hands the stored list to the
 * inner adapter. Each row marks its icon as selected when its courier_id equals selectedCourierId,
 * which the inner classes read from the enclosing dialog.
 */
package com.valdanor.station.push_repo.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.entity.CouriersEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 快递员列表弹窗
 */
public class CouriersListDialog extends StationBaseDialog {

    /**
     * Called once for each tap that is not throttled, just before the dialog dismisses itself.
     */
    public interface OnCourierSelectedListener {
        void onCourierSelected(CouriersEntity couriersEntity);
    }

    private View backButton;

    private RecyclerView courierRecyclerView;

    private CourierAdapter courierAdapter;

    /**
     * Read by every row during bind to decide which icon shows as selected.
     */
    long selectedCourierId;

    private OnCourierSelectedListener listener;

    /**
     * Holds the list only until onViewCreated gives it to the adapter. Calling setCouriers after
     * that changes this field but not the adapter's list.
     */
    private List<CouriersEntity> couriers;

    class CourierAdapter extends RecyclerView.Adapter<CourierViewHolder> {

        private List<CouriersEntity> couriers = new ArrayList<>();

        @Override
        public int getItemCount() {
            // When the patch proxy reports the call as handled, its result replaces the normal
            // count.
            PatchResult patchResult = EfixPatchProxy.invoke1(this, 1350);
            if (patchResult.handled) {
                return (Integer) patchResult.result;
            }
            // A null list gives zero rows.
            return couriers == null? 0: NullSafeOps.safeListSize(couriers);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, so a single constant view type is enough.
            return 1;
        }

        /**
         * Keeps a reference to the caller's list without copying it and redraws every row.
         */
        void setCouriers(List<CouriersEntity> couriers) {
            this.couriers = couriers;

            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public CourierViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new CourierViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.station_scan_in_holder_wp, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CourierViewHolder courierViewHolder, int position) {
            courierViewHolder.bind(NullSafeOps.safeListGet(couriers, position));
        }
    }

    class CourierViewHolder extends RecyclerView.ViewHolder {

        private TextView courierNameText;
        private ImageView selectedIcon;

        private CourierViewHolder(View itemView) {
            super(itemView);
            courierNameText = itemView.findViewById(R.id.wp_name_text);
            selectedIcon = itemView.findViewById(R.id.pic_icon);
        }

        /**
         * Throttled taps are ignored. Otherwise the listener receives the courier first and then
         * the dialog closes.
         */
        private void onCourierClicked(CouriersEntity couriersEntity, View v) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            listener.onCourierSelected(couriersEntity);
            dismiss();
        }


        void bind(CouriersEntity couriersEntity) {
            NullSafeOps.safeSetText(courierNameText, couriersEntity.courier_name);
            // Both branches set the state so that a recycled row never keeps a selection mark from
            // another courier.
            if (selectedCourierId == couriersEntity.courier_id) {
                selectedIcon.setSelected(true);
            } else {
                selectedIcon.setSelected(false);
            }

            // Without a listener, this bind sets no click handler.
            if (listener != null) {
                itemView.setOnClickListener(

                        v ->
                                onCourierClicked(couriersEntity, v)

                );
            }

        }

    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onBackClicked(View view) {
        dismiss();
    }

    public void setOnCourierSelectedListener(OnCourierSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置快递员
     *
     * @param couriers          快递员列表
     * @param selectedCourierId 当前选中
     */
    public void setCouriers(List<CouriersEntity> couriers, long selectedCourierId) {
        this.selectedCourierId = selectedCourierId;
        this.couriers = couriers;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.station_couriers_list_dialog, viewGroup, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        // When the patch proxy handles the call, all setup is skipped, including
        // super.onViewCreated.
        if (EfixPatchProxy.invoke3(view, bundle, this, 1351).handled) {
            return;
        }
        super.onViewCreated(view, bundle);
        backButton = view.findViewById(R.id.station_pick_up_back_icon);
        courierRecyclerView = view.findViewById(R.id.couriers_list_recycler_view);
        // Two views close the dialog: the optional back icon and city_choose_back, which the
        // layout must contain because it is used without a null check.
        if (backButton != null) {
            backButton.setOnClickListener(this::onCloseClicked);
        }
        courierRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false));
        courierAdapter = new CourierAdapter();


        view.findViewById(R.id.city_choose_back).setOnClickListener(this::onBackClicked);

        // The adapter is attached before its data is set, so notifyDataSetChanged inside
        // setCouriers lays out the stored couriers.
        courierRecyclerView.setAdapter(courierAdapter);


        courierAdapter.setCouriers(couriers);
    }
}
