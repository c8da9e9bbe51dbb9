/*
 * Shows a list of WpEntity items in a dialog and reports the one the user picks. Before the view
 * is created, callers set the list, the selected code and the editable flag through setData, plus
 * a WpSelectListener. onViewCreated wires the close button and the mask to dismiss and hands the
 * list to WpAdapter. Each WpHolder marks the row whose wpCode matches selectedWpCode. On click, it
 * either reports the pick at once or, when replacing an existing selection in editable mode, first
 * asks for confirmation in a StandardNormalDialog.
 */
package com.valdanor.station.uikit.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.entity.WpEntity;

import java.util.ArrayList;
import java.util.List;

public class WpListDialog extends StationBaseDialog {
    private RecyclerView wpRecycler;
    private WpListDialog.WpAdapter wpAdapter;
    private List<WpEntity> wpList = new ArrayList<>();
    private String selectedWpCode;
    private boolean editable;
    private WpListDialog.WpSelectListener listener;
    private View maskView;
    private View topSpacer;
    private LinearLayout listContainer;

    public void setOnWpSelectListener(WpListDialog.WpSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The list is stored by reference and later given to the adapter as is; it is read when the
     * view is created.
     */
    public void setData(List<WpEntity> wpList, String selectedWpCode,boolean editable) {
        this.wpList = wpList;
        this.selectedWpCode = selectedWpCode;
        this.editable=editable;
    }

    /**
     * Changes which row shows as checked only on the next bind; the adapter is not notified here.
     */
    public void setSelectedWpCode(String selectedWpCode) {
        this.selectedWpCode = selectedWpCode;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(R.layout.station_scan_in_wp_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        maskView = view.findViewById(R.id.mask_view);
        wpRecycler = view.findViewById(R.id.wp_recycler);
        View closeBtn = view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        topSpacer = view.findViewById(R.id.top_spacer);
        listContainer = view.findViewById(R.id.list_container);

        // In read-only mode the spacer gets weight 1 and the list container weight 4, which
        // changes how space is split between them.
        if (!editable) {
            LinearLayout.LayoutParams spacerParams = (LinearLayout.LayoutParams) topSpacer.getLayoutParams();
            spacerParams.weight = 1;
            LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listContainer.getLayoutParams();
            listParams.weight = 4;
        }

        // Tapping the mask or the close button is a plain dismiss, which reaches the dismiss
        // listener. A selection clears that listener first.
        maskView.setOnClickListener((v) -> onMaskClick(v));
        wpRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        wpAdapter = new WpListDialog.WpAdapter();
        wpRecycler.setAdapter(wpAdapter);
        wpAdapter.setWpList(wpList);
    }

    private void onMaskClick(View v) {
        dismiss();
    }

    public interface WpSelectListener {
        void onWpSelected(WpEntity wp);

        default void onCancelled() {
        }
    }

    class WpAdapter extends RecyclerView.Adapter {

        private List<WpEntity> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Keeps the caller's list itself rather than a copy.
         */
        void setWpList(List<WpEntity> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        public WpListDialog.WpHolder createHolder(ViewGroup parent, int viewType) {
            return new WpListDialog.WpHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.station_scan_in_holder_wp, parent, false));
        }

        public void bindHolder(WpListDialog.WpHolder holder, int position) {
            // bind returns early on a null entity, leaving the row as it was.
            holder.bind(NullSafeOps.safeListGet(items, position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((WpListDialog.WpHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    class WpHolder extends RecyclerView.ViewHolder {
        private TextView wpNameView;
        private ImageView checkIcon;

        private WpHolder(View view) {
            super(view);
            wpNameView = view.findViewById(R.id.wp_name);
            checkIcon = view.findViewById(R.id.wp_check_icon);
        }

        void bind(WpEntity wpEntity) {
            if (wpEntity == null) {
                return;
            }
            NullSafeOps.safeSetText(wpNameView, wpEntity.wpName);
            // The check icon's selected state is set on every bind, so recycled rows do not keep
            // an old check.
            if (TextUtils.equals(selectedWpCode, wpEntity.wpCode)) {
                checkIcon.setSelected(true);
            } else {
                checkIcon.setSelected(false);
            }
            // Click handlers are attached only if a listener is set when the row is bound.
            if (listener != null) {
                itemView.setOnClickListener(v -> onItemClick(wpEntity, v));
            }
        }

        private void onItemClick(WpEntity wpEntity, View view) {
            if (ClickThrottle.isThrottled()) return;
            // Confirmation is asked for only when the pick differs from a non-empty current
            // selection and the list is editable. Picking the current row, picking when nothing is
            // selected, or picking in read-only mode selects at once.
            if (!TextUtils.equals(selectedWpCode, wpEntity.wpCode) && !TextUtils.isEmpty(selectedWpCode) && editable) {
                StandardNormalDialog modifyDialog = new StandardNormalDialog();
                modifyDialog.setContent(SafeCalls.formatSafely("确认修改为%s吗？", wpEntity.wpName), null, "确认", "取消");
                modifyDialog.setListener(() -> confirmSelection(wpEntity));
                modifyDialog.show(getFragmentManager(), "WpModifyDialog");
            } else {
                // Clearing the dismiss listener first keeps the dismiss below from also being
                // reported to it. fromUser marks the entity as picked by the user.
                setOnDismissListener(null);
                wpEntity.fromUser = true;
                listener.onWpSelected(wpEntity);
                dismiss();
            }
        }

        /**
         * Runs from the confirmation dialog's listener and repeats the direct-selection steps, so
         * this dialog closes only after the user confirms.
         */
        private boolean confirmSelection(WpEntity wp) {
            setOnDismissListener(null);
            wp.fromUser = true;
            listener.onWpSelected(wp);
            dismiss();
            return true;
        }
    }
}
