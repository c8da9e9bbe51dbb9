/*
 * Dialog fragment that lists printers through a PrinterDialogAdapter and passes the adapter's
 * connected device to an OnPrinterSelectedListener. Callers must call setTrackParams and
 * setPrinterSelectedListener before the view is created, because onViewCreated copies the track
 * parameters into the adapter and may notify the listener at once. refreshPrinters does nothing
 * until onViewCreated has built the adapter. Cancel, a successful confirm and the manager entry
 * all close the dialog with dismissAllowingStateLoss, and onDestroy unregisters the adapter's
 * callback.
 */
package com.valdanor.station.printer.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

import java.util.Map;

public class PrinterListDialog extends StationBaseDialog {

    private View cancelButton;
    private TextView confirmButton;
    private RecyclerView printerList;
    
    private PrinterDialogAdapter printerAdapter;
    private OnPrinterSelectedListener printerSelectedListener;
    /**
     * Tracking parameters forwarded to the adapter and sent with the manager-entry click event;
     * they may be null if never set.
     */
    private Map<String, String> trackParams;
    private LinearLayout managerEntry;

    /**
     * With no listener set, confirm does nothing and the dialog stays open. With a listener but no
     * connected device, it shows a toast and also stays open.
     */
    private void onConfirmClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (printerSelectedListener != null) {
            if (printerAdapter.getConnectedDevice() == null) {
                ToastUtil.showTextCentered(StringResourceUtil.getString(R.string.station_printer_select_printer));
                return;
            }
            printerSelectedListener.onPrinterSelected(printerAdapter.getConnectedDevice());
            dismissAllowingStateLoss();
        }
    }


    private void onCancelClick(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Opens the printer manager route, records the click event with trackParams and then closes
     * the dialog.
     */
    private void onManagerClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        Logger.i("PrinterListDialog", "jump printer_manager.");
        Router.build("printer_manager").go(getContext());
        EventTracker.trackEvent("6366142", trackParams, null, true);
        dismissAllowingStateLoss();
    }

    public void setTrackParams(Map<String, String> trackParams) {
        this.trackParams = trackParams;
    }

    public void setPrinterSelectedListener(OnPrinterSelectedListener printerSelectedListener) {
        this.printerSelectedListener = printerSelectedListener;
    }

    /**
     * Only redraws the adapter's existing data; it has no effect before onViewCreated creates the
     * adapter.
     */
    public void refreshPrinters() {
        if (printerAdapter != null) {
            printerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.station_scan_in_printer_list_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        // When the proxy reports the call as intercepted, the method returns before
        // super.onDestroy and before the adapter callback is unregistered.
        if (EfixPatchProxy.invoke1(this, 1133).intercepted) {
            return;
        }
        super.onDestroy();
        if (printerAdapter != null) {
            printerAdapter.unregisterCallback();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 1123).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        cancelButton = view.findViewById(R.id.tv_cancel);
        confirmButton = view.findViewById(R.id.station_tv_confirm);
        printerList = view.findViewById(R.id.rv_printers);
        managerEntry = view.findViewById(R.id.ll_manager);
        // The manager entry may be absent from the layout, so its listener is attached only when
        // the view is found.
        if (managerEntry != null) {
            managerEntry.setOnClickListener(this::onManagerClick);
        }
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);

        printerList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The adapter is created here, after the listener and track parameters have been set, so a
        // device that is already connected can be reported before the list is shown.
        printerAdapter = new PrinterDialogAdapter(getContext(), printerList);
        printerAdapter.setTrackParams(trackParams);
        // 当前有激活的打印机，直接选中
        if (printerAdapter.getConnectedDevice() != null && printerSelectedListener != null) {
            printerSelectedListener.onPrinterSelected(printerAdapter.getConnectedDevice());
        }
        printerList.setAdapter(printerAdapter);
        printerList.addItemDecoration(new ListDividerDecoration());
    }

    /**
     * Reports the dialog show event each time show is called, before the fragment is added.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        PrintUtils.reportShow("printer_dialog");
        super.show(manager, tag);
    }
}
