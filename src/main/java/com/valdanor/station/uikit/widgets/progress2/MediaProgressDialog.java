/*
 * Progress view using the media layout. Only the station_pb_icon view is found and no text view,
 * so the tips passed to attach are not shown.
 */
package com.valdanor.station.uikit.widgets.progress2;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.station.R;

public class MediaProgressDialog extends BaseProgressDialog {
    @Override
    protected int layoutId() {
        return R.layout.uikit_view_progress_dialog_media;
    }

    @Override
    protected ImageView findIcon(View view) {
        return view.findViewById(R.id.station_pb_icon);
    }

    @Nullable
    @Override
    protected TextView findText(View view) {
        return null;
    }
}
