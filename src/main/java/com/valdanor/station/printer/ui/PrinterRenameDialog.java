/*
 * Dialog with a text field prefilled with the printer's display name. Confirming passes the device
 * and the typed text to the PrintErrorListener's onPrintFailed. The close icon, confirm and cancel
 * each dismiss the dialog.
 */
package com.valdanor.station.printer.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.biztools.utils.print.listener.PrintErrorListener;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class PrinterRenameDialog extends StationBaseDialog implements View.OnClickListener {

    private PrinterDevice device;
    private PrintErrorListener callback;
    private EditText nameInput;
    private TextView confirmButton;
    private View cancelButton;

    /**
     * Same as showRenameDialogWithTag with a null fragment tag.
     */
    public static void showRenameDialog(PrinterDevice device, FragmentManager fm, PrintErrorListener callback) {
        showRenameDialogWithTag(device, fm, null, callback);
    }

    public static void showRenameDialogWithTag(PrinterDevice device, FragmentManager fm, String tag, PrintErrorListener callback) {
        PrinterRenameDialog dialog = new PrinterRenameDialog();
        dialog.setDevice(device);
        dialog.setCallback(callback);
        // setDevice must run before show, because onViewCreated reads device without a null check.
        dialog.show(fm, tag);
    }

    public void setDevice(PrinterDevice device) {
        this.device = device;
    }

    public void setCallback(PrintErrorListener callback) {
        this.callback = callback;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.station_printer_rename_dialog, parent, false);
        nameInput = root.findViewById(R.id.et_printer_name);
        confirmButton = root.findViewById(R.id.tv_rename_ok);
        cancelButton = root.findViewById(R.id.ll_rename_cancel);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the patch proxy reports the call as handled, the listeners and the prefilled name
        // below are skipped.
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 1168).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        View iv_close_dialog = view.findViewById(R.id.iv_close_dialog);
        // Unlike the other views, the close icon is looked up with a null check, so a layout
        // without it still works.
        if (iv_close_dialog != null) {
            iv_close_dialog.setOnClickListener(this);
        }
        // nameInput gets this listener, but onClick has no branch for its id, so tapping the field
        // does nothing extra.
        nameInput.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        String name = device.getDisplayName();
        // TextUtils.isEmpty also catches null, so a missing name leaves the field as the layout
        // has it.
        if (!TextUtils.isEmpty(name)) {
            nameInput.setText(name);
            // Puts the cursor after the last character. A 6-character name places it at 6.
            IntentSender.setSelectionSafe(nameInput, NullSafeOps.safeStringLength(name));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close_dialog) {
            dismiss();
        } else if (id == R.id.tv_rename_ok) {
            if (callback != null) {
                // The text is passed as typed, with no trimming or empty check. The dialog closes
                // even when there is no callback.
                callback.onPrintFailed(device, nameInput.getText().toString());
            }
            dismiss();
        } else if (id == R.id.ll_rename_cancel) {
            dismiss();
        }
    }

}
