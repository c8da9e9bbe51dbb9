/*
 * Picks its layout from the tips length. attach stores the length in style before the base class
 * inflates, so layoutId and findText see it. Null tips leave style at 0, which gives the black
 * layout with no text view.
 */
package com.valdanor.station.uikit.widgets.progress2;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class MessageProgressDialog extends BaseProgressDialog {

    private int style = 0;

    @Override
    protected int layoutId() {
        if (style == 0) {
            return R.layout.uikit_view_progress_dialog_black;
        }
        // Up to 6 characters uses the normal message layout and 7 or more the large one; a
        // 10-character tip picks the large layout.
        return style > 6 ? R.layout.uikit_view_progress_message_large : R.layout.uikit_view_progress_message;
    }

    @Override
    protected ImageView findIcon(View view) {
        return view.findViewById(R.id.station_pb_icon);
    }

    @Override
    @Nullable
    protected TextView findText(View view) {
        if (style == 0) {
            return null;
        }
        return view.findViewById(R.id.pb_message_text);
    }

    @Override
    public void attach(ViewGroup container, String tips) {
        if (tips != null) {
            style = NullSafeOps.safeStringLength(tips);
        }
        super.attach(container, tips);
    }
}
