/*
 * Shows the chosen courier's name beside an arrow; each tap flips the selected state of both views
 * and reports the new value to the consumer.
 */
package com.valdanor.station.send.appoint;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;

public class CourierStatusOperateView extends RelativeLayout {

    private TextView nameView;
    private ImageView iconView;
    private ResultCallback<Boolean> consumer;

    /**
     * Mirrors the selected state of nameView and iconView; only setSelectState writes it.
     */
    boolean selected = false;

    public CourierStatusOperateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CourierStatusOperateView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CourierStatusOperateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_courier_select_parent, this, true);
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state flips before the consumer runs, so a tap while false sends true. The
                // consumer must be set first, since it is called without a check.
                setSelectState(!selected);
                consumer.accept(selected);
            }
        });
        nameView = root.findViewById(R.id.tv_courier_name);
        iconView = root.findViewById(R.id.ic_courier_arrow);
    }

    public void setConsumer(ResultCallback<Boolean> consumer) {
        this.consumer = consumer;
    }

    public void setCourierText(CourierListResponse.CourierInfo courierInfo) {
        if(courierInfo == null) return;
        // The "全部" entry, or any courier without an id, shows the placeholder "接单人" instead of a
        // name.
        if(TextUtils.equals("全部", courierInfo.empName) || TextUtils.isEmpty(courierInfo.empId)) {
            NullSafeOps.safeSetText(nameView, "接单人");
        } else {
            NullSafeOps.safeSetText(nameView, courierInfo.empName);
        }
    }

    /**
     * Changes the displayed state without calling the consumer, so updates from outside are not
     * reported back as taps.
     */
    public void setSelectState(boolean isSelect) {
        selected = isSelect;
        nameView.setSelected(isSelect);
        iconView.setSelected(selected);
    }
}
