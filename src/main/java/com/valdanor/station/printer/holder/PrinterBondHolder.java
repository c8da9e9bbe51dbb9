/*
 * Binds a discoverable but unbonded printer row showing its name. Clicking anywhere on the row
 * asks the underlying Bluetooth device to start bonding.
 */
package com.valdanor.station.printer.holder;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

public class PrinterBondHolder extends BaseViewHolder<Object> implements View.OnClickListener {
    public final TextView nameView;
    PrinterDevice printer;

    public PrinterBondHolder(View view) {
        super(view);

        nameView = getCachedView(R.id.station_tv_name);
        view.setOnClickListener(this);
    }

    @Override
    public void bindData(Object o) {
        bindPrinter((PrinterDevice) o);
    }

    public void bindPrinter(PrinterDevice data) {
        super.bindData(data);
        printer = data;
        if (data == null) {
            return;
        }
        NullSafeOps.safeSetText(nameView, printer.getDisplayName());

    }

    /**
     * The holder is its own click listener. Any exception from createBond, including one caused by
     * a null bound printer, is caught and reported only as a long failure toast.
     */
    @Override
    public void onClick(View v) {
        try {
            printer.getDevice().createBond();
        } catch (Exception e) {
            Toast.makeText(itemView.getContext(), "连接失败", Toast.LENGTH_LONG).show();
        }
    }
}
