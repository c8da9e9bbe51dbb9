/*
 * Manages the captured-photo preview on the scan-in screen. Given a usable bitmap, it stores the
 * bitmap as the current OcrCache frame and, on phones, shows it in a preview container. Otherwise
 * it pops up a small prompt anchored to the phone input that opens the scan_capture page. init
 * must run first. It enables the helper only when the gray config allows inbound photos and the
 * screen was not opened from a jump, and it registers a window layout listener. While the prompt
 * is showing, that listener hides it after a large change in visible height and shows it again 100
 * ms later.
 */
package com.valdanor.station.push_repo.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.scan_component.EditTextWithDelete;

public class JumpPreviewHelper {

    private ConstraintLayout previewContainer;
    private ImageView previewImage;

    private TextView statusText;

    private EditTextWithDelete phoneInput;

    private EditTextWithDelete pdaInput;

    private PopupWindow popupWindow;

    /**
     * Set only by init when its conditions hold. Until then showPreview returns at once, and the
     * view fields and popupWindow stay null.
     */
    private boolean available;

    /**
     * True from showPreviewPopup until dismissPreview. The layout listener ignores all changes
     * while it is false.
     */
    private boolean previewShowing;

    /**
     * Zero means no height has been measured yet, so the first layout pass only records the
     * height.
     */
    private int lastWindowHeight = 0;

    private View anchorView;


