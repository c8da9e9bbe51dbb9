/*
 * Holds one row of an abnormal package list. The constructor caches the child views and decides
 * once, from actionEnabled, whether the row shows the selection marker and the fail reason and
 * whether taps on the click area go to the listener. bindEntity fills the texts, loads the carrier
 * icon with Glide, wires the phone button to a RuralPageButtonHandler and shows the item's
 * selection state. The entity field links binding and clicking: the click listener reads it when
 * the tap happens, so it always reports the item bound most recently.
 */
package com.valdanor.station.rural.pkgs.abnormal;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonHandler;
import com.valdanor.station.rural.foundation.label.model.SelectedLabels;
import com.valdanor.station.rural.pkgs.abnormal.entity.AbnormalPackageItem;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.Map;

public class AbnormalPackageViewHolder extends BaseViewHolder {
    /**
     * The context comes from the row view and is later cast to FragmentActivity, so rows must be
     * inflated under a FragmentActivity or a ClassCastException is thrown.
     */
    private Context context;

    private TextView receiverName;
    private TextView receiverPhone;
    private TextView itemTitle;
    private TextView itemSubtitle;
    private ViewGroup clickArea;
    private final View contentView;

    private TextView operateType;
    private TextView operateTime;
    private TextView failReason;

    private final ImageView itemImage;
    private View selectView;
    private View phoneButton;
    private Map<String, String> labelMap;
    private int pageType;
    /**
     * This field is replaced on every bind. Before the first bind it is null, and a tap would then
     * pass null to the listener.
     */
    AbnormalPackageItem entity;
    private RuralPageButtonHandler pageButton;

    public AbnormalPackageViewHolder(View view, Map<String, String> labelMap, int pageType, boolean actionEnabled, ResultCallback<AbnormalPackageItem> listener) {
        super(view);
        context = view.getContext();
        receiverName = (TextView) getCachedView(R.id.receiver_name);
        receiverPhone = (TextView) getCachedView(R.id.receiver_phone);
        itemTitle = (TextView) getCachedView(R.id.item_title);
        itemSubtitle = (TextView) getCachedView(R.id.item_subtitle);
        clickArea = (ViewGroup) getCachedView(R.id.item_click_area);
        contentView = getCachedView(R.id.content_wrapper);
        operateType = (TextView) getCachedView(R.id.operate_type);
        operateTime = (TextView) getCachedView(R.id.operate_time);
        failReason = (TextView) getCachedView(R.id.fail_reason);
        itemImage = (ImageView) getCachedView(R.id.item_img);
        selectView = getView(R.id.select_view);
        phoneButton = getView(R.id.phone_button);
        // This is decided once for each holder; rebinding a recycled holder never changes the
        // selection marker, the click handling or the visibility of the fail reason.
        if (actionEnabled) {
            NullSafeOps.safeSetVisibility(selectView, View.VISIBLE);
            clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, taps on the click area are ignored.
                    if (listener != null) {
                        listener.accept(entity);
                    }
                }
            });
            failReason.setVisibility(View.VISIBLE);
        } else {
            NullSafeOps.safeSetVisibility(selectView, View.GONE);
            failReason.setVisibility(View.GONE);
        }
        this.labelMap = labelMap;
        this.pageType = pageType;
        this.pageButton = new RuralPageButtonHandler((FragmentActivity) context);
    }

    @Override
    public void bindData(Object data) {
        bindEntity((AbnormalPackageItem) data);
    }

    public void bindEntity(AbnormalPackageItem entity) {
        // This is a super call, so it does not dispatch back to the bindData override above, which
        // would recurse into bindEntity forever.
        super.bindData(entity);
        this.entity = entity;

        // The row is made visible on every bind, so a recycled view never keeps an earlier
        // visibility.
        NullSafeOps.safeSetVisibility(itemView, View.VISIBLE);

        NullSafeOps.safeSetText(itemTitle, entity.shippingName);
        NullSafeOps.safeSetText(itemSubtitle, entity.trackingNumber);

        GlideUtils.with(itemView.getContext()).load(entity.shippingIcon).into(itemImage);
        // The listener is set again on every bind and captures this bind's entity, so the phone
        // action always uses the item currently shown.
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageButton.handleLabelClick("phone", new SelectedLabels(entity));
            }
        });
        // TextUtils.isEmpty is true for both null and "", so for either value the phone button is
        // hidden and the phone text below shows "--".
        NullSafeOps.safeSetVisibility(phoneButton, TextUtils.isEmpty(entity.receiverMobile) ? View.GONE : View.VISIBLE);
        NullSafeOps.safeSetText(receiverName, "收件人：" + (TextUtils.isEmpty(entity.receiverName) ? "--" : entity.receiverName));
        NullSafeOps.safeSetText(receiverPhone, TextUtils.isEmpty(entity.receiverMobile) ? "--" : entity.receiverMobile);

        // Only null is replaced here: a null type or time leaves the label with an empty value, a
        // null reason shows "--", and an empty string shows the label alone.
        NullSafeOps.safeSetText(operateType, "操作类型：" + ((entity.returnTypeDesc != null) ? entity.returnTypeDesc : ""));
        NullSafeOps.safeSetText(operateTime, "操作时间：" + ((entity.operateTime != null) ? entity.operateTime : ""));
        NullSafeOps.safeSetText(failReason, "失败原因：" + ((entity.failReason != null) ? entity.failReason : "--"));

        // The selection state is set again on every bind because holders are reused for other
        // items.
        selectView.setSelected(entity.isSelected());
    }

}
