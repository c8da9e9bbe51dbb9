/*
 * Binds one paired printer row in a list: its name, a connection-status dot, icon and text chosen
 * from getPrinterType, and an upgrade bar driven by getRetryPending and getStatus. The adapter
 * supplies one click listener, which the row, the action view and the upgrade button share. Each
 * of those views carries the bound PrinterDevice as its tag, so the listener can tell which
 * printer was clicked. Holders are recycled, so the connection branches reset the dot size, image,
 * animation and colours they use. setExtras supplies the tracking parameters sent when an upgrade
 * offer is shown.
 */
package com.valdanor.station.printer.holder;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.Map;

public class PairedPrinterHolder extends BaseViewHolder<Object> {

    /**
     * Public so the adapter can compare a clicked view against this action entry.
     */
    public View actionView;
    /**
     * 可升级文本及说明
     */
    private TextView upgradeButton;
    private TextView upgradeHint;
    /**
     * 进度条
     */
    private TextView progressText;
    private SeekBar progressBar;
    private TextView titleView;
    private ImageView statusIcon;
    private ImageView statusDot;
    private TextView statusText;

    private View pairedRow;

    /**
     * 升级提示条
     */
    private View upgradeBar;

    /**
     * Set through setExtras; it may be null if the adapter never calls it.
     */
    private Map<String, String> trackParams;

    public PairedPrinterHolder(View view, View.OnClickListener listener) {
        super(view);
        titleView = getCachedView(R.id.station_tv_name);
        statusIcon = getCachedView(R.id.station_have_check);
        statusDot = getCachedView(R.id.station_iv_connect_status);
        statusText = getCachedView(R.id.station_tv_connect_status);
        pairedRow = getCachedView(R.id.station_ll_paired_row);
        actionView = view.findViewById(R.id.station_iv_operate_printer);

        upgradeBar = view.findViewById(R.id.rl_upgrade_printer);
        upgradeButton = view.findViewById(R.id.btn_upgrade_printer);
        upgradeHint = view.findViewById(R.id.tv_upgrade_printer_hint);
        progressText = view.findViewById(R.id.tv_progress);
        progressBar = view.findViewById(R.id.sb_progress);

        // With a null listener, none of the three clickable views gets a handler, though they
        // still receive tags at bind time.
        if (listener != null) {
            pairedRow.setOnClickListener(listener);
            actionView.setOnClickListener(listener);
            upgradeButton.setOnClickListener(listener);
        }
    }

    /**
     * Called only for connected printers. getRetryPending decides whether the bar is shown at all,
     * and getStatus picks its content. A status outside 0 to 3 makes the bar visible but leaves
     * whatever content the recycled views last held.
     */
    private void updateUpgradeState(PrinterDevice data) {
        if (data.getRetryPending()) {
            NullSafeOps.safeSetVisibility(upgradeBar, View.VISIBLE);
            // Status 0 offers an upgrade. The tracking event fires on every bind in this state,
            // including rebinds caused by list refreshes.
            if (data.getStatus() == 0) {
                EventTracker.trackEvent("7271889", trackParams, null, false);
                upgradeButton.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                upgradeBar.setBackgroundResource(R.drawable.bg_upgrade_printer);
                upgradeButton.setBackgroundResource(R.drawable.bg_upgrade_printer_btn);
                NullSafeOps.safeSetText(upgradeHint, "有新版本，升级后享更多功能");
                upgradeHint.setTextColor(SafeCalls.parseColorSafely("#FFFF7300"));
            } else if (data.getStatus() == 1 || data.getStatus() == 2) {
                upgradeButton.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                upgradeBar.setBackgroundResource(R.drawable.bg_upgrade_printer_3);
                NullSafeOps.safeSetText(upgradeHint, "升级中");
                upgradeHint.setTextColor(SafeCalls.parseColorSafely("#99000000"));
                progressBar.setProgress(data.getAttempts());
                NullSafeOps.safeSetText(progressText, data.getAttempts() + "%");
            } else if (data.getStatus() == 3) {
                upgradeButton.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                upgradeBar.setBackgroundResource(R.drawable.bg_upgrade_printer_2);
                upgradeButton.setBackgroundResource(R.drawable.bg_upgrade_printer_btn_2);
                NullSafeOps.safeSetText(upgradeHint, "升级包传输失败，请重试");
                upgradeHint.setTextColor(SafeCalls.parseColorSafely("#FFE53B43"));
            }
        } else {
            NullSafeOps.safeSetVisibility(upgradeBar, View.GONE);
        }
    }

