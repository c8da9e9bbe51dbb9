/*
 * View holder for one track row. It caches the row's text and image views once; bindWithState then
 * fills them from a track entry and styles the row by its place in the list. bindData only casts
 * the entry and forwards it to the base class, so the row views are filled through bindWithState,
 * which TrackInfoAdapter calls.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

public class TrackInfoViewHolder extends BaseViewHolder<Object> {

    private TextView timeText;
    private TextView descText;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView statusText;

    public TrackInfoViewHolder(View itemView) {
        super(itemView);
        timeText = getCachedView(R.id.trace_time);
        descText = getCachedView(R.id.trace_desc);
        leftIcon = getCachedView(R.id.trace_alpha_line);
        rightIcon = getCachedView(R.id.trace_alpha_node);
        statusText = getCachedView(R.id.trace_status);
    }

    public void bindTrackInfo(DetailEntity.ResultDTO.TrackInfosDTO info) {
        super.bindData(info);
    }

    @Override
    public void bindData(Object info) {
        bindTrackInfo((DetailEntity.ResultDTO.TrackInfosDTO) info);
    }

    /**
     * tracks must be non-null. The first row gets the icon_express_trace image and time color
     * 0xFF12CC4E, while the others get the grey icon and 0xFF333333. The trace_alpha_line view is
     * GONE only on the last row.
     */
    public void bindWithState(DetailEntity.ResultDTO.TrackInfosDTO tracks, boolean isLast, boolean isFirst) {
        NullSafeOps.safeSetText(descText, tracks.desc);
        NullSafeOps.safeSetText(timeText, tracks.time);
        NullSafeOps.safeSetText(statusText, tracks.status);
        NullSafeOps.safeSetImageVisibility(leftIcon, isLast ? View.GONE : View.VISIBLE);
        rightIcon.setImageResource(isFirst ? R.drawable.icon_express_trace : R.drawable.icon_opera_grey);
        timeText.setTextColor(isFirst ? 0xFF12CC4E : 0xFF333333);
    }
}
