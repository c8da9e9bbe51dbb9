/*
 * Shows a drop-down list of time-type choices below an anchor view and reports the chosen item
 * through a callback when the popup closes. The constructor fixes the width, a transparent
 * background and focus. showAtAnchor fills the container with one row per item, separated by thin
 * dividers, and registers the dismiss listener. Tapping a row stores its item and dismisses the
 * popup. The dismiss listener then hands selectedItem to the callback, so closing by any other
 * means delivers the item that matched selectedValue instead.
 */
package com.valdanor.station.station_packet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.station_packet.entity.FilterEntity.TimeTypeItem;

import java.util.List;

public class FilterTimePopup extends PopupWindow {
    /**
     * Row and divider views are appended here by showAtAnchor.
     */
    private ViewGroup container;
    private Context context;
    /**
     * Starts null. It stays null through dismissal if no item's value equals selectedValue and no
     * row is tapped, and in that case the callback receives null.
     */
    private TimeTypeItem selectedItem;
    private boolean wide;

    FilterTimePopup(Context context, boolean wide) {
        super(context);
        this.context = context;

        setAnimationStyle(0);
        // Width is 145dp in wide mode and 128dp otherwise. Height follows the rows.
        setWidth(ScreenUtil.dip2px(wide ? 145f : 128f));
        setClippingEnabled(false);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        View contentView = LayoutInflater.from(context).inflate(R.layout.station_package_time_type_pop, null);
        container = contentView.findViewById(2131364053);
        setContentView(contentView);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        // Outside touches plus focus let a tap outside close the popup, and that close still runs
        // the dismiss listener and the callback.
        setFocusable(true);
        this.wide = wide;
    }

    public void showAtAnchor(View anchor, int selectedValue, List<TimeTypeItem> time_type, Consumer<TimeTypeItem> onSelected) {
        for (int i = 0; i < NullSafeOps.safeListSize(time_type); i++) {
            TimeTypeItem item = NullSafeOps.safeListGet(time_type, i);
            // Null items get neither a row nor a divider.
            if (item == null)
                continue;
            if (selectedValue == item.value) {
                selectedItem = item;
            }

            TextView view = new TextView(context);
            NullSafeOps.safeSetText(view, item.description);
            // Wide mode uses 18dp text and the narrow one 14dp, matching the two popup widths.
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wide ? 18f : 14f);
            // Only the row whose value equals selectedValue gets the highlight colour, and every
            // other row gets the plain colour.
            view.setTextColor(selectedValue == item.value ? 0xffe53b43 : 0xff333333);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = item;
                    dismiss();
                }
            });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT, ScreenUtil.dip2px(44f));
            lp.rightMargin = ScreenUtil.dip2px(20f);
            lp.leftMargin = ScreenUtil.dip2px(20f);
            container.addView(view, lp);

            // A divider follows every index except the last, so three items give three rows and
            // two dividers.
            if (i != NullSafeOps.safeListSize(time_type) - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(0x33000000);
                ViewGroup.MarginLayoutParams lp2 = new ViewGroup.MarginLayoutParams(
                        ViewGroup.MarginLayoutParams.MATCH_PARENT, ScreenUtil.dip2px(0.5f));
                lp2.leftMargin = lp2.rightMargin = ScreenUtil.dip2px(15f);
                container.addView(divider, lp2);
            }
        }

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                onSelected.accept(selectedItem);
            }
        });
        // The dismiss listener is set before showing so that every close reaches onSelected.
        // Offsets are 5dp across and -2dp down, with bottom-right gravity.
        IntentSender.showDropDownWithGravity(this, anchor, ScreenUtil.dip2px(5f), ScreenUtil.dip2px( -2f),  Gravity.BOTTOM | Gravity.RIGHT);
    }
}
