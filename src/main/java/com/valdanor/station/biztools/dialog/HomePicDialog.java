/*
 * A picture popup that loads the entity's image into a clickable area and offers a cancel button
 * and a close icon; callers set the entity and three callbacks before show. A tap on the image
 * reports a jump, then either asks for notification permission or navigates to confirmSchema,
 * depending on the parsed customContent. The cancel button reports a dismiss, and the close icon
 * closes without reporting. buildTrackParams supplies the popup keys passed to every callback.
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

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.util.StationBaseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 弹窗-进入首页
 */
public class HomePicDialog extends StationBaseDialog {

    private DialogContentEntity dialogEntity;
    private DismissListener dismissListener;
    private JumpListener jumpListener;
    protected ImageView closeButton;
    private ShowListener showListener;
    private JumpConfig jumpConfig;

    /**
     * Builds the callback params: popup_key from the entity, plus bus_popup_key only when it is
     * non-empty; with no entity the map is empty.
     */
    private Map<String, String> buildTrackParams() {
        Map<String, String> map = new HashMap<String, String>(2);
        if (dialogEntity != null) {
            NullSafeOps.safeMapPut(map, "popup_key", dialogEntity.popupKey);
            if (!TextUtils.isEmpty(dialogEntity.busPopupKey)) {
                NullSafeOps.safeMapPut(map, "bus_popup_key", dialogEntity.busPopupKey);
            }
        }
        return map;
    }

    private void onJumpClicked(View view) {
        PLog.i("SimplePicDialog", "jump");
        if (jumpListener != null) {
            jumpListener.onJump(buildTrackParams());
        }
        // When customContent has jump_to_setting_push_enable equal to "1", the tap asks for
        // notification permission instead of navigating; any other value, or content that did not
        // parse, navigates to confirmSchema.
        if (jumpConfig != null && TextUtils.equals(jumpConfig.pushEnable, "1")) {//需要跳转到系统设置页开启消息通知
            StationBaseUtils.requestNotificationPermission(getActivity());
        } else {
            RouteNavigator.getInstance().navigateByUrl(getContext(), dialogEntity.confirmSchema);
        }
        // The dialog closes after a jump, whichever branch ran.
        dismiss();
    }

    private void onDismissClicked(View view) {
        PLog.i("SimplePicDialog", "click dismiss");
        if (dismissListener != null) {
            dismissListener.onDismiss(buildTrackParams());
        }
        dismiss();
    }

    private void onCloseClicked(View view) {
        // The close icon is throttled against repeated taps and, unlike the cancel button, calls
        // no listener.
        if (!ClickThrottle.isThrottled())
            dismiss();
    }

    public void setCallbacks(DismissListener dismissListener, JumpListener jumpListener, ShowListener showListener) {
        this.dismissListener = dismissListener;
        this.jumpListener = jumpListener;
        this.showListener = showListener;
    }

    public void setEntity(DialogContentEntity dialogEntity) {
        this.dialogEntity = dialogEntity;

        // customContent is parsed once here, so it must be set before show; a later change to the
        // entity's content is not picked up.
        jumpConfig = JSONFormatUtils.fromJson(dialogEntity.customContent, HomePicDialog.JumpConfig.class);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.layout_home_simple_pic_dialog, container);
        TextView dismissButton = root.findViewById(R.id.btn_cancel);
        closeButton = root.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(v -> {
            onCloseClicked(v);
        });

        dismissButton.setOnClickListener(v -> {
            onDismissClicked(v);
        });
        // Without an entity the image is neither bound nor clickable, and the cancel button keeps
        // its layout text and visibility.
        if (dialogEntity != null) {
            ImageView jumpPic = root.findViewById(R.id.bg_jump);
            jumpPic.setOnClickListener(v -> {
                onJumpClicked(v);
            });
            GlideUtils.with(getContext()).load(dialogEntity.contentImageApp).into(jumpPic);

            // An empty cancelText hides the cancel button entirely.
            if (!TextUtils.isEmpty(dialogEntity.cancelText)) {
                NullSafeOps.safeSetText(dismissButton, dialogEntity.cancelText);
                dismissButton.setVisibility(View.VISIBLE);
            } else {
                dismissButton.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            // Skips the show when the host activity's fragment state is already saved.
            if (getContext() instanceof FragmentActivity && ((FragmentActivity) getContext()).getSupportFragmentManager().isStateSaved()) {
                return;
            }
            PLog.i("SimplePicDialog", "show");
            super.show(fragmentManager, tag);
            // The shown callback fires only after super.show returns without throwing, and not
            // when the state-saved check skips the show; any exception is caught and printed, so
            // callers never see a failed show.
            if (showListener != null) {
                showListener.onShown(buildTrackParams());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the one field read from customContent.
     */
    private class JumpConfig {
        @SerializedName("jump_to_setting_push_enable")
        public String pushEnable;

    }

    public interface JumpListener {
        void onJump(Map<String, String> paramsMap);
    }

    public interface DismissListener {
        void onDismiss(Map<String, String> paramsMap);
    }

    public interface ShowListener {
        void onShown(Map<String, String> paramsMap);
    }

}
