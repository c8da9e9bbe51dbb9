/*
 * Shows a popup with a main picture loaded from the entity's picture URL, plus an optional title,
 * number and dismiss text. The title and the number, which is flanked by two images, are parsed
 * from the entity's extra JSON while the view is built. setData stores the entity, base tracking
 * params and page id for initView, the click handlers and show(). show() records an exposure and
 * posts the popup keys and page id to a server callback. Picture and dismiss taps record their own
 * events, and a picture tap also navigates to the entity's jump URL.
 */
package com.valdanor.station.biztools.dialog;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.FastClickChecker;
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

public class HomePicWithTextDialog extends StationBaseDialog {
    public static com.android.efix.PatchRedirect patchProxy;

    private PopupEntity entity;
    private Map<String, String> params;
    private String pageSn;

    /**
     * Stores the values without checks; a null entity is tolerated later, since initView and
     * buildParams test for it.
     */
    public void setData(PopupEntity entity, Map<String, String> params, String pageSn) {
        this.entity = entity;
        this.params = params;
        this.pageSn = pageSn;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{inflater, container}, this, patchProxy, false, 1327);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        View view = inflater.inflate(R.layout.layout_home_simple_pic_with_dialog, container);
        TextView tvDismiss = view.findViewById(R.id.tv_dismiss);
        TextView numberText = view.findViewById(R.id.number);
        ImageView leftImage = view.findViewById(R.id.left);
        ImageView rightImage = view.findViewById(R.id.right);
        TextView title = view.findViewById(R.id.title);

        ImageView close = view.findViewById(R.id.close);

        // Close and dismiss are wired even without an entity. In that case onDismissClick tracks
        // an empty custom map from buildParams.
        close.setOnClickListener(content -> onCloseClick(content));
        tvDismiss.setOnClickListener(content -> onDismissClick(content));

        // With a null entity the texts, picture and dismiss text keep their inflated state, and
        // the picture gets no click handler.
        if (entity != null) {

            // A null extraJson skips parsing, and the null result falls to the branch that hides
            // the title, the number and both side images.
            PopupEntity.PopupText popupText = entity.extraJson == null ? null : JSONFormatUtils.fromJson(entity.extraJson, PopupEntity.PopupText.class);
            if (popupText != null) {
                if (!TextUtils.isEmpty(popupText.title)) {
                    title.setVisibility(View.VISIBLE);
                    SafeCalls.setText(title, popupText.title);
                } else {
                    title.setVisibility(View.GONE);
                }

                // The number and its two side images are shown or hidden together.
                if (!TextUtils.isEmpty(popupText.number)) {
                    numberText.setVisibility(View.VISIBLE);
                    SafeCalls.setVisibility(leftImage, View.VISIBLE);
                    SafeCalls.setVisibility(rightImage, View.VISIBLE);
                    SafeCalls.setText(numberText, popupText.number);
                } else {
                    SafeCalls.setVisibility(leftImage, View.GONE);
                    SafeCalls.setVisibility(rightImage, View.GONE);
                    numberText.setVisibility(View.GONE);
                }
            } else {
                SafeCalls.setVisibility(leftImage, View.GONE);
                SafeCalls.setVisibility(rightImage, View.GONE);
                title.setVisibility(View.GONE);
                numberText.setVisibility(View.GONE);
            }

            ImageView mainImage = view.findViewById(R.id.iv_main_pic);
            // The picture becomes clickable only when an entity exists, which lets onPicClick read
            // entity.jumpUrl without a check.
            mainImage.setOnClickListener(content -> onPicClick(content));
            GlideUtils.with(this.getContext())
                    .load(entity.picUrl)
                    .into(mainImage);

            // With an empty dismiss text the text view is hidden, leaving the close icon as the
            // only way out without navigating.
            if (!TextUtils.isEmpty(entity.dismissText)) {
                SafeCalls.setText(tvDismiss, entity.dismissText);
                tvDismiss.setVisibility(View.VISIBLE);
            } else {
                tvDismiss.setVisibility(View.GONE);
            }

        }

        return view;
    }

    private void onCloseClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1337).handled) {
            return;
        }
        // Taps that FastClickChecker counts as too quick leave the dialog open, and closing
        // records no event.
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    private void onDismissClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1336).handled) {
            return;
        }
        PLog.i("SimplePicDialog", "click dismiss");
        TrackingReporter.track("6830993", params, buildParams(), true);
        dismiss();
    }

    private void onPicClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1335).handled) {
            return;
        }
        PLog.i("SimplePicDialog", "jump");
        TrackingReporter.track("6830981", params, buildParams(), true);
        // Tracks before navigating and dismisses after navigation is requested.
        RouteNavigator.getInstance().navigateByUrl(getContext(), entity.jumpUrl);
        dismiss();
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        if (PatchDispatcher.dispatch(new Object[]{manager, tag}, this, patchProxy, false, 1329).handled) {
            return;
        }
        try {
            // Returns without showing or reporting when this check on the host activity is true. A
            // throw anywhere below is caught and printed, which skips the rest of the reporting.
            if (getContext() instanceof FragmentActivity && ((FragmentActivity) getContext()).O_().e()) {
                return;
            }
            PLog.i("SimplePicDialog", "show");
            super.show(manager, tag);
            // The tracked map holds only the popup keys. The request gets its own copy with
            // page_sn added, so the two maps differ by that key.
            TrackingReporter.track("6830969", params, buildParams(), false);
            Map<String, String> newParams = new HashMap<>(buildParams());
            newParams.put("page_sn", pageSn);
            StationHttpClient.request("/api/orion/ac/station/popup/callback/v2", null, newParams, new StationHttpCallback<StationBaseHttpEntity>() {
                public com.android.efix.PatchRedirect patchProxy;

                @Override
                public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                    if (PatchDispatcher.dispatch(new Object[]{new Integer(statusCode), response}, this, patchProxy, false, 1307).handled) {
                        return;
                    }
                    super.onSuccess(statusCode, response);
                }

                @Override
                public void onFailure(int code, String reason) {
                    if (PatchDispatcher.dispatch(new Object[]{new Integer(code), reason}, this, patchProxy, false, 1309).handled) {
                        return;
                    }
                    super.onFailure(code, reason);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh map on each call. With an entity, popup_key is added without an emptiness
     * check, while bus_popup_key is skipped when empty. For example, popupKey "a" with busPopupKey
     * "" gives {popup_key=a}, and a null entity gives an empty map.
     */
    private Map<String, String> buildParams() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchProxy, false, 1332);
        if (patchResult.handled) {
            return (Map) patchResult.result;
        }
        Map<String, String> customParams = new HashMap<>(2);
        if (entity != null) {
            SafeCalls.put(customParams, "popup_key", entity.popupKey);
            if (!TextUtils.isEmpty(entity.busPopupKey)) {
                SafeCalls.put(customParams, "bus_popup_key", entity.busPopupKey);
            }
        }
        return customParams;
    }
}
