/*
 * Builds the upgrade alert view from a layout and fills it from an AppUpgradeInfo: title, version
 * text, content, button label and a picture. The constructor does all the wiring. The caller then
 * supplies click listeners and, if wanted, a picture or button background, and takes the finished
 * view from getView. The picture is decoded from a previously downloaded file in a background
 * task; when no file exists, a download is requested instead. The content text and the hint row
 * change when an offline build runs on a managed-install or custom-install ROM.
 */
package com.valdanor.app_upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.PictureDownloadManager;
import com.valdanor.app_upgrade.UpgradePrefs;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.io.File;

/**
 * Keeps references to the views that the setters change after construction, and acts as the click
 * listener for the solution entry inside the layout.
 */
public class UpgradeViewHolder implements View.OnClickListener {

    private View rootView;
    private ImageView closeView;
    private ImageView pictureView;
    private TextView confirmButton;
    private AppUpgradeInfo info;
    /**
     * Stays -1 until setPicture is called; the async bitmap callback checks it so a decoded file
     * never replaces a resource chosen by the caller.
     */
    private int pictureResId = -1;
    private TextView hintView;

    /**
     * Inflates with no parent, so the caller must attach getView() to a dialog or container
     * itself; info must be non-null because its fields are read directly.
     */
    public UpgradeViewHolder(final Activity context, AppUpgradeInfo info) {

        this.info = info;
        LayoutInflater inflater = context.getLayoutInflater();
        rootView = inflater.inflate(R.layout.volantis_app_upgrade_alert_layout_v2, null);

        // Views looked up by raw id are null-checked; clicks on this one go to onClick, which
        // compares against the same id.
        View solutionView = rootView.findViewById(2131363280);
        if (solutionView != null) {
            solutionView.setOnClickListener(this);
        }

        View backgroundView = rootView.findViewById(R.id.upgrade_alert);
        if (backgroundView != null) {
            backgroundView.setBackgroundDrawable(createRoundedBackground("#ffffff", ScreenUtil.dip2px(8)));
        }

        // bringToFront moves the close icon to the top of its parent's child order, so it draws
        // over overlapping siblings.
        closeView = rootView.findViewById(2131361986);
        if (closeView != null) {
            closeView.bringToFront();
        }

        //处理顶部渐变背景
        View topGradient = rootView.findViewById(R.id.rl_top_gradient);
        // Unlike the views above, this one is used without a null check, so the layout must
        // contain it.
        topGradient.setBackgroundDrawable(createGradientBackground());

        //设置标题文本
        TextView titleView = rootView.findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(titleView, info.title);

        //处理版本信息view
        TextView versionInfoView = rootView.findViewById(R.id.version_info);
        pictureView = rootView.findViewById(R.id.picture);
        String picturePath = UpgradePrefs.getInstance().getPicturePath();
        //本地有 下载的图片
        if (!TextUtils.isEmpty(picturePath) && NullSafeOps.safeFileExists(new File(picturePath))) {
            // Decoding runs as a submitted task, and the bitmap is then posted through the Upgrade
            // main handler before the view is touched; a decode exception is caught and only
            // logged.
            ThreadPool.getInstance().uiTask(ThreadBiz.Upgrade, "UpgradeViewHolder#UpgradeViewHolder", new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                        ThreadPool.getInstance().newMainHandler(ThreadBiz.Upgrade).post("UpgradeViewHolder#UpgradeViewHolder", new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("UpgradeViewHolder", "useDownloadPicture");
                                // Skips the bitmap if setPicture already ran or decodeFile
                                // returned null, for example when the file is not a decodable
                                // image.
                                if (pictureResId == -1 && bitmap != null) {
                                    pictureView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.e("UpgradeViewHolder", "解析图片失败");
                    }
                }
            });
        } else {
            // No usable file: a download is requested and this view gets no decoded picture.
            PictureDownloadManager.downloadPicture(context);
        }

        //重设图片宽高
        adjustPictureSize(context);

        //版本信息
        if (TextUtils.isEmpty(info.versionInfo)) {
            // An empty or null versionInfo hides the row instead of showing blank text.
            versionInfoView.setVisibility(View.GONE);
        } else {
            NullSafeOps.safeSetText(versionInfoView, info.versionInfo);
        }

