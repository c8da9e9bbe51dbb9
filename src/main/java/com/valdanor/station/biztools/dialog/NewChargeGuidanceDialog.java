/*
 * Shows a price popup whose texts and links come from the entity's extra JSON: a confirm button
 * labelled with a styled price, and a deposit text. setData parses that JSON and must run before
 * initView, the tap handlers and show(), which read the parsed info, the entity and the base
 * tracking params. A confirm tap navigates to the mall URL, a deposit tap to the deposit URL, and
 * the close icon only dismisses. Each tap first records its own event. Showing the dialog records
 * an exposure and posts the popup keys and page id to a server callback.
 */
package com.valdanor.station.biztools.dialog;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchResult;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.module_biz.R;
import com.valdanor.station.biztools.entity.PopupEntity;
import com.valdanor.station.common.StationHttpCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.StationHttpClient;
import com.valdanor.station.tracking.report.TrackingReporter;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.HashMap;
import java.util.Map;

public class NewChargeGuidanceDialog extends StationBaseDialog {

    public static com.android.efix.PatchRedirect patchProxy;
    private PopupEntity entity;
    /**
     * Base parameters for every tracking call; setData replaces this empty default.
     */
    private Map<String, String> params = new HashMap<>();
    private NewChargeGuidanceDialog.PriceInfo info;
    private String pageSn;

    public void setData(PopupEntity entity, Map<String, String> params, String pageSn) {
        if (PatchDispatcher.dispatch(new Object[]{entity, params, pageSn}, this, patchProxy, false, 1343).handled) {
            return;
        }
        this.entity = entity;
        // Entity must be non-null here. If info is null, the confirm button and the deposit text
        // get no text and no click handlers.
        this.info = JSONFormatUtils.fromJson(entity.extraJson, PriceInfo.class);
        this.params = params;
        this.pageSn = pageSn;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{inflater, container}, this, patchProxy, false, 1347);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        View view = inflater.inflate(R.layout.layout_home_charge_guidance_dialog_new, container);

        // The close control is an ImageView with the tv_dismiss id. Unlike the other popups,
        // closing here always records an event and has no fast-click check.
        ImageView close = view.findViewById(R.id.tv_dismiss);
        close.setOnClickListener(content -> onCloseClick(content));

        if (info != null) {
            TextView confirmBtn = view.findViewById(R.id.tv_confirm_btn);
            // buildPriceText reads info without a check, so it is called only inside this non-null
            // branch.
            SafeCalls.setText(confirmBtn, buildPriceText());
            confirmBtn.setOnClickListener(content -> onConfirmClick(content));

            TextView tvDeposit = view.findViewById(R.id.tv_deposit);
            SafeCalls.setText(tvDeposit, info.depositDesc);
            tvDeposit.setOnClickListener(content -> onDepositClick(content));
        }

        return view;
    }

    private void onCloseClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1368).handled) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        SafeCalls.put(params, "popup_key", entity.popupKey);
        SafeCalls.put(params, "bus_popup_key", entity.busPopupKey);
        TrackingReporter.track("6830993", this.params, params, true);

        dismiss();
    }

    private void onConfirmClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1366).handled) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        SafeCalls.put(params, "popup_key", entity.popupKey);
        SafeCalls.put(params, "bus_popup_key", entity.busPopupKey);
        // No other tap in these dialogs uses this event id. The deposit tap reuses the id the
        // other popups send for their main jump.
        TrackingReporter.track("7447707", this.params, params, true);

        RouteNavigator.getInstance().navigateByUrl(getContext(), info.mallUrl);
        dismiss();
    }

    private void onDepositClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1363).handled) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        SafeCalls.put(params, "popup_key", entity.popupKey);
        SafeCalls.put(params, "bus_popup_key", entity.busPopupKey);
        TrackingReporter.track("6830981", this.params, params, true);

        RouteNavigator.getInstance().navigateByUrl(getContext(), info.depositUrl);
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (PatchDispatcher.dispatch(new Object[]{manager, tag}, this, patchProxy, false, 1353).handled) {
            return;
        }
        try {
            // Returns without showing or reporting when this check on the host activity is true.
            // Exceptions from showing are caught and printed.
            if (getContext() instanceof FragmentActivity && ((FragmentActivity) getContext()).O_().e()) {
                return;
            }
            super.show(manager, tag);
            reportShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson fills these fields from snake_case keys. The two private price fields are still
     * readable from the outer class, which buildPriceText uses.
     */
    private class PriceInfo {
        @SerializedName("price_after_coupon_desc")
        private String priceAfterCouponDesc;

        @SerializedName("original_price_desc")
        private String originalPriceDesc;

        @SerializedName("mall_desc")
        public String mallDesc;

        @SerializedName("mall_url")
        public String mallUrl;

        @SerializedName("deposit_url")
        public String depositUrl;

        @SerializedName("deposit_desc")
        public String depositDesc;

    }

    /**
     * Returns the original price alone when no discounted price is set. Otherwise it appends the
     * original price to the discounted one and styles only the discounted part.
     */
    public SpannableStringBuilder buildPriceText() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchProxy, false, 1358);
        if (patchResult.handled) {
            return (SpannableStringBuilder) patchResult.result;
        }
        String priceText = info.priceAfterCouponDesc;
        if (TextUtils.isEmpty(priceText)) {
            return new SpannableStringBuilder(info.originalPriceDesc);
        }
        // The span length is the discounted text's length. For example, a discounted "9.9" and an
        // original " 19.9" give "9.9 19.9", with both spans covering positions 0 to 3, the "9.9"
        // alone.
        int changeLen = SafeCalls.length(priceText);

        SpannableStringBuilder style = new SpannableStringBuilder(info.priceAfterCouponDesc + info.originalPriceDesc);
        // The true flag makes 16 a dip size, so it scales with screen density; the rest of the
        // text keeps the view's own size and weight.
        style.setSpan(new AbsoluteSizeSpan(16, true), 0, changeLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, changeLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    private void reportShow() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchProxy, false, 1360).handled) {
            return;
        }
        // Carries the two popup keys and the page id. The same map is tracked and sent with the
        // popup callback request.
        Map<String, String> customParam = new HashMap<>(1);
        SafeCalls.put(customParam, "popup_key", entity.popupKey);
        SafeCalls.put(customParam, "bus_popup_key", entity.busPopupKey);
        SafeCalls.put(customParam, "page_sn", pageSn);
        TrackingReporter.track("6830969", params, customParam, false);
        // Each override defers to the base callback after the dispatcher check; the response is
        // not otherwise used here.
        StationHttpClient.request("/api/orion/ac/station/popup/callback/v2", null, customParam, new StationHttpCallback<StationBaseHttpEntity>() {
            public com.android.efix.PatchRedirect patchProxy;

            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                if (PatchDispatcher.dispatch(new Object[]{new Integer(statusCode), response}, this, patchProxy, false, 1314).handled) {
                    return;
                }
                super.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (PatchDispatcher.dispatch(new Object[]{new Integer(errorCode), errorMsg}, this, patchProxy, false, 1315).handled) {
                    return;
                }
                super.onFailure(errorCode, errorMsg);
            }
        });
    }
}