    /**
     * Reuses the upgrade bar as an error banner with no button or progress. It is shown only for a
     * not-connected printer whose status is 4.
     */
    private void showDisconnectedHint() {
        NullSafeOps.safeSetVisibility(upgradeBar, View.VISIBLE);
        upgradeButton.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        upgradeBar.setBackgroundResource(R.drawable.bg_upgrade_printer_2);
        NullSafeOps.safeSetText(upgradeHint, "连接已中断，请重启打印机");
        upgradeHint.setTextColor(SafeCalls.parseColorSafely("#FFE53B43"));
    }

    @Override
    public void setExtras(Map trackParams) {
        this.trackParams = trackParams;
    }

    @Override
    public void bindData(Object o) {
        bindPrinter((PrinterDevice) o);
    }

    public void bindPrinter(PrinterDevice data) {
        bindPrinter(data, true);
    }

    /**
     * When showActionView is false, the paired row and the action-entry title are hidden, and the
     * row gets no new tag. Only the action view and name are refreshed for that data.
     */
    public void bindPrinter(PrinterDevice data, boolean showActionView) {
        super.bindData(data);
        if (data == null) {
            return;
        }

        // The action-entry title may not exist in every row layout, hence the null checks.
        View actionEntryTitle = itemView.findViewById(R.id.station_tv_action_entry_title);
        if (!showActionView) {
            NullSafeOps.safeSetVisibility(pairedRow, View.GONE);
            if (actionEntryTitle != null) {
                NullSafeOps.safeSetVisibility(actionEntryTitle, View.GONE);
            }
        } else {
            NullSafeOps.safeSetVisibility(pairedRow, View.VISIBLE);
            if (actionEntryTitle != null) {
                NullSafeOps.safeSetVisibility(actionEntryTitle, View.VISIBLE);
            }
            pairedRow.setTag(data);
        }

        actionView.setTag(data);
        NullSafeOps.safeSetText(titleView, data.getDisplayName());

        Logger.i("PrinterPairedHolder", data.toString());
        // Printer type 1, 2 and 3 select connected, connecting and not-connected styling. Any
        // other value leaves the status views as they were last bound.
        switch (data.getPrinterType()) {
            case 1: // connected
                // The dot is 6dp for the static green or red dots but 16dp for the spinning
                // loader, so every branch sets its size explicitly on the recycled view.
                statusDot.getLayoutParams().height = ScreenUtil.dip2px(6);
                statusDot.getLayoutParams().width = ScreenUtil.dip2px(6);
                statusDot.setImageResource(R.drawable.icon_green_dot);
                if (statusDot.getAnimation() != null) {
                    statusDot.getAnimation().cancel();
                }
                statusIcon.setImageResource(R.drawable.icon_had_check);
                statusText.setText(R.string.station_printer_connect_status_connected);
                statusText.setTextColor(0xFF44BB00);
                // The upgrade button gets its tag only for a connected printer, the only state in
                // which updateUpgradeState can show it.
                upgradeButton.setTag(data);
                updateUpgradeState(data);
                break;
            case 2: // connecting
                statusDot.getLayoutParams().height = ScreenUtil.dip2px(16);
                statusDot.getLayoutParams().width = ScreenUtil.dip2px(16);
                statusDot.setImageResource(R.drawable.icon_loading_blue_path);
                // A recycled dot that already holds an animation is restarted rather than given a
                // new one. Otherwise the rotate animation is loaded and started.
                if (statusDot.getAnimation() != null) {
                    statusDot.getAnimation().start();
                } else {
                    Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.station_loading_rotate_animation);
                    statusDot.startAnimation(animation);
                }
                statusIcon.setImageResource(R.drawable.icon_unoperate_check);
                statusText.setText(R.string.station_printer_connect_status_connecting);
                // A printer that is connecting never shows the upgrade bar.
                NullSafeOps.safeSetVisibility(upgradeBar, View.GONE);
                statusText.setTextColor(0xFF333333);
                break;
            case 3: // not connected
                statusIcon.setImageResource(R.drawable.icon_un_check);
                statusDot.getLayoutParams().height = ScreenUtil.dip2px(6);
                statusDot.getLayoutParams().width = ScreenUtil.dip2px(6);
                if (statusDot.getAnimation() != null) {
                    statusDot.getAnimation().cancel();
                }
                statusDot.setImageResource(R.drawable.icon_red_dot);
                statusText.setText(R.string.station_printer_connect_status_not_connected);
                statusText.setTextColor(0xFFDD4433);
                // Clears the pending flag on the shared PrinterDevice object itself. After a
                // disconnect, a later connected bind will not show the upgrade bar until something
                // sets the flag again.
                data.setRetryPending(false);
                if (data.getStatus() == 4) {
                    showDisconnectedHint();
                } else {
                    NullSafeOps.safeSetVisibility(upgradeBar, View.GONE);
                }
                break;
            default:
                break;
        }
    }
}
