/*
 * Default progress view with the transparent layout that shows only an icon; the controller also
 * falls back to it when it cannot create the requested class.
 */
package com.valdanor.station.uikit.widgets.progress2;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.station.R;

/**
 * Loading
 */
public class ProgressDialog extends BaseProgressDialog {

    @Override
    protected int layoutId() {
        return R.layout.uikit_view_progress_dialog;
    }

    @Override
    protected ImageView findIcon(View view) {
        return view.findViewById(R.id.station_pb_icon);
    }

    @Override
    @Nullable
    protected TextView findText(View view) {
        return null;
    }
}