        //更新内容文案
        boolean isRomUpgrade = AppBuildConfig.isOffline && (RomOsUtil.isManagedInstallRom() || RomOsUtil.isCustomInstallRom());
        TextView contentTextView = rootView.findViewById(R.id.tv_content);
        // Example: content "Fixes bugs" and versionName "2.1" give head "Fixes bugs，" (11 chars),
        // followed by the fixed sentence and "2.1". Only those first 11 characters are red; the
        // rest uses the grey text color.
        if (isRomUpgrade) {
            contentTextView.setTextColor(SafeCalls.parseColorSafely("#58595B"));
            String head = "";
            if (!TextUtils.isEmpty(info.content)) {
                head = info.content + "，";
            }
            String wholeText = head + "点击立即升级将下载更新并安装最新版本 " + info.versionName;
            SpannableString spannableString = new SpannableString(wholeText);
            if (!TextUtils.isEmpty(head)) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(SafeCalls.parseColorSafely("#E02E24"));
                // head is the prefix of wholeText, so index is 0 and the span covers exactly head.
                int index = wholeText.indexOf(head);
                spannableString.setSpan(colorSpan, index, index + NullSafeOps.safeStringLength(head), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            NullSafeOps.safeSetText(contentTextView, spannableString);
        } else {
            // Outside the ROM case the whole content is shown in red, with no version suffix.
            contentTextView.setTextColor(SafeCalls.parseColorSafely("#E02E24"));
            NullSafeOps.safeSetText(contentTextView, info.content);
        }

        //升级按钮
        confirmButton = rootView.findViewById(R.id.btn_install);
        // This rounded red background is replaced if setButtonBackground is called later.
        confirmButton.setBackgroundDrawable(createRoundedBackground("#e02E24", ScreenUtil.dip2px(5)));
        // Without buttonText the layout's label remains; resetButtonText can apply the default
        // string later.
        if (!TextUtils.isEmpty(info.buttonText)) {
            NullSafeOps.safeSetText(confirmButton, info.buttonText);
        }

        hintView = rootView.findViewById(R.id.tv_hint);
        // The hint row is shown only in the ROM-upgrade case.
        hintView.setVisibility(isRomUpgrade ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the picture square, with a side of 18% of the display height truncated to int; e.g.
     * 2340 px gives (int) 421.2 = 421 px.
     */
    private void adjustPictureSize(Activity context) {
        WindowManager wm = context.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        SafeActivityManager.getMetrics(wm.getDefaultDisplay(), metrics);
        int height = (int) (metrics.heightPixels * 0.18);
        ViewGroup.LayoutParams params = pictureView.getLayoutParams();
        params.height = height;
        params.width = height;
        pictureView.setLayoutParams(params);
    }

    /**
     * 创建圆角背景
     *
     * @param color  颜色
     * @param radius 圆角和弧度
     * @return \GradientDrawable
     */
    private GradientDrawable createRoundedBackground(String color, float radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(radius);
        // 设置背景颜色
        gradientDrawable.setColor(SafeCalls.parseColorSafely(color));
        return gradientDrawable;
    }

    /**
     * Vertical gradient from fully transparent at the top to opaque white at the bottom.
     */
    private GradientDrawable createGradientBackground() {
        int start = SafeCalls.parseColorSafely("#00000000");
        int end = SafeCalls.parseColorSafely("#ffffffff");
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{start, end});
        return gradientDrawable;
    }

    /**
     * Records resId first so a decoded bitmap arriving later is ignored, then shows the resource
     * at once.
     */
    public void setPicture(int resId) {
        this.pictureResId = resId;
        this.pictureView.setImageResource(resId);
    }

    public void setButtonBackground(int resId) {
        this.confirmButton.setBackgroundResource(resId);
    }

    public void setButtonListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    /**
     * INVISIBLE keeps the close icon's space in the layout, while GONE removes the hint row
     * entirely.
     */
    public void hideCloseViews() {
        NullSafeOps.safeSetImageVisibility(closeView, View.INVISIBLE);
        hintView.setVisibility(View.GONE);
    }

    /**
     * The hint row shares the close listener, so tapping it acts the same as tapping the close
     * icon.
     */
    public void setCloseListener(View.OnClickListener listener) {
        closeView.setOnClickListener(listener);
        hintView.setOnClickListener(listener); //周边 也关闭
    }

    /**
     * Fills in the default label only when there is no custom buttonText, so a custom label is
     * never overwritten.
     */
    public void resetButtonText() {
        if (TextUtils.isEmpty(info.buttonText)) {
            confirmButton.setText(R.string.strUpgradeDialogInstallBtn);
        }
    }

    public View getView() {
        return rootView;
    }

    /**
     * Only the solution view uses this holder as its listener; the click launches SolutionActivity
     * through IntentSender using the clicked view's context.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == 2131363280) {
            Intent i = new Intent(v.getContext(), SolutionActivity.class);
            IntentSender.startActivitySafe(v.getContext(), i);
        }
    }
}
