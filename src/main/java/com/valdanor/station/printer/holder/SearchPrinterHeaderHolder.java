/*
 * Header row for the printer search list that shows a spinning loader while scanning and a rescan
 * link once scanning stops. The adapter is expected to call startScanAnimation and
 * stopScanAnimation as scans begin and end. Tapping rescan checks the Bluetooth admin permission,
 * switches back to the loader and starts a scan through the PrinterManager singleton.
 */
package com.valdanor.station.printer.holder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.toast.ToastUtil;

public class SearchPrinterHeaderHolder extends PrinterTextHolder {

    private TextView rescanText;
    private ImageView loadingIcon;

    public SearchPrinterHeaderHolder(View view) {
        super(view);
        loadingIcon = getCachedView(R.id.station_iv_loading);
        loadingIcon.setImageResource(R.drawable.icon_loading_blue_path);
        rescanText = getCachedView(R.id.tv_rescan);
        rescanText.setVisibility(View.GONE);
        // Tapping rescan hides the link and shows the loader before starting a scan. It does not
        // start the rotation itself, which is left to startScanAnimation.
        rescanText.setOnClickListener(v -> {
            if (!checkBluetoothPermission()) {
                return;
            }
            rescanText.setVisibility(View.GONE);
            NullSafeOps.safeSetImageVisibility(loadingIcon, View.VISIBLE);
            PrinterManager.getInstance().startScan();
        });
    }

    /**
     * Checks only BLUETOOTH_ADMIN. When it is not granted, it logs, shows a toast and returns
     * false, so neither scanning nor the animation starts.
     */
    public boolean checkBluetoothPermission() {
        if (SafeActivityManager.checkPermission(itemView.getContext(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            Logger.e("SearchPrinterHeaderHolder", "has no blue permission");
            ToastUtil.showWithContext(itemView.getContext(), "请先开启蓝牙权限");
            return false;
        }
        Logger.e("SearchPrinterHeaderHolder", "has blue permission");
        return true;
    }

    public void startScanAnimation() {
        if (!checkBluetoothPermission()) {
            return;
        }
        // An animation that is still running is cancelled before a new rotate animation replaces
        // it, so two never overlap.
        if (loadingIcon.getAnimation() != null && !loadingIcon.getAnimation().hasEnded()) {
            loadingIcon.getAnimation().cancel();
        }
        rescanText.setVisibility(View.GONE);
        NullSafeOps.safeSetImageVisibility(loadingIcon, View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.station_loading_rotate_animation);
        loadingIcon.startAnimation(animation);
    }

    /**
     * Unlike the start path, this runs without a permission check, so the rescan link always
     * reappears.
     */
    public void stopScanAnimation() {
        if (loadingIcon.getAnimation() != null) {
            loadingIcon.getAnimation().cancel();
        }
        NullSafeOps.safeSetImageVisibility(loadingIcon, View.GONE);
        rescanText.setVisibility(View.VISIBLE);
    }
}
