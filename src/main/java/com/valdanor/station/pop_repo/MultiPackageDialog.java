/*
 * Lets the user pick one package from a list and confirm it, reporting either the chosen packageId
 * or a cancellation through PackageSelectListener. Callers set the listener and list before the
 * view is created; onViewCreated hands the list to PackageAdapter, whose rows call back into
 * onItemSelected to move the single selection. selectedPackageId and selectionConfirmed are shared
 * by the confirm button and onDismiss, which clears both, empties the list and decides whether
 * onCancel is reported.
 */
package com.valdanor.station.pop_repo;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.scan_component.PopRepoEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 多包裹选择弹框
 */
public class MultiPackageDialog extends StationBaseDialog {

    private RecyclerView recyclerView;
    private PackageAdapter adapter;
    private View cancelView;
    private TextView titleView;

    /**
     * Empty or null means nothing is chosen; the confirm button refuses to proceed in that state.
     */
    private String selectedPackageId;
    /**
     * Set only by the confirm button just before onDismiss, so onDismiss can skip onCancel; reset
     * to false afterwards.
     */
    private boolean selectionConfirmed;
    private PackageSelectListener packageSelectListener;
    private List<PopRepoEntity.PopItemInfo> packageList = new ArrayList<>();

    public void setPackageSelectListener(PackageSelectListener packageSelectListener) {
        this.packageSelectListener = packageSelectListener;
    }

    /**
     * The list is kept by reference, not copied, so the caller's list is changed by selection and
     * emptied by onDismiss.
     */
    public void setPackageList(List<PopRepoEntity.PopItemInfo> packages) {
        packageList = packages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.multi_package_dialog, container, false);
    }

    /**
     * Every exit path (confirm, close icon, cancel) goes through here; onCancel fires only when
     * no selection was confirmed.
     */
    @Override
    public void onDismiss() {
        super.onDismiss();
        // Resetting the selection here means a reopened dialog starts with nothing chosen.
        selectedPackageId = "";
        packageList.clear();
        if (packageSelectListener != null && !selectionConfirmed) {
            packageSelectListener.onCancel();
        }
        // Reset after the check so the next session reports cancel again by default.
        selectionConfirmed = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelView = view.findViewById(R.id.cancel);
        recyclerView = view.findViewById(R.id.rv_wp_list);
        View layoutView = view.findViewById(R.id.layout_title);
        SafeCalls.setVisibility(layoutView, View.VISIBLE);
        View closeView = view.findViewById(R.id.img_close);
        View topView = view.findViewById(R.id.top_view);
        // Giving these views a click listener makes them consume taps, so taps on the top area or
        // title do nothing rather than passing through to the parent.
        View.OnClickListener stopClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing to do
            }
        };

        titleView = view.findViewById(R.id.title);
        topView.setOnClickListener(stopClickListener);
        titleView.setOnClickListener(stopClickListener);
        view.findViewById(R.id.pop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection, a toast asks the user to choose a package and the dialog
                // stays open.
                if (TextUtils.isEmpty(selectedPackageId)) {
                    ToastUtil.showToast("请选择包裹");
                } else {
                    if (packageSelectListener != null) {
                        packageSelectListener.onPackageSelected(selectedPackageId);
                    }
                    // Must be set before onDismiss; otherwise onDismiss would also report onCancel
                    // after onPackageSelected.
                    selectionConfirmed = true;
                    onDismiss();
                }
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismiss();
            }
        });
        cancelView.setOnClickListener(v -> this.onCancelClick(v));
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostContext(), RecyclerView.VERTICAL, false));
        adapter = new PackageAdapter(new ItemSelectListener() {
            @Override
            public void onItemSelected(PopRepoEntity.PopItemInfo item) {
                // Clears isSelect on every entry, then puts the tapped item at each position whose
                // packageId matches. For example, tapping B in [A, B, C] leaves only B selected
                // and sets selectedPackageId to B's id. Entries sharing a packageId all get the
                // tapped item.
                for (int pos = 0; pos < SafeCalls.size(packageList); pos++) {
                    PopRepoEntity.PopItemInfo parcelEntity = SafeCalls.get(packageList, pos);
                    parcelEntity.isSelect = false;
                    if (TextUtils.equals(parcelEntity.packageId, item.packageId)) {
                        selectedPackageId = item.packageId;
                        item.isSelect = true;
                        packageList.set(pos, item);
                    }
                }
                // Rebinding redraws every row, so the old checkbox clears and the new one shows as
                // selected.
                adapter.setItems(packageList);
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.setItems(packageList);
        // More than three packages fixes the list at 300dp so it scrolls; three or fewer keep the
        // layout's own height.
        if (packageList != null) {
            int size = SafeCalls.size(packageList);
            if (size > 3) {
                ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                params.height = ScreenUtil.dip2px(300f);
                recyclerView.setLayoutParams(params);
            }
        }
    }

    private void onCancelClick(View v) {
        onDismiss();
    }

    public interface PackageSelectListener {
        void onPackageSelected(String packageId);
        void onCancel();
    }

    private interface ItemSelectListener {
        void onItemSelected(PopRepoEntity.PopItemInfo item);
    }

    /**
     * Displays whatever list setItems last gave it, sharing the dialog's list instance, and sends
     * row taps to the dialog's ItemSelectListener.
     */
    class PackageAdapter extends RecyclerView.Adapter<PackageHolder> {
        private List<PopRepoEntity.PopItemInfo> items = new ArrayList<>();
        private final ItemSelectListener itemSelectListener;

        PackageAdapter(ItemSelectListener listener) {
            this.itemSelectListener = listener;
        }

        void setItems(List<PopRepoEntity.PopItemInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PackageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_package_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(PackageHolder holder, int position) {
            holder.bind(SafeCalls.get(items, position), itemSelectListener);
        }

        @Override
        public int getItemCount() {
            int size = SafeCalls.size(items);
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

    }

    /**
     * Holds one row's views; the checkbox shows the row's isSelect state through its selected
     * flag.
     */
    class PackageHolder extends RecyclerView.ViewHolder {
        private TextView wpInfoView;
        private ImageView checkBox;
        private final TextView userInfoView;
        private final TextView codeView;
        private final View holderView;

        private PackageHolder(View itemView) {
            super(itemView);
            wpInfoView = itemView.findViewById(R.id.wp_info);
            checkBox = itemView.findViewById(R.id.iv_checkbox);
            userInfoView = itemView.findViewById(R.id.user_info);
            codeView = itemView.findViewById(R.id.code);
            holderView = itemView.findViewById(R.id.holder);
            checkBox.setEnabled(true);
        }

        private void bind(PopRepoEntity.PopItemInfo item, ItemSelectListener listener) {
            // Row text joins wpName and waybillCode, then mobile and name, each pair separated by
            // a single space.
            String wpInfo = item.wpName + " " + item.waybillCode;
            SafeCalls.setText(wpInfoView, wpInfo);
            String userInfo = item.mobile + " " + item.name;
            SafeCalls.setText(userInfoView, userInfo);
            checkBox.setSelected(item.isSelect);
            SafeCalls.setText(codeView, item.pickupCode);
            // The listener is replaced on each bind, so a recycled row acts on its current item.
            // Tapping a row that is already selected does nothing, so a selection can be moved but
            // not cleared.
            holderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isSelect && listener != null) {
                        listener.onItemSelected(item);
                    }
                }
            });
        }
    }
}
