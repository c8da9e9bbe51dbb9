/*
 * Shows a drop-down menu with two toggles: the light bar and big-keep. Whether each row appears,
 * and its starting state, come from ScanUtil and BasicSettingManager when the user type is 1, and
 * from RuralBaseSettingManager otherwise. A tap flips the view's selected state and reports the
 * new value through OnToggleListener. Turning the light bar on can first go through a server
 * check, with the flip done only on a positive reply. One PopupWindow is created on the first
 * show, reused after that, and closed through dismiss2.
 */
package com.valdanor.station.scan_component.light.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.CommonBoolEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class LightMenuPopup {

    /**
     * Both methods receive the new selected value. onSelected reports the light-bar toggle and
     * onDeselected reports the big-keep toggle.
     */
    public interface OnToggleListener{
        void onSelected(boolean selected);
        void onDeselected(boolean selected);
    }
    private PopupWindow popupWindow;

    /**
     * Only called when the light bar is off, so a positive reply always turns it on. A failure
     * shows the server message and leaves the toggle unchanged.
     */
    private void requestCheckStatus(Activity hostActivity, ImageView targetView,OnToggleListener callback) {
        HashMap<String, Object> map = new HashMap<>();
        RequestUtil.postJsonMap("/api/orion/op/light/qujianbao/check", null, map, new JsonCallback<CommonBoolEntity>(){
            @Override
            public void onFailure(int i, String errMsg) {
                super.onFailure(i, errMsg);
                ToastUtil.showInActivity(hostActivity, errMsg);
            }

            @Override
            public void onSuccess(int code, CommonBoolEntity data) {
                super.onSuccess(code, data);
                // A null reply or a finishing activity skips both the toast and the toggle.
                if (data == null || hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }
                // The cast requires the host to be a FragmentActivity.
                GlobalToastUtils.show(data, (FragmentActivity) hostActivity);
                // The toggle flips only when both success and result are true.
                if (data.success && data.result){
                    boolean turnToSelected = !targetView.isSelected();
                    targetView.setSelected(turnToSelected);
                    if (callback != null) {
                        callback.onSelected(turnToSelected);
                    }
                }
            }
        });
    }
    /**
     * Big-keep flips locally with no server check and is reported through onDeselected.
     */
    private static void toggleView(ImageView targetView,OnToggleListener callback, View v) {
        boolean turnToSelected = !targetView.isSelected();

        targetView.setSelected(turnToSelected);
        if (callback != null){
            callback.onDeselected(turnToSelected);
        }

    }

    private void onToggleClicked(ImageView targetView, Activity hostActivity, OnToggleListener callback, View v){
        // Switching on may require a server-side check first
        if (!targetView.isSelected() && AbTest.isTrue("ab_station_open_light_check_5060", true)) {
            requestCheckStatus(hostActivity, targetView, callback);
        } else {
            boolean turnToSelected = !targetView.isSelected();

            targetView.setSelected(turnToSelected);
            if (callback != null){
                callback.onSelected(turnToSelected);
            }
        }
    }

    public void show(View targetView, Activity hostActivity, OnToggleListener callback){
        Context context = hostActivity.getApplicationContext();
        // The same window is reused; only its content view is replaced on each call.
        if (this.popupWindow == null) {
            this.popupWindow = new PopupWindow(context) {
                @Override
                public void dismiss() {
                    super.dismiss();
                }
            };
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // With clipping off, the popup may extend past the screen edges.
        this.popupWindow.setClippingEnabled(false);
        View menuView = inflater.inflate(R.layout.light_drop_down_menu, null);
        // Either the row's flag or the rural setting decides each row. The shared separator is
        // hidden when either row is hidden: light mode on with zone disabled shows the robot row
        // and hides big-keep and the separator.
        if(AppSession.getInstance().getUserInfo().getUserType() == 1) {
            if (ScanUtil.isLightModeOn()){
                if (menuView.findViewById(R.id.layout_light_robot) != null) {
                    NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.layout_light_robot), View.VISIBLE);
                }
            }else{
                if (menuView.findViewById(R.id.layout_light_robot) != null) {
                    NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.layout_light_robot), View.GONE);
                }
                NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.line_robot_view), View.GONE);
            }
            if (ScanUtil.isLightZoneEnabled()){
                NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.layout_big_keep), View.VISIBLE);
            }else{
                NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.layout_big_keep), View.GONE);
                NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.line_robot_view), View.GONE);
            }
        }else{
            if (RuralBaseSettingManager.getInstance().isLightConfigResult()){
                if (menuView.findViewById(R.id.layout_light_robot) != null) {
                    NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.layout_light_robot), View.VISIBLE);
                }
            }else{
                if (menuView.findViewById(R.id.layout_light_robot) != null) {
                    NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.layout_light_robot), View.GONE);
                }
                NullSafeOps.safeSetVisibility( menuView.findViewById(R.id.line_robot_view), View.GONE);
            }
            if (RuralBaseSettingManager.getInstance().isLightZoneEnabled()){
                NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.layout_big_keep), View.VISIBLE);
            }else{
                NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.layout_big_keep), View.GONE);
                NullSafeOps.safeSetVisibility(menuView.findViewById(R.id.line_robot_view), View.GONE);
            }
        }
        // Both toggle views are used without null checks and must exist in light_drop_down_menu.
        ImageView checkView = menuView.findViewById(R.id.light_check_view);
        ImageView bigKeepView = menuView.findViewById(R.id.big_keep_check_view);
        if(AppSession.getInstance().getUserInfo().getUserType() == 1) {
            checkView.setSelected(BasicSettingManager.isLightBarOpen());
        }else{
            checkView.setSelected(RuralBaseSettingManager.getInstance().isRuralLightBarOpen());
        }
        // Listeners are set again on each show, because the menu is inflated fresh every time.
        checkView.setOnClickListener(v -> onToggleClicked(checkView, hostActivity, callback, v));
        if(AppSession.getInstance().getUserInfo().getUserType() == 1) {
            bigKeepView.setSelected(BasicSettingManager.isBigContinueOpen());
        }else{
            bigKeepView.setSelected(RuralBaseSettingManager.getInstance().isRuralBigContinueOpen());
        }
        bigKeepView.setOnClickListener(v-> toggleView(bigKeepView, callback,v));
        this.popupWindow.setContentView(menuView);
        // A background drawable together with outside-touchable and focusable lets a touch outside
        // the popup or a back press dismiss it.
        this.popupWindow.setBackgroundDrawable(new ColorDrawable());
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        // With a null anchor, the popup is configured but not shown. The offsets are given in dp
        // and converted with ScreenUtil.dip2px.
        if (targetView != null) {
            IntentSender.showDropDownWithOffset(this.popupWindow, targetView, ScreenUtil.dip2px(-198.0f), ScreenUtil.dip2px(2.0f));
        }
    }

    /**
     * Does nothing if show has never been called.
     */
    public void dismiss2(){
        if (popupWindow != null){
            this.popupWindow.dismiss();
        }

    }
}
