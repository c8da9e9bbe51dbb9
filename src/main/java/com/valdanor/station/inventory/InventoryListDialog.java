/*
 * Shows a two-choice dialog whose cancel and confirm buttons report false or true to a
 * SelectionListener and then dismiss; a close button dismisses without reporting. Callers set the
 * listener and the checked state before the view is created, because onViewCreated reads checked
 * once to decide which of the two icons is shown selected.
 */
package com.valdanor.station.inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class InventoryListDialog extends StationBaseDialog {
    private ImageView checkedIcon;
    private ImageView uncheckedIcon;
    private ViewGroup cancelButton;
    private ViewGroup confirmButton;
    /**
     * Read only in onViewCreated, so calling setChecked after the view exists does not update
     * icons already shown.
     */
    private boolean checked;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.station_inventory_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 529).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        uncheckedIcon = (ImageView) view.findViewById(R.id.station_img_unchecked);
        checkedIcon = (ImageView) view.findViewById(R.id.station_img_checked);
        cancelButton = (ViewGroup) view.findViewById(R.id.station_tv_cancel);

        confirmButton = (ViewGroup) view.findViewById(R.id.station_tv_confirm);

        // The cancel button is optional in the layout; without it, only confirm and close can end
        // the dialog.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the view exists still
                    // receives the choice.
                    if (listener != null) {
                        listener.onSelected(false);
                    }
                    dismiss();
                }
            });
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelected(true);
                }
                dismiss();
            }
        });
        // Exactly one of the two icons ends up selected: checked selects checkedIcon, otherwise
        // uncheckedIcon.
        if (checked) {
            checkedIcon.setSelected(true);
            uncheckedIcon.setSelected(false);
        } else {
            checkedIcon.setSelected(false);
            uncheckedIcon.setSelected(true);
        }
        // Closing differs from cancel: it dismisses without calling the listener, so the caller
        // gets no onSelected call at all.
        view.findViewById(R.id.station_close_btn).setOnClickListener(v -> onCloseClicked(v));

    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * May stay null; both click handlers check it before use.
     */
    private SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean b) {
        this.checked = b;
    }

    public interface SelectionListener {
        void onSelected(boolean b);
    }
}
