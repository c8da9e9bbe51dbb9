/*
 * Renders one operation log entry and turns its optional parts into actions. showLog sets the
 * texts, the timeline icons, the operate mode, the failure reason, the mobile line, the push
 * status colour, the photo entry and the tip dialog. It resets each optional view on every call
 * because rows are recycled. When the first image has a URL, the photo entry posts the entry's
 * image ids and, on success, opens the picture detail route. Otherwise it reports to the listener
 * and opens the photo chooser with the shared callback. Some click paths cast the item view's
 * context to FragmentActivity or BaseStationActivity, so the row must be inflated inside such an
 * activity.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.packetDetail.identity.AioIdentityCheckUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.widgets.BaseViewHolder;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OperateLogViewHolder extends BaseViewHolder {
    private TextView actionTypeText;
    private TextView gmtCreateText;
    private TextView contentText;
    private ImageView statusIcon;
    private final TextView pushStatusText;
    private ImageView actionIcon;
    private View tipView;
    private TextView mobileText;
    private TextView operateModeText;
    private TextView failReasonText;
    private final ImageView imageButton;
    private final View imageContainer;
    private final FragmentActivity activity;
    private final ResultCallback<String> callback;
    private final OperateLogPager.ActionListener actionListener;
    /**
     * Context of the item view; click handlers cast it to activity types instead of using the
     * activity field.
     */
    private Context context;

    public OperateLogViewHolder(View itemView, FragmentActivity activity, ResultCallback<String> callback, OperateLogPager.ActionListener actionListener) {
        super(itemView);
        context = itemView.getContext();
        actionTypeText = (TextView) getCachedView(R.id.tv_action_type);
        gmtCreateText = (TextView) getCachedView(R.id.tv_gmt_create);
        contentText = (TextView) getCachedView(R.id.tv_content);
        statusIcon = (ImageView) getCachedView(R.id.image_status);
        pushStatusText = (TextView) getCachedView(R.id.tv_push_status);
        actionIcon = (ImageView) getView(R.id.image_opera);
        mobileText = (TextView) getCachedView(R.id.tv_mobile);
        operateModeText = (TextView) getView(R.id.tv_operate_mode);
        failReasonText = (TextView) getView(R.id.tv_fail_reason);
        imageButton = (ImageView) getCachedView(R.id.button_image);
        imageContainer = getCachedView(R.id.ll_image);
        tipView = getView(R.id.icon_tip_dialog);
        this.activity = activity;
        this.callback = callback;
        this.actionListener = actionListener;
        // Both photo entries start hidden, and showLog decides which one, if any, appears.
        NullSafeOps.safeSetImageVisibility(imageButton, View.GONE);
        NullSafeOps.safeSetViewVisibility(imageContainer, View.GONE);
    }

    private void openPhotos(DetailEntity.ResultDTO.LogsDTO log) {
        HashMap<String, Object> requestMap = new HashMap<>();
        // The request carries the site order number, the non-empty ids of the entry's images and
        // the site code.
        NullSafeOps.safeMapPut(requestMap, "site_order_sn", log.siteOrderSn);
        List<String> urls = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(log.imageInfoList);
        while (iterator.hasNext()) {
            DetailEntity.ImageItem item = (DetailEntity.ImageItem) iterator.next();
            // Null items and items without an id are skipped, so the id list may end up empty.
            if (item == null || TextUtils.isEmpty(item.imageId)) continue;
            urls.add(item.imageId);
        }
        NullSafeOps.safeMapPut(requestMap, "image_id_list", urls);
        NullSafeOps.safeMapPut(requestMap, "img_site_code", log.siteCode);
        RequestUtil.postJsonMap("/logistics/codelivery/package/watermark/detail", null, requestMap, new JsonCallback<WatermarkResponse>() {
            @Override
            public void onFailure(int code, String reason) {
                ToastUtil.showInActivity(activity, "暂时无法查看照片，请稍后重试");
            }

            @Override
            public void onSuccess(int code, WatermarkResponse response) {
                handleResponse(code, response);
            }

            public void handleResponse(int code, WatermarkResponse response) {
                // A null response is dropped silently, an unsuccessful one shows the server's
                // errorMsg, and a successful one without a result is also dropped.
                if (response == null) return;
                if (!response.success) {
                    ToastUtil.showInActivity(activity, response.errorMsg);
                    return;
                }
                if (response.result == null) return;
                Bundle bundle = new Bundle();
                // The result goes into the Bundle through putSerializable, so its type has to be
                // Serializable.
                bundle.putSerializable("pic_response", response.result);
                bundle.putString("action_type", log.actionType);
                RouteNavigator.getInstance().buildRoute("rural_pic_detail").with(bundle).go(activity);
            }
        });
    }

    public void bindLog(DetailEntity.ResultDTO.LogsDTO logs) {
        // Calls the base class's bindData directly, so it does not loop back through the override
        // below.
        super.bindData(logs);
    }

    @Override
    public void bindData(Object o) {
        // Throws ClassCastException for any object that is not a LogsDTO.
        bindLog((DetailEntity.ResultDTO.LogsDTO) o);
    }

    /**
     * log must be non-null; first and last come from the adapter's position check.
     */
    public void showLog(final DetailEntity.ResultDTO.LogsDTO log, boolean last, boolean first) {
        NullSafeOps.safeSetText(contentText, log.content);
        NullSafeOps.safeSetText(actionTypeText, log.actionTypeDesc);
        NullSafeOps.safeSetText(gmtCreateText, log.gmtCreate);

        // The status icon is hidden on the last entry, and only the first entry gets icon_opera
        // while the rest get icon_opera_grey.
        NullSafeOps.safeSetImageVisibility(statusIcon, last ? View.GONE : View.VISIBLE);
        actionIcon.setImageResource(first ? R.drawable.icon_opera : R.drawable.icon_opera_grey);

        boolean hasActionType = !TextUtils.isEmpty(log.actionType);
        // Operate mode, failure reason and mobile are reset on every bind, so values from a
        // recycled row never carry over.
        operateModeText.setVisibility(hasActionType? View.VISIBLE : View.GONE);
        failReasonText.setVisibility(View.GONE);
        mobileText.setVisibility(View.GONE);

        // Without an action type, the operate mode, failure reason and mobile lines all stay
        // hidden whatever their values.
        if (hasActionType) {
            // 操作方式
            if (TextUtils.isEmpty(log.operateMode)) {
                operateModeText.setVisibility(View.GONE);
            } else {
                operateModeText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(operateModeText,"操作方式:" + log.operateMode);
            }

            // 失败原因
            if (!TextUtils.isEmpty(log.failReason)) {
                NullSafeOps.safeSetText(failReasonText,"失败原因:" +  log.failReason);
                failReasonText.setVisibility(View.VISIBLE);
            }
            // 手机尾号
            if (!TextUtils.isEmpty(log.out_mobile_text)) {
                mobileText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(mobileText,log.out_mobile_text);
                // The click opens identity info for this entry through AioIdentityCheckUtils,
                // keyed by unique_id, site order and action type. It casts context to
                // FragmentActivity, so the row must be inflated from one.
                mobileText.setOnClickListener(v -> {
                    HashMap<String, Object> paramsMap = new HashMap<>();
                    NullSafeOps.safeHashMapPut(paramsMap,"unique_id",log.unique_id);
                    NullSafeOps.safeHashMapPut(paramsMap,"site_order_sn",log.siteOrderSn);
                    NullSafeOps.safeHashMapPut(paramsMap,"action_type",log.actionType);
                    AioIdentityCheckUtils.requestAndShowMobileRecord("","",log, 2,paramsMap,"/logistics/codelivery/package/identity/info", (FragmentActivity) context,null);

                });
            }
        }
        NullSafeOps.safeSetText(pushStatusText, log.pushStatusDesc);
        // If pushColor cannot be parsed, the fixed ARGB fallback is used.
        pushStatusText.setTextColor(ColorUtil.parseColorOrDefault(log.pushColor, 0xFFFF7300));

        if (log.showImg) {
            String imageUrl = null;
            String imageId = null;
            // Only the first image decides which photo entry appears: if its imageUrl is set,
            // ll_image is shown, and if it has only an imageId, the button is shown.
            if (log.imageInfoList != null && NullSafeOps.safeListSize(log.imageInfoList) > 0 && NullSafeOps.safeListGet(log.imageInfoList, 0) != null) {
                imageUrl = NullSafeOps.safeListGet(log.imageInfoList, 0).imageUrl;
                imageId = NullSafeOps.safeListGet(log.imageInfoList, 0).imageId;
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                NullSafeOps.safeSetImageVisibility(imageButton, View.GONE);
                NullSafeOps.safeSetViewVisibility(imageContainer, View.VISIBLE);
                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap that ClickThrottle reports as throttled is ignored, so it sends no
                        // watermark request.
                        if (ClickThrottle.isThrottled()) {
                            return;
                        }
                        openPhotos(log);
                    }
                });
            } else {
                NullSafeOps.safeSetImageVisibility(imageButton, View.VISIBLE);
                NullSafeOps.safeSetViewVisibility(imageContainer, View.GONE);
                // Effectively final copy that the listener can capture; it is null when there is
                // no first image.
                String imageId1 = imageId;
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens unless both the activity and the photo callback exist;
                        // the action listener is optional.
                        if (activity != null && callback != null) {
                            if (actionListener != null) {
                                actionListener.onAction(log.actionType, imageId1, log.siteOrderSn);
                            }
                            PhotoUtils.showChooserSimple(activity, callback);
                            // 照片入口点击埋点
                            HashMap<String, String> tags = new HashMap<>();
                            NullSafeOps.safeMapPut(tags, "opera_type", log.actionType);
                            // The context must be a BaseStationActivity, otherwise this cast
                            // throws when the button is tapped.
                            EventTracker.track("8735766", ((BaseStationActivity)context).getPageParams(), tags, true);
                        }
                    }
                });
            }
        } else {
            // With showImg false both photo entries are hidden, which clears anything left from a
            // recycled row.
            NullSafeOps.safeSetImageVisibility(imageButton, View.GONE);
            NullSafeOps.safeSetViewVisibility(imageContainer, View.GONE);
        }

        DetailEntity.TextBlock tipDialog = log.tipDialog;
        // The tip icon appears only when the entry has a tipDialog. Its click shows the tip's
        // title and content with one confirm label, using the activity field's fragment manager.
        if (tipDialog != null) {
            NullSafeOps.safeSetViewVisibility(tipView, View.VISIBLE);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StandardNormalDialog dialog = new StandardNormalDialog();
                    dialog.setContent(tipDialog.title, tipDialog.content, "我知道了", null);
                    dialog.show(activity.getSupportFragmentManager(), "OperateLogDialog");
                }
            });
        } else {
            NullSafeOps.safeSetViewVisibility(tipView, View.GONE);
        }
    }

}
