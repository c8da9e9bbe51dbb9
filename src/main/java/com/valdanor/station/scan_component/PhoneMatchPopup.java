/*
 * Looks up customers by the last four digits of a phone number and shows the matches in a popup
 * just above a keyboard edit text. The form post goes to one of two endpoints picked by the
 * session's host type. The popup is built entirely inside the asynchronous success callback. A
 * failure shows the server message as a toast; a success sizes a PopupWindow from the match count,
 * fills a PhoneCardAdapter, and anchors the window to the edit text.
 */
package com.valdanor.station.scan_component;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.entity.CustomerInfoResponse;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class PhoneMatchPopup {
    /**
     * packageId is optional: when it is null or empty, only mobile_last_four is sent.
     */
    public static void show(String packageId, String mobileLastFour, Activity activity, PhoneCardAdapter.OnCardClickListener clickListener, StationKeyboardEditText editText) {
        HashMap<String, String> param = new HashMap<>();
        NullSafeOps.safeMapPut(param, "mobile_last_four", mobileLastFour);
        String url;
        // Host type 2 posts to the codelivery match endpoint with site_order_sn and action modify;
        // every other host type posts to the customer endpoint with package_id and scene 2.
        if (AppSession.getInstance().getUserInfo().getHostType() == 2) {
            if (!TextUtils.isEmpty(packageId)) {
                NullSafeOps.safeMapPut(param, "site_order_sn", packageId);
                NullSafeOps.safeMapPut(param, "action", "modify");
            }
            url = "/logistics/codelivery/package/phone_match";
        } else {
            if (!TextUtils.isEmpty(packageId)) {
                NullSafeOps.safeMapPut(param, "package_id", packageId);
                NullSafeOps.safeMapPut(param, "scene", "2");
            }
            url = "/api/orion/op/customer/important_old";
        }
        RequestUtil.postForm(url, null, param, new JsonCallback<CustomerInfoResponse>() {
            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showInActivity(activity, msg);
            }

            @Override
            public void onSuccess(int httpCode, CustomerInfoResponse data) {
                CustomerInfoResponse response = (CustomerInfoResponse) data;
                showPhoneList(httpCode, response);

            }

            public void showPhoneList(int httpCode, CustomerInfoResponse response) {
                super.onSuccess(httpCode, response);
                // This runs when the reply arrives, possibly after the user has left, so nothing
                // is built for a null or finishing activity.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (response == null) {
                    return;
                }
                PopupWindow popupWindow = new PopupWindow(activity);

                PhoneCardAdapter adapter = new PhoneCardAdapter(activity);
                CustomerInfoResponse.CustomerInfoResult phoneInfo = response.result;

                LayoutInflater inflater = LayoutInflater.from(activity);

                int height;

                // Height rules: a null result gives a 0px window, a null detail list gives 64dp,
                // an empty list gives no popup at all, more than three matches give a fixed 192dp
                // with the list scrolling, and otherwise each match takes 64dp, so two matches
                // give 128dp.
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                if (phoneInfo == null) {
                    height = ScreenUtil.dip2px(0);
                    popupWindow.setHeight(height);
                } else if (phoneInfo.detail == null) {
                    height = ScreenUtil.dip2px(64);
                    popupWindow.setHeight(height);
                } else {
                    int phoneCount = NullSafeOps.safeListSize(phoneInfo.detail);
                    if (phoneCount == 0) {
                        return;
                    } else if (phoneCount > 3) {
                        height = ScreenUtil.dip2px(192);
                        popupWindow.setHeight(height);
                    } else {
                        height = ScreenUtil.dip2px(phoneCount * 64);
                        popupWindow.setHeight(height);
                    }
                }
                // The data and listener are set before setAdapter because the adapter never
                // notifies the list of changes.
                adapter.setPhoneInfo(phoneInfo);

                adapter.setListener(clickListener, popupWindow);

                // The layout is inflated without a parent, so its root's XML layout params are
                // dropped and the window's own width and height apply.
                View layout = inflater.inflate(R.layout.station_push_phone_list, null);
                RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
                if (recyclerView != null) {
                    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                    recyclerView.setAdapter(adapter);
                }
                popupWindow.setContentView(layout);

                //上层阴影
                popupWindow.setElevation(4);
                // A non-null background together with outside touches lets a tap outside close the
                // popup, and leaving it unfocusable keeps key input with the edit text.
                popupWindow.setBackgroundDrawable(new ColorDrawable());
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(false);
                // Without an edit text there is no anchor, so the configured popup is never shown.
                if (editText == null) {
                    return;
                }
                int[] location = new int[2];
                int[] paddingLocation = new int[2];
                editText.getLocationOnScreen(paddingLocation);

                // The y offset puts the popup's bottom at the edit text's top on screen: a field
                // whose top is at 1000px, under a 384px popup, gives 616px.
                location[1] = NullSafeOps.safeIntArrayGet(paddingLocation, 1) - height;
                // Keys caught by the edit text's pre-input-method hook close the popup.
                editText.setKeyPreImeListener(() -> {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                });
                // x is a fixed 24dp from the left; only the second slot of location is ever filled
                // or read.
                popupWindow.showAtLocation(editText, Gravity.TOP | Gravity.LEFT, ScreenUtil.dip2px(24), NullSafeOps.safeIntArrayGet(location, 1));

            }
        });
    }
}
