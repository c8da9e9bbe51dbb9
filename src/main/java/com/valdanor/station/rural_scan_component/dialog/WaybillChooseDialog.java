/*
 * Lists waybill items in a RecyclerView through MultiChooseAdapter so the user can pick one or
 * close. setListener hands the same listener to the adapter, so the adapter and the dialog's
 * cancel button report to one place. Because setWaybills and setListener work on the adapter made
 * in the constructor, both can be called before the view exists. onViewCreated then attaches that
 * adapter and refreshes it.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

public class WaybillChooseDialog extends StationBaseDialog {

    public interface OnWaybillSelectedListener {
        void onWaybillSelected(ScanUploadItemEntity entity);
    }

    private MultiChooseAdapter adapter;
    private OnWaybillSelectedListener listener;
    private View cancelButton;
    private RecyclerView recyclerView;

    /**
     * The adapter exists from construction on, so the setters work on it even before the dialog is
     * shown.
     */
    public WaybillChooseDialog() {
        adapter = new MultiChooseAdapter();
    }

    /**
     * Reports null so the caller learns that no waybill was chosen, then closes.
     */
    private void onCloseClick(View v) {
        if (listener!=null) {
            listener.onWaybillSelected(null);
        }
        dismiss();
    }

    public void setListener(OnWaybillSelectedListener listener) {
        this.listener = listener;
        // The same listener object goes to the adapter, so rows report through the caller's
        // callback directly.
        adapter.setSelectionListener(this.listener);
    }

    public void setWaybills(List<ScanUploadItemEntity> waybills) {
        adapter.setItems(waybills);
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(R.layout.rural_waybill_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = view.findViewById(R.id.cancel_button);
        recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Refreshes the rows so items given through setWaybills before the view was built are
        // shown.
        adapter.notifyDataSetChanged();
        cancelButton.setOnClickListener(this::onCloseClick);
    }
}
