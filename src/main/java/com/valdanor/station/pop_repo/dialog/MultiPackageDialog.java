/*
 * Shows a list of packages in a dialog, lets the user pick one, and reports the chosen package id
 * through OnPackageConfirmListener. The caller sets the listener and the list before the view is
 * built. onViewCreated wires the buttons, builds PackageAdapter over that same list and caps the
 * list height. A row tap goes from PackageViewHolder to the select callback, which rewrites the
 * isSelect flags in the shared list, records selectedPackageId and redraws. Confirm needs a
 * selection, notifies the listener, then dismisses; dismiss() clears the selection and the list
 * and calls onDismissed.
 */
package com.valdanor.station.pop_repo.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.scan_component.PopRepoEntity.PopItemInfo;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiPackageDialog extends StationBaseDialog {

    public interface OnPackageConfirmListener {
        void onPackageConfirmed(String packageId);

        /**
         * 弹框消失
         */
        default void onDismissed() {

        }
    }

    private View closeView;
    private RecyclerView recyclerView;

    private TextView titleView;

    private PackageAdapter adapter;

    public MultiPackageDialog() {
        packages = new ArrayList<>();
    }

    @Nullable
    private OnPackageConfirmListener confirmListener;

    /**
     * Empty or null means nothing is picked; confirm refuses to proceed in that case, and dismiss
     * resets it to empty.
     */
    private String selectedPackageId;

    /**
     * Held by reference, not copied, because setPackages only assigns it. Selection flags are
     * written into these objects, and dismiss clears this very list, so the caller's list is
     * emptied too.
     */
    private List<PopItemInfo> packages;

    private void onCloseClicked(View v) {
        dismiss();
    }

    public void setConfirmListener(OnPackageConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setPackages(List<PopItemInfo> packages) {
        this.packages = packages;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Reset after super.dismiss so a reused dialog starts with no selection and an empty list.
        // The listener hears onDismissed last, and on the confirm path that comes after
        // onPackageConfirmed.
        selectedPackageId = "";
        if (packages != null) {
            packages.clear();
        }
        if (confirmListener != null) {
            confirmListener.onDismissed();
        }
    }

    @Override
    public View initView(LayoutInflater i, ViewGroup container) {
        return i.inflate(R.layout.multi_package_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeView = view.findViewById(R.id.closeView);
        recyclerView = view.findViewById(R.id.recyclerView);
        View headerView = view.findViewById(R.id.ll_header);
        if (headerView != null) {
            NullSafeOps.setViewVisibility(headerView, View.VISIBLE);
        }
        View backView = view.findViewById(R.id.ic_back);
        View pageBg = view.findViewById(R.id.ll_page);

        View.OnClickListener emptyClickListener = v -> {
            //阻止点击事件触发dismiss
        };
        titleView = view.findViewById(R.id.tv_title);

        pageBg.setOnClickListener(emptyClickListener);
        titleView.setOnClickListener(emptyClickListener);

        View confirmView = view.findViewById(R.id.confirmView);
        confirmView.setOnClickListener(v -> {
            // Without a pick, a centered toast is shown and the dialog stays open.
            if (TextUtils.isEmpty(selectedPackageId)) {
                ToastUtil.showTextCentered("请选择包裹");
                return;
            }

            if (confirmListener != null) {
                confirmListener.onPackageConfirmed(selectedPackageId);
            }
            // Dismiss runs after the callback, so the id is handed over before dismiss empties
            // selectedPackageId.
            dismiss();
        });

        backView.setOnClickListener(v -> dismiss());

        closeView.setOnClickListener(this::onCloseClicked);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Select callback: it clears isSelect on every entry, then for the entry whose packageId
        // matches the tapped item it stores that id, marks the tapped object selected and puts it
        // into that slot, so one row stays selected. Example: with rows A, B and C and B tapped,
        // the flags end as false, true, false and selectedPackageId holds B's id.
        adapter = new PackageAdapter(popItemInfo -> {
            if (packages == null) {
                return;
            }
            for (int i = 0; i < NullSafeOps.safeListSize(packages); i++) {
                PopItemInfo info = NullSafeOps.safeListGet(packages, i);
                info.isSelect = false;
                if (TextUtils.equals(info.packageId, popItemInfo.packageId)) {
                    selectedPackageId = popItemInfo.packageId;
                    popItemInfo.isSelect = true;
                    packages.set(i, popItemInfo);
                }
            }
            // The adapter already shares this list, so this call mainly triggers a full redraw of
            // the new flags.
            adapter.setItems(packages);
            adapter.notifyDataSetChanged();
        });
        recyclerView.setAdapter(adapter);

        adapter.setItems(packages);
        // More than three packages fixes the list height at 300dp, converted to pixels; with three
        // or fewer the layout's own height is kept. Example: four packages give a list 300dp tall
        // that scrolls.
        if (packages != null && NullSafeOps.safeListSize(packages) > 3) {
            int maxHeight = ScreenUtil.dip2px(300);
            //设置最大高度
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = maxHeight;
            recyclerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Renders the shared package list with one row layout, and forwards taps to the select
     * callback given at construction.
     */
    class PackageAdapter extends RecyclerView.Adapter<PackageViewHolder> {

        private List<PopItemInfo> items;
        private final OnPackageSelectListener selectListener;

        PackageAdapter(OnPackageSelectListener selectListener) {
            this.selectListener = selectListener;
            items = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Stores the given list reference, so later changes to that list show on the next redraw.
         */
        void setItems(List<PopItemInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_package_holder, parent, false);
            return new PackageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PackageViewHolder holder, int position) {
            holder.bind(NullSafeOps.safeListGet(items, position), selectListener);
        }
    }

    private interface OnPackageSelectListener {
        void onPackageSelected(PopItemInfo info);
    }

    class PackageViewHolder extends RecyclerView.ViewHolder {
        private TextView infoText;
        private ImageView selectIcon;
        private final TextView contactText;
        private final TextView pickupCodeText;
        private final View clickTarget;

        private PackageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.infoText = itemView.findViewById(R.id.pkg_info_text);
            this.selectIcon = itemView.findViewById(R.id.iv_select);
            this.contactText = itemView.findViewById(R.id.tv_contact);
            this.pickupCodeText = itemView.findViewById(R.id.tv_pickupcode);
            clickTarget = itemView.findViewById(R.id.v_click);
            if (selectIcon != null) {
                selectIcon.setEnabled(true);
            }
        }

        /**
         * Fills the waybill, contact and pickup-code texts and the select icon state from the item
         * each time a recycled holder is rebound.
         */
        private void bind(PopItemInfo info, OnPackageSelectListener listener) {
            NullSafeOps.safeSetText(infoText, info.wpName + " " + info.waybillCode);
            String str = info.mobile + " " + info.name;
            NullSafeOps.safeSetText(contactText, str);
            if (selectIcon != null) {
                selectIcon.setSelected(info.isSelect);
            }
            NullSafeOps.safeSetText(pickupCodeText, info.pickupCode);

            clickTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected returns here, so the list is not
                    // rewritten or redrawn.
                    if (info.isSelect) {
                        return;
                    }
                    if (listener != null) {
                        listener.onPackageSelected(info);
                    }
                }
            });
        }
    }
}
