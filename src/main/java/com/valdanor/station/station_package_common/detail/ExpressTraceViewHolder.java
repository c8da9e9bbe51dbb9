/*
 * Renders one trace row. The constructor looks up the time, title, connector line and icon views
 * once, and render fills them from a record: it hides the line below the last row and switches the
 * icon and time colour for the first row. bindData only casts to a record and hands it to the base
 * class, so the visible text comes from render, not from bindData.
 */
package com.valdanor.station.station_package_common.detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.station.R;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

public class ExpressTraceViewHolder extends BaseViewHolder {
    private TextView timeView;
    private TextView titleView;
    private ImageView lineView;
    private ImageView iconView;

    public ExpressTraceViewHolder(View itemView) {
        super(itemView);
        timeView = (TextView) getCachedView(R.id.time);
        titleView = (TextView) getCachedView(R.id.title);
        lineView = (ImageView) getCachedView(R.id.trace_line);
        iconView = (ImageView) getView(R.id.icon);
    }

    public void bindRecord(BasePackageEntity.Record entity) {
        super.bindData(entity);
    }

    @Override
    public void bindData(Object bean) {
        // The cast requires a BasePackageEntity.Record; any other bean type throws
        // ClassCastException here.
        bindRecord((BasePackageEntity.Record) bean);
    }

    public void render(BasePackageEntity.Record entity, boolean isLast, boolean isEarliest) {
        NullSafeOps.safeSetText(titleView, entity.getDisplay());
        // The record's time value is formatted with a fixed year/month/day and 24-hour seconds
        // pattern.
        NullSafeOps.safeSetText(timeView, DateUtil.longToString(entity.getTime(), "yyyy/MM/dd HH:mm:ss"));
        NullSafeOps.safeSetImageVisibility(lineView, isLast ? View.GONE : View.VISIBLE);
        iconView.setImageResource(isEarliest ? R.drawable.icon_express_trace : R.drawable.icon_opera_grey);
        // Both colours are ARGB ints with full alpha; only the first row uses the first one.
        timeView.setTextColor(isEarliest ? 0xFF12CC4E : 0xFF333333);
    }
}
