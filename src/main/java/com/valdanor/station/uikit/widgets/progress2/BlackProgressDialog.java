/*
 * Progress view using the black layout. It shows only the icon, because findText returns null and
 * the tips are never bound.
 */
package com.valdanor.station.uikit.widgets.progress2;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.station.R;

public class BlackProgressDialog extends BaseProgressDialog {
    @Override
    protected int layoutId() {
        return R.layout.uikit_view_progress_dialog_black;
    }

    @Override
    protected ImageView findIcon(View view) {
        return view.findViewById(R.id.station_pb_icon);
    }

    @Override
    @Nullable
    protected TextView findText(View view) {
        // With no text view, bindText in the base class skips the tips.
        return null;
    }
}
