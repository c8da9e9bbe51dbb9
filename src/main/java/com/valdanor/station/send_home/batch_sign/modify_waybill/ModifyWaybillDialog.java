/*
 * Shows a dialog listing package items whose waybill codes can be edited, with a close control
 * that dismisses it. setPackageItems and setListener must be called before the view is created.
 * initViews hands both to a new ModifyWaybillAdapter only once and never updates the adapter
 * afterwards.
 */
package com.valdanor.station.send_home.batch_sign.modify_waybill;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.valdanor.station.R;
import com.valdanor.station.send_home.SendHomeData.PackageItem;
import com.valdanor.station.send_home.batch_sign.BatchSignSingleAdapter.BatchSignCallback;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改运单号弹窗
 */
public class ModifyWaybillDialog extends StationBaseDialog {

    private View closeView;
    private RecyclerView recyclerView;
    private ModifyWaybillAdapter adapter;

    private BatchSignCallback listener;

    /**
     * Starts empty so the adapter always gets a non-null list; a null argument to setPackageItems
     * keeps the current one.
     */
    private List<PackageItem> packageItems = new ArrayList<>();

    public ModifyWaybillDialog() {
    }

    private void initViews(View rootView) {
        closeView = rootView.findViewById(R.id.tv_close_modify);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss lets the close tap dismiss the dialog even after the
                // host's state was saved.
                dismissAllowingStateLoss();
            }
        });
        recyclerView = rootView.findViewById(R.id.rv_modify);
        // The listener is read at this moment, so a later setListener call does not reach this
        // adapter.
        adapter = new ModifyWaybillAdapter(getContext(), listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The dialog's list reference is shared with the adapter, so edits made in the rows change
        // the caller's items.
        adapter.setData(packageItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup viewGroup) {
        View rootView = inflater.inflate(R.layout.dialog_modify_waybill, viewGroup, false);
        initViews(rootView);
        return rootView;
    }

    public void setPackageItems(List<PackageItem> packageItems) {
        if (packageItems != null) {
            this.packageItems = packageItems;
        }
    }

    public void setListener(BatchSignCallback listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 输入法弹出时不调整窗口
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        return dialog;
    }



}
