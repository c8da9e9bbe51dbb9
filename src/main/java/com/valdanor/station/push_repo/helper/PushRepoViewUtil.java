/*
 * View helpers for the inbound page that keep no state of their own. updateMobileInputLayout
 * switches between a split mobile row (a separate input plus a last-four list) and a single wide
 * middle input. renderWaybillTypeTags fills a label row under the waybill field from the prepare
 * response's tag list. Both read the current view state and change visibility, text and layout
 * params in place.
 */
package com.valdanor.station.push_repo.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.push_repo.entity.PrepareResponse;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.LabelLayout;

import java.util.List;

/**
 * 推件出的纯视图操作工具：手机号分栏/中间字段显隐、运单类型标签渲染。
 */
public class PushRepoViewUtil {

    /** 手机号后四位区域的容器id。 */
    private static final int LIST_MOBILE_INPUT_LAYOUT_ID = R.id.list_mobile_input_layout;

    /**
     * 更新中间手机号输入框的布局
     */
    public static void updateMobileInputLayout(View layout, StationKeyboardEditText mobileInput,
        StationKeyboardEditText middleMobileBtnInput, boolean show) {
        // Returns without change when the root layout, mobileInput or the last-four list area is
        // missing. middleMobileBtnInput must sit in a LinearLayout, because its params are cast to
        // LinearLayout.LayoutParams.
        if (layout == null) {
            return;
        }
        View listT = layout.findViewById(LIST_MOBILE_INPUT_LAYOUT_ID);
        if (mobileInput == null || listT == null) {
            return;
        }
        LinearLayout.LayoutParams inputTParams = (LinearLayout.LayoutParams) middleMobileBtnInput.getLayoutParams();
        //是否控制真实手机号
        BasicSettingEntity.GrayConfigDTO grayConfig = BasicSettingManager.getGrayConfig();
        // The split row appears only when the displayRealMobileLastFour gray flag is on and show
        // is true; every other case takes the hidden path.
        if (grayConfig != null && grayConfig.displayRealMobileLastFour) {
            if (show) {
                mobileInput.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetVisibility(listT, View.VISIBLE);
                // The middle input shrinks to weight 3 to leave room for the visible mobile input
                // and list; when they are hidden it takes weight 5.
                inputTParams.weight = 3f;
            } else {
                mobileInput.setVisibility(View.GONE);
                // Clearing the text on hide keeps an old number out of the hidden field.
                mobileInput.setText(null);
                //手机号后尾4位列表区域
                NullSafeOps.safeSetVisibility(listT, View.GONE);
                inputTParams.weight = 5f;
            }
        } else {
            mobileInput.setVisibility(View.GONE);
            mobileInput.setText(null);
            //手机号后尾4位列表区域
            NullSafeOps.safeSetVisibility(listT, View.GONE);
            inputTParams.weight = 5f;
        }
    }

    /**
     * 入参类型判断，显示在运单号后面的文字块
     */
    public static void renderWaybillTypeTags(List<PrepareResponse.WaybillTypeTag> singTypeList, EditTextWithDelete etWaybillCode, LabelLayout llLabelLayout) {
        boolean hasSignTypeList = singTypeList != null && NullSafeOps.safeListSize(singTypeList) > 0; //是否有签收类型的提示
        // When the row is already gone and there are no tags now, nothing is touched.
        if (!hasSignTypeList && llLabelLayout.getVisibility() == View.GONE) { //本次和上次都没有标签，无需处理
            return;
        }
        if (etWaybillCode.getEditText() == null) {
            return; //为了避免空指针异常干扰，直接返回。
        }
        if (hasSignTypeList) {
            // Bottom padding of 16dp under the waybill text makes room for the tag row; the else
            // branch sets it back to 0.
            etWaybillCode.getEditText().setPadding(0, 0, 0, ScreenUtil.dip2px(16));
            llLabelLayout.setVisibility(View.VISIBLE);
            //先移除之前的
            llLabelLayout.removeAllViews();
            for (int index = 0; index < NullSafeOps.safeListSize(singTypeList); index++) {
                PrepareResponse.WaybillTypeTag waybillTypeTag = NullSafeOps.safeListGet(singTypeList, index);
                // A null entry ends rendering, leaving the tags already added before it.
                if (waybillTypeTag == null) { //列表里面是空的
                    return;
                }
                // Inflated with a null root, so the XML root's layout params are dropped; the
                // explicit params below set the size instead.
                TextView textView = (TextView) LayoutInflater.from(llLabelLayout.getContext()).inflate(R.layout.waybill_tag_textview, null);
                ViewBgUtil.applyTextStyle(textView, waybillTypeTag.text_color, waybillTypeTag.start_color,
                        waybillTypeTag.end_color, waybillTypeTag.border_color);
                NullSafeOps.safeSetText(textView, waybillTypeTag.text);
                // Width is the measured text width plus horizontal padding, so each tag fits its
                // text; height is fixed at 14dp, with 2dp top and right margins.
                int vTextWidth = (int) (textView.getPaint().measureText(waybillTypeTag.text) + textView.getPaddingLeft() + textView.getPaddingRight());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(vTextWidth, ScreenUtil.dip2px(14));
                params.setMargins(0, ScreenUtil.dip2px(2), ScreenUtil.dip2px(2), 0);
                textView.setLayoutParams(params);
                llLabelLayout.addView(textView);
            }
        } else {
            etWaybillCode.getEditText().setPadding(0, 0, 0, 0);
            llLabelLayout.setVisibility(View.GONE);
        }
    }
}