    /**
     * The content view is inflated again on each show, so the jump and close listeners always
     * capture the activity passed to this call. The size is reset to 120 by 50 dp each time.
     */
    private void showPreviewPopup(View atView, Activity activity) {
        // A null or finishing activity gets no popup, and previewShowing stays unchanged.
        if (activity == null || activity.isFinishing())
            return;

        LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
        if (popupWindow != null) {
            popupWindow.setHeight(ScreenUtil.dip2px(50));
            popupWindow.setWidth(ScreenUtil.dip2px(120));
            popupWindow.setClippingEnabled(false);
        }
        View contentView = inflater.inflate(R.layout.jump_preview_dialog, null);
        TextView jumpText = contentView.findViewById(R.id.jump_view);
        ImageView closeIcon = contentView.findViewById(R.id.city_choose_back);

        if (jumpText != null) {
            jumpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("previewMode", 2);
                    Router.build("scan_capture")
                            .with(bundle)
                            .requestCode(700)
                            .go(activity);
                }
            });
        }

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPreview();
            }
        });
        // The flag is set before the null check on popupWindow, so the layout listener starts
        // reacting as soon as this point is reached.
        previewShowing = true;
        if (null != popupWindow) {
            popupWindow.setContentView(contentView);
            popupWindow.setBackgroundDrawable(new ColorDrawable());

            IntentSender.showDropDownWithGravity(popupWindow, atView, ScreenUtil.dip2px(1), ScreenUtil.dip2px(-82), Gravity.TOP);
        }
    }

    private void registerLayoutListener(View parentView, Activity activity) {
        // Listening on the decor view catches layout changes from the whole window, not only from
        // the scan view.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged(parentView, activity));
    }

    /**
     * Clears the flag whether or not a popup is open, which stops the layout listener from
     * re-showing it.
     */
    private void dismissPreview() {
        previewShowing = false;
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
    }

    /**
     * Compares the visible frame height with the last recorded one. Example: last 1800, now 1400,
     * a drop of 400 > 300, so the popup is dismissed, shown again after 100 ms, and 1400 becomes
     * the new baseline. A change of 300 or less returns without updating lastWindowHeight, so
     * small changes add up until the total passes 300.
     */
    private void onLayoutChanged(View parentView, Activity activity) {
        if (!previewShowing)
            return;
        Rect r = new Rect();
        anchorView.getWindowVisibleDisplayFrame(r);
        int heightDiff = r.height();
        if (lastWindowHeight == 0) {
            lastWindowHeight = heightDiff;
            return;
        }
        if (lastWindowHeight == heightDiff)
            return;
        else if (lastWindowHeight - heightDiff > 300) {
            dismissPreview();
            // The popup is shown again on phoneInput rather than parentView. dismissPreview has
            // just cleared previewShowing, and showPreviewPopup sets it again.
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "JumpPreviewHelper#addGlobalLayoutListener", new Runnable() {
                @Override
                public void run() {

                    showPreviewPopup(phoneInput, activity);

                }
            }, 100);
            lastWindowHeight = heightDiff;
        } else if (heightDiff - lastWindowHeight > 300) {
            dismissPreview();
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "JumpPreviewHelper#addGlobalLayoutListener2", new Runnable() {
                @Override
                public void run() {
                    showPreviewPopup(phoneInput, activity);
                }
            }, 100);
            lastWindowHeight = heightDiff;
        }
    }


    /**
     * If fromJump is true, the gray config is missing or supportInboundTakePhoto is false, the
     * helper stays unavailable and no listener is registered. The view's context is cast to
     * Activity, so it must be one.
     */
    public void init(View scanInView, boolean fromJump) {
        BasicSettingEntity.GrayConfigDTO grayConfigDTO = BasicSettingManager.getGrayConfig();
        if (grayConfigDTO != null && grayConfigDTO.supportInboundTakePhoto &&
                !fromJump) {
            anchorView = scanInView;
            popupWindow = new PopupWindow();
            previewContainer = scanInView.findViewById(R.id.scan_in_manual_container);
            previewImage = scanInView.findViewById(R.id.scan_in_preview_img);
            statusText = scanInView.findViewById(R.id.station_scan_status_text);
            phoneInput = scanInView.findViewById(R.id.mobile_edit_text);
            pdaInput = scanInView.findViewById(R.id.pda_waybill_edit_text);
            registerLayoutListener(scanInView, (Activity) scanInView.getContext());
            available = true;
        }
    }


    /**
     * Any open prompt is closed before deciding what to show for this bitmap.
     */
    public void showPreview(Bitmap bitmap, boolean fromJump) {

        if(!available)
            return;

        dismissPreview();

        PLog.i("JumpPreviewHelper", "showPreview begin show");
        // On a PDA the helper focuses the PDA input and uses statusText as the indicator. A usable
        // bitmap enables statusText and caches the frame. Otherwise statusText is disabled and
        // recolored, and the prompt is shown unless fromJump is true, in which case statusText is
        // hidden.
        if (AppInfo.isPda()) {
            pdaInput.requestFocus();
            statusText.setVisibility(View.VISIBLE);
            if (ImageUtils.isBitmapUsable(bitmap)) {
                if(!statusText.isEnabled()) {
                    statusText.setEnabled(true);
                    statusText.setTextColor(SafeCalls.parseColorSafely("#CC000000"));
                }
                // Reuses the cached frame object when there is one and replaces only its bitmap.
                ImageItem2 frame = OcrCache.getFrame();
                if (frame == null) {
                    frame = new ImageItem2();
                }
                frame.bitmap = bitmap;
                OcrCache.setFrame(frame);
                PLog.i("JumpPreviewHelper", "showPreview bitmap show by pda");
            }
            else {
                if(!fromJump) {
                    showPreviewPopup(phoneInput, (Activity) phoneInput.getContext());
                    PLog.i("JumpPreviewHelper", "showPreview manual show by pda");
                }
                else {
                    statusText.setVisibility(View.GONE);
                }
                statusText.setEnabled(false);
                statusText.setTextColor(SafeCalls.parseColorSafely("#1f000000"));
            }
        } else{
            // On a phone, a usable bitmap is shown in the preview container and cached the same
            // way. Otherwise the container is hidden and, unless fromJump is true, the prompt pops
            // up.
            if(ImageUtils.isBitmapUsable(bitmap)) {
                previewImage.setImageBitmap(bitmap);
                previewContainer.setVisibility(View.VISIBLE);
                ImageItem2 frame = OcrCache.getFrame();
                if (frame == null) {
                    frame = new ImageItem2();
                }
                frame.bitmap = bitmap;
                OcrCache.setFrame(frame);
                PLog.i("JumpPreviewHelper", "showPreview bitmap show by phone");
            }
            else {
                previewContainer.setVisibility(View.GONE);
                if(!fromJump) {
                    showPreviewPopup(phoneInput, (Activity) phoneInput.getContext());
                    PLog.i("JumpPreviewHelper", "showPreview manual show by phone");
                }
            }
        }
    }

    public boolean isAvailable() {
        return available;
    }
}
