/*
 * Fills one package card row from a DeliveryOrder and routes its clicks. bindPackage is the entry
 * point, reached from bindData or the adapter. On every call it sets each view's text and
 * visibility again, because rows are recycled. Taps go to PackageDetailCallback, either directly
 * or through RuralPageButtonHandler and labelListener. Confirm and cancel taps go to
 * CardActionListener. The phone row switches between the mobile number with the name and data
 * fetched from ReceiverMobileApi, and fitTextWidth then re-fits that row. A selection limit is
 * shared by all holders through static fields.
 */
package com.valdanor.station.rural.foundation.PackageDetailCard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.packetDetail.ReceiverMobileApi;
import com.valdanor.station.biztools.packetDetail.RuralSensitiveDataResponse;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.label.LabelViewBuilder;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;
import com.valdanor.station.rural.foundation.label.ResultCallback;
import com.valdanor.station.rural.foundation.label.RuralPackageLabelLayout;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonHandler;
import com.valdanor.station.rural.foundation.label.model.SelectedLabels;
import com.valdanor.station.uikit.widgets.BaseViewHolder;
import com.valdanor.station.uikit.widgets.TagContainer;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageDetailCardHolder extends BaseViewHolder<Object> {

    private TextView phoneText;
    private ImageView phoneToggle;
    private View phoneDivider;
    private ImageView phoneCallIcon;
    private TextView abnormalTypeText;
    private TextView addressText;
    private TagContainer labelTags;
    private TextView remarkText;
    private Context context;
    private RuralPackageLabelLayout labelLayout;
    private ImageView selectIcon;
    private ViewGroup topArea;
    private ViewGroup selectArea;
    private View selectRow;
    private TextView noteText;
    private TextView pickupCodeText;
    private final TextView statusText;
    private final TextView subTypeText;
    private final TagContainer primaryLabelTags;
    private final TagContainer secondaryLabelTags;
    private TextView statusNoteText;
    private TextView receiverNameText;
    private final View dividerTop;
    private final View dividerBottom;
    private final TextView tagText;
    private final ImageView packageImage;
    private final View actionBar;

    /**
     * Holds the order that is currently bound. It is replaced on each bind, and the async phone
     * lookup compares against it to detect a rebind.
     */
    DeliveryOrder packageData;
    private Map<String, String> trackInfo;
    private int maxWidth;
    PackageDetailCallback callback;
    RuralPageButtonHandler pageButton;
    private CardActionListener actionListener;
    private int cardType;
    private View confirmButton;
    private View cancelButton;

    // 标签按钮的点击回调转给外部 callback
    private final ResultCallback labelListener = new ResultCallback() {
        @Override
        public void onResult(int buttonType, String... args) {
            if (callback != null && packageData != null) {
                // Only the first vararg is forwarded. No arguments, or a null array, sends an
                // empty string.
                String extra = args != null && args.length > 0 ? args[0] : "";
                // The order is read when the click happens, so the event reports whatever order
                // the row shows at that moment.
                callback.onLabelClick(packageData.siteOrderSn, buttonType, extra);
            }
        }

        @Override
        public void onSelected(List<String> ids) {
            // A null id list is dropped rather than passed on.
            if (callback != null && ids != null) {
                callback.onLabelsChanged(ids);
            }
        }
    };

    /**
     * Read once when the class loads, from the configuration key. If the value cannot be parsed it
     * falls back to 200. Because it is static, every holder uses the same limit.
     */
    public static int maxSelectCount = NumberUtils2.parseInt(Configuration.getInstance()
            .getConfiguration("station_base.rural_select_size", "200"), 200);

    /**
     * Static, so it is shared by all holders. The select handlers compare it with maxSelectCount
     * before they allow a new selection, but they do not change it.
     */
    public static int selectedCount = 0;

    public PackageDetailCardHolder(View itemView, FragmentActivity activity, Map<String, String> trackInfo, int maxWidth,
                                   PackageDetailCallback callback, int cardType, CardActionListener actionListener) {
        super(itemView);
        context = itemView.getContext();
        labelTags = getCachedView(R.id.tv_label_tags);
        phoneText = getCachedView(R.id.tv_phone);
        // FILL_AND_STROKE with a 0.3f stroke draws the phone text slightly bolder without
        // switching typeface.
        TextPaint paint = phoneText.getPaint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.3f);
        phoneToggle = getCachedView(R.id.iv_info_toggle);
        phoneDivider = getView(R.id.view_phone_separator);
        phoneCallIcon = getCachedView(R.id.iv_phone);
        abnormalTypeText = getCachedView(R.id.tv_abnormal_type_des);
        remarkText = getCachedView(R.id.tv_remark_des);
        receiverNameText = getCachedView(R.id.tv_name);
        addressText = getCachedView(R.id.tv_address_content);
        labelLayout = getCachedView(R.id.tv_labels);
        selectIcon = getCachedView(R.id.iv_select);
        topArea = getCachedView(R.id.layout_address);
        selectArea = getCachedView(R.id.cl_select);
        dividerTop = getCachedView(R.id.divider_total_header);
        dividerBottom = getCachedView(R.id.txt_divider);
        noteText = getCachedView(R.id.tv_des);
        pickupCodeText = getCachedView(R.id.tv_pick_up_code);
        statusText = getCachedView(R.id.tv_status);
        subTypeText = getCachedView(R.id.tv_sub_type);
        primaryLabelTags = getCachedView(R.id.tv_label_tags_new_left);
        secondaryLabelTags = getCachedView(R.id.tv_label_tags_new_right);
        statusNoteText = getCachedView(R.id.tv_status_des);
        actionBar = getCachedView(R.id.ll_actions);
        cancelButton = getView(R.id.tv_action_cold);
        confirmButton = getView(R.id.tv_action_hot);
        tagText = getCachedView(R.id.tv_tag);
        packageImage = getCachedView(R.id.iv_package_icon);
        selectRow = getView(R.id.rl_select);

        selectRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards a click on the row to the icon, so the whole row runs the icon's
                // selection listener.
                selectIcon.performClick();
            }
        });
        // Each holder owns a button handler. Button results come back through labelListener, and
        // the handler is anchored to the activity's content root.
        pageButton = new RuralPageButtonHandler(activity);
        pageButton.setLabelListener(labelListener);
        pageButton.setRootView(activity.findViewById(android.R.id.content));


        this.trackInfo = trackInfo;
        this.maxWidth = maxWidth;
        this.callback = callback;
        this.actionListener = actionListener;
        this.cardType = cardType;
    }

    private boolean isTypeTwo() {
        return cardType == 2;
    }

    private boolean isTypeThree() {
        return cardType == 3;
    }

    /**
     * The toggle's selected state means the row is showing the revealed data. Deselecting restores
     * mobile plus name. Selecting shows remarkText followed by signText, for example "A B", or
     * just "B" when remarkText is empty. fetchSensitiveData stores the mobile in remarkText and
     * the customer name in signText, so after the first successful lookup the toggle reuses those
     * values without another request.
     */
    private void togglePhone() {
        // Drops taps that come too quickly after an earlier one, so repeated taps cannot start
        // duplicate lookups.
        if (ClickThrottle.isThrottled()) return;
        if (phoneToggle.isSelected()) {
            phoneToggle.setSelected(false);
            NullSafeOps.safeSetText(phoneText, ((TextUtils.isEmpty(packageData.receiverMobile) ? "" : (packageData.receiverMobile + " ")) + (TextUtils.isEmpty(packageData.receiverName) ? "" : packageData.receiverName)));
            fitTextWidth(phoneText);
        } else {
            if (TextUtils.isEmpty(packageData.signText) && TextUtils.isEmpty(packageData.remarkText)) {
                // Nothing is cached yet. The toggle stays unselected until the lookup succeeds,
                // and the lookup then selects it.
                fetchSensitiveData();
            } else {
                phoneToggle.setSelected(true);
                NullSafeOps.safeSetText(phoneText, ((TextUtils.isEmpty(packageData.remarkText) ? "" : (packageData.remarkText + " ")) + (TextUtils.isEmpty(packageData.signText) ? "" : packageData.signText)));
                fitTextWidth(phoneText);
            }
        }
    }

    // 文本超出一行可用宽度时限制其宽度，并把标签移到另一侧的容器
    private void fitTextWidth(TextView textView) {
        // Adds up the widths of the fixed siblings in the same LinearLayout and compares that sum
        // plus the text's width against the usable line width.
        ViewGroup parent = (ViewGroup) textView.getParent();
        int count = parent.getChildCount();
        // Usable width is the display width minus 56dp when the select row is visible, leaving
        // room for the checkbox, or minus 16dp otherwise.
        int contentWidth = ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(selectRow.getVisibility() == View.VISIBLE ? 56 : 16);
        int consumedWidth = 0;
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The text itself, GONE views and weighted views are skipped, since weighted children
            // only take the space that is left over.
            if (view == textView || view.getVisibility() == View.GONE || layoutParams.weight > 0) continue;

            if (view instanceof TagContainer) {
                // (1 << 30) - 1 is the largest size a MeasureSpec can carry. AT_MOST with it lets
                // the tag container report its natural width before layout.
                view.measure(View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST));
            }
            // A fixed layout width wins over the measured width, and margins on both sides are
            // added.
            consumedWidth += (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) + layoutParams.leftMargin + layoutParams.rightMargin;
        }
        // Measures the string with the view's paint, so the result does not depend on the text
        // view having been laid out.
        int phoneTextWidth = (int) textView.getPaint().measureText(textView.getText().toString());

        // When the line overflows, tempWidth recomputes the need without the left tag container.
        // Example: contentWidth 1000, consumed 400 of which 150 is the visible tags, text 700.
        // Then 100 overflow, tempWidth 950, so the text wraps and only the tags move. With text
        // 800, tempWidth is 1050, so the text is clamped to 1000 - 400 - 12dp.
        if (consumedWidth + phoneTextWidth - contentWidth > 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) primaryLabelTags.getLayoutParams();
            int tempWidth = consumedWidth - (primaryLabelTags.getVisibility() == View.VISIBLE ? (primaryLabelTags.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin) : 0) + phoneTextWidth;
            if (tempWidth > contentWidth) {
                LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                textLayoutParams.width = contentWidth - consumedWidth - ScreenUtil.dip2px(12);
                textView.setLayoutParams(textLayoutParams);
            } else {
                LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                textLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                textView.setLayoutParams(textLayoutParams);
            }
            // Moves the phone-row tags to the other container. bindLabels has already filled it
            // with the same labels, so only visibility changes.
            if (primaryLabelTags.getVisibility() == View.VISIBLE) {
                primaryLabelTags.setVisibility(View.GONE);
                secondaryLabelTags.setVisibility(View.VISIBLE);
            }
        } else {
            // The text fits. Resetting to WRAP_CONTENT undoes any width clamped during an earlier
            // bind of this recycled row.
            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            textLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            textView.setLayoutParams(textLayoutParams);
        }
    }

    private void fetchSensitiveData() {
        // Captures the order at request time, so the results are stored on that order even if the
        // row is rebound before the response arrives.
        final DeliveryOrder order = packageData;
        ReceiverMobileApi.queryReceiverMobile(order.siteOrderSn, new JsonCallback<RuralSensitiveDataResponse>() {
            @Override
            public void onSuccess(int code, RuralSensitiveDataResponse json) {
                super.onSuccess(code, json);
                // A null body ends the callback with no toast and no change.
                if (json == null) return;
                if (json.result == null || !json.success) {
                    // The cast requires the row's context to be an Activity.
                    ToastUtil.showInActivity((Activity) context, json.errorMsg);
                    PLog.e("RuralPackageCardHolder", "" + json.errorMsg);
                    return;
                }
                String phone = json.result.mobile;
                // Empty values leave the cached fields unchanged, so a partial response does not
                // wipe earlier data.
                if (!TextUtils.isEmpty(phone)) {
                    order.setRemarkText(phone);
                }
                if (!TextUtils.isEmpty(json.result.customerName)) {
                    order.setSignText(json.result.customerName);
                }
                if (order == packageData && (!TextUtils.isEmpty(packageData.signText) || !TextUtils.isEmpty(packageData.remarkText))) {

                    // The holder may have been rebound to another order by the time this returns;
                    // the row is then left as it is.
                    phoneToggle.setSelected(true);
                    NullSafeOps.safeSetText(phoneText, (TextUtils.isEmpty(packageData.remarkText) ? "" : (packageData.remarkText + " ")) + (TextUtils.isEmpty(packageData.signText) ? "" : packageData.signText));
                    fitTextWidth(phoneText);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                // Network failures only show the message. The toggle stays unselected, and the
                // next tap tries again.
                ToastUtil.showInActivity((Activity) context, message);
            }
        });
    }

    private void bindLabels(DeliveryOrder packageData) {
        // Splits the order's labels into two groups. Example: label types [1, 2, 5, 3] give
        // special [2, 5] and normal [1, 3].
        List<RuralLabelDtoEntity> labels = packageData.labelList;

        List<RuralLabelDtoEntity> normalLabels = new ArrayList<>();
        List<RuralLabelDtoEntity> specialLabels = new ArrayList<>();
        // Iterates a copy, so the order's own list is never iterated directly. A null list becomes
        // an empty one.
        Iterator iterator = NullSafeOps.safeListIterator(labels != null ? new ArrayList<>(labels) : new ArrayList<>());
        while (iterator.hasNext()) {
            RuralLabelDtoEntity label = (RuralLabelDtoEntity) iterator.next();
            // 类型 2 和 5 的标签放在手机号一行显示
            if (UnboxGuard.unboxInteger(label.labelType) == 2
                    || UnboxGuard.unboxInteger(label.labelType) == 5) {
                specialLabels.add(label);
            } else {
                normalLabels.add(label);
            }
        }
        if (normalLabels.isEmpty()) {
            labelTags.setVisibility(View.GONE);
        } else {
            labelTags.setVisibility(View.VISIBLE);
            // Normal labels go to the container on their own row.
            LabelViewBuilder.addLabels(labelTags, normalLabels);
        }

        // The right-hand container starts hidden on every bind, so a swap made by fitTextWidth for
        // an earlier order does not carry over.
        secondaryLabelTags.setVisibility(View.GONE);
        if (specialLabels.isEmpty()) {
            primaryLabelTags.setVisibility(View.GONE);
        } else {
            primaryLabelTags.setVisibility(View.VISIBLE);
            // Special labels are put in both containers, so fitTextWidth can move them by
            // switching visibility alone.
            LabelViewBuilder.addLabels(primaryLabelTags, specialLabels);
            LabelViewBuilder.addLabels(secondaryLabelTags, specialLabels);
        }
    }

    /**
     * Runs when the select area is tapped. In selectable mode (isOpen) it flips the order's
     * selection, updates the icon and reports onSelectChanged. Otherwise it reports a card click.
     * Nothing happens without a callback.
     */
    private void toggleSelect(DeliveryOrder packageData, View view) {
        if (ClickThrottle.isThrottled()) return;

        if (packageData.isOpen) {
            if (callback != null) {
                boolean selected = !packageData.isSelected();
                // Only adding a selection is limited, and removing one is always allowed. Example:
                // limit 200 and selectedCount 200 gives a toast, and the state stays unchanged.
                if (selected && selectedCount >= maxSelectCount) {
                    ToastUtil.showTextCentered("单次最多选中" + maxSelectCount + "个包裹");
                } else {
                    packageData.setSelected(selected);

                    selectIcon.setSelected(selected);
                    callback.onSelectChanged(packageData);
                }

            }
        } else {
            if (callback != null) callback.onCardClick(packageData);
        }

    }


    @Override
    public void bindData(Object data) {
        // Non-DeliveryOrder data throws ClassCastException.
        bindPackage((DeliveryOrder) data);
    }


    public void bindPackage(DeliveryOrder deliveryOrder) {
        super.bindData(deliveryOrder);
        // Set before anything else, so the listeners and the pending lookup see the order now
        // shown.
        packageData = deliveryOrder;
        // 恢复原始view
        NullSafeOps.safeSetVisibility(itemView, View.VISIBLE);

        if (TextUtils.isEmpty(deliveryOrder.remark)) {
            remarkText.setVisibility(View.GONE);
        } else {
            NullSafeOps.safeSetText(remarkText, "备注：" + deliveryOrder.remark);
            remarkText.setVisibility(View.VISIBLE);
        }
        // Checked orders take a short path. Labels and the select area are hidden, and the method
        // returns before the remaining fields are bound.
        if (deliveryOrder.isChecked()) {
            labelLayout.setVisibility(View.GONE);
            selectArea.setVisibility(View.GONE);

            // Only type-2 cards whose order is not visible get the confirm and cancel bar.
            if (isTypeTwo() && !deliveryOrder.visible) {
                NullSafeOps.safeSetVisibility(cancelButton, View.VISIBLE);
                NullSafeOps.safeSetVisibility(actionBar, View.VISIBLE);

                // The listeners are set again on each bind and forward to actionListener when it
                // exists.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) actionListener.onConfirm();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) actionListener.onCancel();
                    }
                });
            } else {
                NullSafeOps.safeSetVisibility(cancelButton, View.GONE);
                NullSafeOps.safeSetVisibility(actionBar, View.GONE);
            }
            return;
        }

        // The unchecked path always hides the action bar that a checked order may have shown on
        // this recycled row.
        NullSafeOps.safeSetVisibility(actionBar, View.GONE);
        NullSafeOps.safeSetVisibility(cancelButton, View.GONE);

        labelLayout.setVisibility(View.VISIBLE);
        selectArea.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(deliveryOrder.detailAddress)) {
            noteText.setVisibility(View.GONE);
        } else {
            NullSafeOps.safeSetText(noteText, deliveryOrder.detailAddress);
            noteText.setVisibility(View.VISIBLE);
        }

        // Card types 0 and 1 never show the status tag. The colour comes from statusDescColor,
        // with a fallback colour when parsing fails.
        if (!TextUtils.isEmpty(deliveryOrder.statusDesc)
                && cardType != 0
                && cardType != 1) {
            tagText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(tagText, deliveryOrder.statusDesc);
            tagText.setTextColor(ColorUtil.parseColorOrDefault(deliveryOrder.statusDescColor, 0x99000000));
        } else {
            tagText.setVisibility(View.GONE);
        }
        // For type 3, deliveryOrderStatusDesc takes priority. If it is empty and statusDesc is
        // present, the tag set above stays. If both are empty, the tag is hidden.
        if (isTypeThree()) {
            if (!TextUtils.isEmpty(deliveryOrder.deliveryOrderStatusDesc)) {
                tagText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(tagText, deliveryOrder.deliveryOrderStatusDesc);
                tagText.setTextColor(ColorUtil.parseColorOrDefault(deliveryOrder.statusDescColor, 0x99000000));
            } else if (TextUtils.isEmpty(deliveryOrder.statusDesc)) {
                tagText.setVisibility(View.GONE);
            }
        }

        // Labels are bound before the final fitTextWidth call, so the tag containers have their
        // content when widths are measured.
        bindLabels(deliveryOrder);

        // Only type-3 cards show gmtModified as the status note.
        if (isTypeThree() && !TextUtils.isEmpty(deliveryOrder.gmtModified)) {
            NullSafeOps.safeSetText(statusNoteText, deliveryOrder.gmtModified);
            statusNoteText.setVisibility(View.VISIBLE);
        } else {
            statusNoteText.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(deliveryOrder.failTagDesc)) {
            abnormalTypeText.setVisibility(View.GONE);
        } else {
            abnormalTypeText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(abnormalTypeText, "异常类型：" + deliveryOrder.failTagDesc);
        }

        GlideUtils.with(itemView.getContext()).load(deliveryOrder.shippingIcon).into(packageImage);

        // Same limit rule as toggleSelect but with no throttle and no isOpen check. It is attached
        // to the select icon, and row clicks reach it through performClick.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    boolean selected = !deliveryOrder.isSelected();
                    if (selected && selectedCount >= maxSelectCount) {
                        ToastUtil.showTextCentered("单次最多选中" + maxSelectCount + "个包裹");
                    } else {
                        deliveryOrder.setSelected(selected);
                        selectIcon.setSelected(selected);
                        callback.onSelectChanged(deliveryOrder);
                    }
                }
            }
        };


        // In selectable mode the checkbox row is shown and the label buttons are hidden. Otherwise
        // the reverse applies.
        if (deliveryOrder.isOpen) {
            NullSafeOps.safeSetVisibility(selectRow, View.VISIBLE);
            labelLayout.setVisibility(View.GONE);

            selectIcon.setSelected(packageData.isSelected());
            selectIcon.setOnClickListener(listener);
        } else {
            NullSafeOps.safeSetVisibility(selectRow, View.GONE);
            labelLayout.setVisibility(View.VISIBLE);
        }


        // Types 2 and 4 override the previous block: the labels and the checkbox row are always
        // shown, and the checkbox is enabled according to canSign.
        if (cardType == 2
                || cardType == 4) {
            labelLayout.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetVisibility(selectRow, View.VISIBLE);

            selectRow.setEnabled(packageData.canSign);
            selectIcon.setEnabled(packageData.canSign);
            selectIcon.setSelected(packageData.isSelected());
            selectIcon.setOnClickListener(listener);

            NullSafeOps.safeSetText(statusText, packageData.shippingName);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) statusText.getLayoutParams();
            // The bottom margin is 16dp when the label tags row is visible and 1dp when it is not.
            params.bottomMargin = ScreenUtil.dip2px(labelTags.getVisibility() == View.VISIBLE ? 16 : 1);
            statusText.setLayoutParams(params);
            NullSafeOps.safeSetText(subTypeText, "");
        } else {
            // For other card types the shipping name moves to the sub-type text and the status
            // text is cleared.
            NullSafeOps.safeSetText(statusText, "");
            NullSafeOps.safeSetText(subTypeText, packageData.shippingName);
        }
        // No buttons hides the label layout, whatever the earlier blocks decided.
        if (deliveryOrder.buttonList == null || NullSafeOps.safeListSize(deliveryOrder.buttonList) == 0) {
            labelLayout.setVisibility(View.GONE);
        }
        // Set before fillLabels, so the handler passed in carries this order's column name.
        pageButton.setSiteOrderStatus(deliveryOrder.columnName);
        // The layout gets maxWidth minus 10dp on each side.
        labelLayout.fillLabels(deliveryOrder.buttonList, new SelectedLabels(deliveryOrder), pageButton, maxWidth - ScreenUtil.dip2px(10 * 2));
        NullSafeOps.safeSetText(receiverNameText, packageData.trackingNumber);
        NullSafeOps.safeSetText(addressText, packageData.detailAddress);
        if (TextUtils.isEmpty(packageData.pickCode)) {
            // With no pickup code, the "no pickup code" text is shown only when showNoPickCode is
            // set. With a code, the text reads "pickup code 【code】".
            pickupCodeText.setVisibility(packageData.showNoPickCode ? View.VISIBLE : View.GONE);
            NullSafeOps.safeSetText(pickupCodeText, "无取件码");
        } else {
            pickupCodeText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(pickupCodeText, "取件码 " + "【" + packageData.pickCode + "】");
        }

        // The listener captures this bind's order, so a tap always acts on the order that was
        // bound last.
        selectArea.setOnClickListener(v -> toggleSelect(deliveryOrder, v));

        // With no mobile, a placeholder is shown in opaque black, and the reveal toggle and call
        // icon are hidden.
        if (TextUtils.isEmpty(packageData.receiverMobile)) {
            NullSafeOps.safeSetText(phoneText, "未输入手机号");
            NullSafeOps.safeSetImageVisibility(phoneToggle, View.GONE);
            NullSafeOps.safeSetVisibility(phoneDivider, View.GONE);
            NullSafeOps.safeSetImageVisibility(phoneCallIcon, View.GONE);
            phoneText.setTextColor(0xFF000000);
        } else {
            // The reveal lookup queries by siteOrderSn, so without it the reveal and call controls
            // are hidden.
            if (TextUtils.isEmpty(packageData.siteOrderSn)) {
                NullSafeOps.safeSetImageVisibility(phoneToggle, View.GONE);
                NullSafeOps.safeSetVisibility(phoneDivider, View.GONE);
                NullSafeOps.safeSetImageVisibility(phoneCallIcon, View.GONE);
            } else {
                NullSafeOps.safeSetImageVisibility(phoneToggle, View.VISIBLE);
                NullSafeOps.safeSetVisibility(phoneDivider, View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(phoneCallIcon, View.VISIBLE);
            }
            phoneText.setTextColor(0xCC000000);

            // Shows the mobile, a space, then the name. Either part is omitted when it is empty.
            SpannableString string = new SpannableString((TextUtils.isEmpty(packageData.receiverMobile) ? "" : (packageData.receiverMobile + " ")) + (TextUtils.isEmpty(packageData.receiverName) ? "" : packageData.receiverName));
            // Position 3 highlights firstReceiverName inside the name, shifted by the mobile
            // length plus the space. Example: mobile "1234", name "Wang Li", first "Li" gives
            // index 5, offset 5 and a span of 10..12.
            if (packageData.position == 3 && !TextUtils.isEmpty(packageData.receiverName) && !TextUtils.isEmpty(packageData.firstReceiverName)) {
                int index = packageData.receiverName.indexOf(packageData.firstReceiverName);
                if (index > -1) {
                    int offset = packageData.receiverMobile != null ? NullSafeOps.safeStringLength(packageData.receiverMobile) + 1 : 1;
                    ForegroundColorSpan span = new ForegroundColorSpan(0xFFE53B43);
                    string.setSpan(span, index + offset, index + offset + NullSafeOps.safeStringLength(packageData.firstReceiverName), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (packageData.loading && !TextUtils.isEmpty(packageData.receiverMobile)) {
                int length = NullSafeOps.safeStringLength(packageData.receiverMobile);
                if (length >= 4) {
                    ForegroundColorSpan span = new ForegroundColorSpan(0xFFE53B43);
                    string.setSpan(span, length - 4, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            NullSafeOps.safeSetText(phoneText, string);
        }
        // Each bind starts the row in the mobile-plus-name form, even if a recycled row was
        // showing revealed data.
        phoneToggle.setSelected(false);
        phoneToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePhone();
            }
        });
        phoneCallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the "phone" action with this order to the button handler, then records a
                // click event with the adapter's trackInfo and the order's site status.
                pageButton.handleLabelClick("phone", new SelectedLabels(deliveryOrder));

                HashMap<String, String> properties = new HashMap<>(2);
                NullSafeOps.safeMapPut(properties, "page_el_sn", "8174801");
                NullSafeOps.safeMapPut(properties, "site_order_status", deliveryOrder.siteOrderStatus);
                EventTracker.trackClick(null, trackInfo, properties, true);
            }
        });

        // Runs last, after every text, tag and visibility in the row is final, so the width check
        // sees the finished row.
        fitTextWidth(phoneText);
    }


    /**
     * Receives the confirm and cancel taps from the action bar that checked type-2 orders show.
     */
    public interface CardActionListener {
        void onConfirm();

        void onCancel();
    }
}
