/*
 * Renders one package row: waybill code, courier name, formatted arrival time, pickup code and an
 * optional customer tag. setData fills the views and then shrinks the arrival-time text to the
 * width left after the pickup code. hideDivider hides the separator for this row.
 */
package com.valdanor.station.communicated.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.communicated.entities.ContractCardEntity;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.uikit.util.TextDrawUtils;
import com.valdanor.station.uikit.widgets.GradientTagTextView;
import com.valdanor.station.util.StringResourceUtil;

/**
 * 包裹词条信息
 */
public class CommunicateItemView extends ConstraintLayout {

    private TextView waybillView;
    private TextView wpNameView;
    // 包裹的到件时间
    private TextView arriveTimeView;
    // 取件码
    private TextView pickupCodeView;
    //顾客标签
    private GradientTagTextView tagView;
    //分割线
    private View divider;


    public CommunicateItemView(Context context) {
        this(context, null);
    }

    public CommunicateItemView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CommunicateItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);

    }

    /**
     * Inflates with this view as the attached parent, so the layout's children become children of
     * this ConstraintLayout before the lookups run.
     */
    private void initViews(Context ctx) {
        LayoutInflater.from(ctx).inflate(R.layout.station_view_communicate, this, true);
        waybillView = findViewById(R.id.tv_waybill_code);
        wpNameView = findViewById(R.id.tv_wp_name);
        tagView = findViewById(R.id.tv_customer_tag);
        arriveTimeView = findViewById(R.id.tv_arrive_time);
        pickupCodeView = findViewById(R.id.tv_pickup_code);
        divider = findViewById(R.id.divider);
    }

    public void setData(ContractCardEntity.Communicate data) {
        NullSafeOps.safeSetText(waybillView, data.waybillCode);
        NullSafeOps.safeSetText(wpNameView, data.wpName);
        // data.time goes through DateUtil.getOrderTime, and the result is inserted into the
        // station_arrive_time string.
        String arriveTime = StringResourceUtil.getFormattedString(R.string.station_arrive_time,
                DateUtil.getOrderTime(data.time));
        NullSafeOps.safeSetText(arriveTimeView, arriveTime);
        NullSafeOps.safeSetText(pickupCodeView, data.pickupCode);
        // 自适应缩放
        int measureWidth = (int) pickupCodeView.getPaint().measureText(data.pickupCode);
        // Worked example: a 1080 px display, 32 dp at density 3 (96 px), a 200 px code and 10 px
        // padding on each side of the pickup view leave 1080 - 96 - 200 - 20 = 764 px; zero
        // arrival padding keeps targetWidth at 764.
        int expectWidth = ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(32) - measureWidth -
                pickupCodeView.getPaddingLeft() -
                pickupCodeView.getPaddingRight();
        int targetWidth = expectWidth
                - arriveTimeView.getPaddingLeft() -
                arriveTimeView.getPaddingRight();
        // The text is read back from the view, so it must be set above first; it goes to
        // autoFitTextSize with 14 and the target width.
        TextDrawUtils.autoFitTextSize(14,
                arriveTimeView,
                arriveTimeView.getText().toString(),
                targetWidth);
        BannerStyleEntity customerTag = data.getTypeTag();
        // The tag is shown when the data has one and hidden otherwise.
        if (customerTag != null && !TextUtils.isEmpty(customerTag.text)) {
            tagView.bindEntity(customerTag);
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }
    }


    /**
     * Skips when the layout has no divider view.
     */
    public void hideDivider() {
        if (this.divider != null) {
            NullSafeOps.safeSetVisibility(this.divider, View.GONE);
        }
    }
}
