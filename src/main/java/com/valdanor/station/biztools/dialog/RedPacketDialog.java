/*
 * Shows a red-packet popup whose background image, coupon amount and dismiss text come from a
 * PopupEntity given to setData before the view is built. initView parses the entity's extra JSON
 * into RedPacketInfo and loads the image with Glide. The amount and button text are revealed only
 * once the image is ready. The close icon just dismisses; the confirm text reports a tracking
 * event and dismisses; the image reports another event, navigates to the entity's jump URL and
 * dismisses. Showing the dialog also reports an exposure event and posts the popup keys and page
 * serial to a callback endpoint.
 */
package com.valdanor.station.biztools.dialog;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchRedirect;
import com.android.efix.PatchResult;
import com.bumptech.glide.request.target.Target;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.module_biz.R;
import com.valdanor.station.biztools.entity.PopupEntity;
import com.valdanor.station.common.StationHttpCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.http.StationHttpClient;
import com.valdanor.station.tracker.event.TrackingReporter;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.HashMap;
import java.util.Map;

public class RedPacketDialog extends StationBaseDialog {

    // Set by the hotfix framework so that a patch can take over the methods below.
    public static PatchRedirect patchRedirect;

    /**
     * Popup data from setData. initView, the click handlers and reportPopupShow all read it, so
     * setData must run before the dialog is shown.
     */
    private PopupEntity redPacket;
    /**
     * Shared tracking parameters passed to every TrackingReporter.report call here. The map starts
     * empty and is replaced by the one given to setData.
     */
    private Map<String, String> trackParams = new HashMap();
    private String pageSn;
    /**
     * Kept as a field so the Glide listener can make it visible after the image loads.
     */
    private TextView maxCouponAmountView;

    public void setData(PopupEntity redPacket, Map<String, String> trackParams, String pageSn) {
        this.redPacket = redPacket;
        this.trackParams = trackParams;
        this.pageSn = pageSn;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        // When a patch handles this call, its view is returned instead of the layout below.
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{inflater, container}, this, patchRedirect, false, 1389);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        View view = inflater.inflate(R.layout.layout_home_red_package_dialog, container);
        final TextView confirmView = view.findViewById(R.id.tv_dismiss);
        view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
        maxCouponAmountView = view.findViewById(R.id.max_coupon_amount);
        // Without a red packet or its extra JSON, only the close icon gets a listener, and the
        // dialog dismisses itself at the end of this method.
        if (redPacket != null && redPacket.extraJson != null) {
            // If parsing yields null, the listener below skips the amount but still sets the
            // dismiss text.
            final RedPacketInfo info = JSONFormatUtils.fromJson(this.redPacket.extraJson, RedPacketInfo.class);
            // Both handlers wired here read redPacket without a null check; they are attached only
            // inside this branch, where redPacket is non-null.
            confirmView.setOnClickListener(this::onCancelClick);
            ImageView mainPicView = view.findViewById(R.id.iv_background);
            mainPicView.setOnClickListener(this::onJumpClick);
            GlideUtils.with(getContext())
                    .load(redPacket.imageUrl)
                    .listener(new GlideUtils.Listener() {
                                  public PatchRedirect patchRedirect;

                                  @Override
                                  public boolean onResourceReady(Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                                      PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{resource, model, target, new Byte(isFirstResource ? (byte) 1 : (byte) 0), new Byte(isFromMemoryCache ? (byte) 1 : (byte) 0)}, this, patchRedirect, false, 1367);
                                      if (patchResult.handled) {
                                          return ((Boolean) patchResult.result).booleanValue();
                                      }
                                      // If loading fails, onException leaves the amount view and
                                      // button text as the layout defines them.
                                      maxCouponAmountView.setVisibility(View.VISIBLE);
                                      if (info != null) {
                                          SafeCalls.setText(maxCouponAmountView, info.maxCouponAmount);
                                      }
                                      SafeCalls.setText(confirmView, redPacket.dismissText);
                                      // Returning false lets Glide go on and place the image into
                                      // mainPicView.
                                      return false;
                                  }

                                  @Override
                                  public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                                      return false;
                                  }
                              }
                    ).into(mainPicView);
            return view;
        }
        dismiss();
        return view;
    }

    private void onCloseClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1394);
        if (patchResult.handled) {
            return;
        }
        // A tap for which FastClickChecker.isFastClick returns true is ignored and the dialog
        // stays open.
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    private void onCancelClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1393);
        if (patchResult.handled) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        // The cancel path sends both popup keys with the shared params under its own event id and
        // passes true as the last argument.
        SafeCalls.put(map, "popup_key", redPacket.popupKey);
        SafeCalls.put(map, "bus_popup_key", redPacket.busPopupKey);
        TrackingReporter.report("6830993", trackParams, map, true);

        dismiss();
    }

    private void onJumpClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1392);
        if (patchResult.handled) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        SafeCalls.put(map, "popup_key", redPacket.popupKey);
        SafeCalls.put(map, "bus_popup_key", redPacket.busPopupKey);
        TrackingReporter.report("6830981", trackParams, map, true);
        // The context for navigation is read before dismiss is called.
        RouteNavigator.getInstance().navigateByUrl(getContext(), redPacket.jumpUrl);
        dismiss();
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{manager, tag}, this, patchRedirect, false, 1390);
        if (patchResult.handled) {
            return;
        }
        try {
            // the host activity's fragment manager decides whether showing is still allowed
            if (getContext() instanceof FragmentActivity && ((FragmentActivity) getContext()).O_().e()) {
                return;
            }
            super.show(manager, tag);
            // The exposure report and server callback run only after super.show returns without
            // throwing. An exception from either is caught and printed below.
            reportPopupShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportPopupShow() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1391);
        if (patchResult.handled) {
            return;
        }
        // The map receives three entries, and the same map goes both to the tracker and to the
        // POST call.
        final Map<String, String> params = new HashMap<>(1);
        SafeCalls.put(params, "popup_key", redPacket.popupKey);
        SafeCalls.put(params, "bus_popup_key", redPacket.busPopupKey);
        SafeCalls.put(params, "page_sn", pageSn);
        // Unlike the two click reports, this one passes false as the last argument.
        TrackingReporter.report("6830969", trackParams, params, false);
        // The callback's overrides only forward to the base class, so success and failure get its
        // default handling unless a patch takes over.
        StationHttpClient.post("/api/orion/ac/station/popup/callback/v2", null, params, new StationHttpCallback<StationBaseHttpEntity>() {
            public PatchRedirect patchRedirect;

            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity data) {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{new Integer(statusCode), data}, this, patchRedirect, false, 1395);
                if (patchResult.handled) {
                    return;
                }
                super.onSuccess(statusCode, data);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{new Integer(errorCode), msg}, this, patchRedirect, false, 1396);
                if (patchResult.handled) {
                    return;
                }
                super.onFailure(errorCode, msg);
            }
        });
    }

    /**
     * Target type of the extra-JSON parse. It holds only the coupon amount, as a string read from
     * max_coupon_amount_unit_yuan.
     */
    private class RedPacketInfo {

        @SerializedName("max_coupon_amount_unit_yuan")
        public String maxCouponAmount;
    }
}
