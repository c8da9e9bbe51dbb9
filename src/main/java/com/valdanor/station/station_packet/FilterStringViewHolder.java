/*
 * Binds one filter option to a text view, showing its description, marking it selected and sizing
 * the text by the description's length.
 */
package com.valdanor.station.station_packet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

/**
 * 筛选项之一
 */
public class FilterStringViewHolder extends BaseViewHolder {
    private TextView descView;
    /**
     * Read by bindEntity and set only through setLargeText, default false. It is separate from the
     * constructor's width flag.
     */
    private boolean largeText;
    /**
     * When the constructor flag is true, the description view is widened to 125dp. Otherwise the
     * layout width is left as inflated.
     */
    public FilterStringViewHolder(View itemView, boolean largeText) {
        super(itemView);
        this.descView = itemView.findViewById(2131363579);
        if (largeText) {
            ViewGroup.LayoutParams lp = descView.getLayoutParams();
            lp.width = ScreenUtil.dip2px(125f);
            descView.setLayoutParams(lp);
        }
    }

    public void setLargeText(boolean enable) {
        this.largeText = enable;
    }

    @Override
    public void bindData(Object data) {
        // Casts without a check, so data must be a FilterStringEntity.
        bindEntity((FilterStringEntity) data);
    }

    public void bindEntity(FilterStringEntity entity) {
        String text = entity.getDesc();
        NullSafeOps.safeSetText(descView, text);

        descView.setSelected(entity.isSelect());
        // Normal mode: more than 6 characters gets 12, otherwise 13, so "ABCDEFG" gets 12 and
        // "ABCDEF" gets 13. Large mode: 6 or more characters gets 17, and shorter text keeps its
        // current size.
        if (!largeText) {
            descView.setTextSize(NullSafeOps.safeStringLength(text) > 6 ? 12 : 13);
        } else if (NullSafeOps.safeStringLength(entity.getDesc()) >= 6) {
            descView.setTextSize(17f);
        }
    }
}
