/*
 * One-button notice that the downloaded app build doesn't match the device type. setup stores the
 * build flag and the listener, and initView inflates the layout and picks the message from that
 * flag. setup must therefore come before the view is created, or the flag stays false.
 */
package com.valdanor.station.login.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.login.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

/**
 * 提示弹窗，只有确认按钮，无取消
 *
 */
public class DownloadApkDialog extends StationBaseDialog {
    DismissListener dismissListener;
    private TextView contentView;
    private TextView buttonView;
    private boolean mobileStore;

    /**
     * @param mobileStore 当前下载的是否为手机版本
     * @param dismissListener 确定按钮点击回调
     */
    public void setup(boolean mobileStore, DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        this.mobileStore = mobileStore;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.apk_error_dialog, container, false);
        contentView = view.findViewById(R.id.tv_dialog_content);
        buttonView = view.findViewById(R.id.tv_dialog_button);
        buttonView.setOnClickListener(this::onButtonClick);
        // True selects the text saying the phone build was downloaded and recommending the
        // handheld scanner build; false gives the reverse.
        if(mobileStore){
            SafeCalls.setText(contentView, "系统检测到当前下载为手机版本门店端App。为保证您正常使用，建议下载巴枪版本门店端App。");
        } else{
            SafeCalls.setText(contentView, "系统检测到当前下载为巴枪版本门店端App。为保证您正常使用，建议下载手机版本门店端App。");
        }
        return view;
    }

    private void onButtonClick(View view) {
        // The listener may be null and runs before dismiss is requested; there is no fast-click
        // check here.
        if (dismissListener != null) dismissListener.onConfirm();
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public interface DismissListener {
        void onConfirm();
    }
}
