/*
 * Shows a dialog with a vertical list of WpEntity rows, marks the row whose name equals the
 * selected name, and reports a tapped row to a WpSelectListener. The caller sets the data and
 * listener first; onViewCreated then passes the stored list and name to a WpAdapter once. Each
 * WpViewHolder binds one entity and, when a listener exists, handles its click. The click clears
 * the dismiss listener, reports the name, code and icon, then dismisses. The close view only
 * dismisses.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.content.DialogInterface;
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
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.rural_scan_component.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

public class RuralWpListDialog extends StationBaseDialog {

    private View closeView;
    private RecyclerView recyclerView;
    private WpAdapter adapter;
    private List<WpEntity> wpList;
    /**
     * Compared with each row's wpName through TextUtils.equals, so a null selected name also marks
     * rows whose wpName is null.
     */
    private String selectedName;
    private WpSelectListener listener;

    public void setListener(WpSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the values. The adapter receives them in onViewCreated, so calling this after
     * the view exists does not change the shown rows.
     */
    public void setData(List<WpEntity> wpList, String wpName) {
        this.wpList = wpList;
        this.selectedName = wpName;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.rural_wp_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeView = view.findViewById(R.id.close);
        recyclerView = view.findViewById(R.id.rv_list);
        closeView.setOnClickListener(this::onCloseClicked);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new WpAdapter();
        recyclerView.setAdapter(adapter);

        // A null wpList gives zero rows, because the adapter's getItemCount returns 0 for null.
        adapter.setData(wpList, selectedName);
    }

    private void onCloseClicked(View v) {
        this.dismiss();
    }

    /**
     * Non-static inner class, so bind and onItemClick can read the dialog's listener and call its
     * dismiss.
     */
    class WpViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView nextIcon;
        private ImageView selectIcon;

        private WpViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            nextIcon = itemView.findViewById(R.id.iv_next);
            // The next arrow is hidden once per holder; bind never shows it, so it stays hidden
            // for every row.
            SafeCalls.setVisibility(nextIcon, View.GONE);
            selectIcon = itemView.findViewById(R.id.iv_select);
        }

        void bind(WpEntity wpInfo, String selectedName) {
            // Reset before the match test because holders are recycled. A holder that last showed
            // the selected row would otherwise keep its tick.
            SafeCalls.setVisibility(selectIcon, View.GONE);
            if (wpInfo == null) {
                return;
            }
            if(TextUtils.equals(wpInfo.wpName,selectedName)){
                SafeCalls.setVisibility(selectIcon, View.VISIBLE);
            }
            SafeCalls.setText(nameView, wpInfo.wpName);
            // Without a listener no click handler is attached here, so tapping a row does nothing.
            if (listener != null) {
                itemView.setOnClickListener(v -> {
                    onItemClick(wpInfo, v);
                });
            }
        }

        private void onItemClick(WpEntity wpInfo, View v) {
            // The cast picks the OnDismissListener overload for a null argument. Clearing the
            // listener first means the dismiss below does not trigger a dismiss callback the
            // caller may have set.
            RuralWpListDialog.this.setOnDismissListener((DialogInterface.OnDismissListener) null);
            RuralWpListDialog.this.listener.onWpSelected(wpInfo.wpName, wpInfo.wpCode, wpInfo.icon);
            RuralWpListDialog.this.dismiss();
        }
    }

    /**
     * Keeps its own references to the list and name, which setData fills.
     */
    class WpAdapter extends RecyclerView.Adapter<WpViewHolder> {

        private List<WpEntity> wpList;
        private String selectedName;

        //设置数据
        void setData(List<WpEntity> wpList, String selectedName) {
            this.wpList = wpList;
            this.selectedName = selectedName;
            // Rebinds every visible row, so the tick moves to the row matching the new name.
            this.notifyDataSetChanged();
        }

        @Override
        public WpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WpViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_scan_info_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(WpViewHolder holder, int position) {
            if (wpList != null) {
                // A null entity still reaches bind, which leaves the tick hidden and returns
                // early.
                holder.bind(SafeCalls.get(wpList, position), selectedName);
            }
        }

        @Override
        public int getItemCount() {
            if (wpList != null) {
                return SafeCalls.size(wpList);
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, so a single constant view type is returned.
            return 1;
        }
    }

    /**
     * Only onWpSelected is called from this dialog.
     */
    public interface WpSelectListener {
        void onWpSelected(String wpName, String wpCode, String icon);

        void onCancel();
    }
}
