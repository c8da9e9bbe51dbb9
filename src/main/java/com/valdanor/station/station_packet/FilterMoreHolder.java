/*
 * Holds the more row that FilterContentAdapter appends when it truncates its list, sets its label
 * and can fix its width.
 */
package com.valdanor.station.station_packet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.station_packet.entity.FilterValueEntity;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

public class FilterMoreHolder extends BaseViewHolder {
    private final TextView titleView;


    /**
     * With fixedWidth the label's width is set to 125dp, converted to pixels through ScreenUtil.
     */
    public FilterMoreHolder(View view, boolean fixedWidth) {
        super(view);
        titleView = view.findViewById(R.id.sl_filter_content_text);
        if (fixedWidth) {
            ViewGroup.LayoutParams params = titleView.getLayoutParams();
            params.width = ScreenUtil.dip2px(125);
            titleView.setLayoutParams(params);
        }
    }

    /**
     * Only value 1 sets the label; any other value leaves whatever text the layout or an earlier
     * bind put there.
     */
    public void bindMore(FilterValueEntity valueEntity) {
        if (valueEntity.value == 1) {
            NullSafeOps.safeSetText(titleView, "更多...");
        }
    }

    @Override
    public void bindData(Object object) {
        // The cast throws ClassCastException for anything that is not a FilterValueEntity.
        this.bindMore((FilterValueEntity) object);
    }
}
