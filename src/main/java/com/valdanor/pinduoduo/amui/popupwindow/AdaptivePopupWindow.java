/*
 * Shows a content view as a non-focusable popup next to an anchor view, framed by an ArrowDrawable
 * background whose arrow points at the anchor. Callers configure it through chained setters, which
 * either store pixel values or forward to the shared ArrowDrawable, and then call show(). show()
 * measures the content, checks the anchor and hands updatePosition to AsyncTaskRunner.
 * updatePosition turns the alignment bits into drop-down offsets, keeps the popup on screen, flips
 * it above or below when an edge overflows, applies the arrow padding and shows the window. Show
 * and dismiss steps report the anchor's state through PopupTrackUtil.
 */
package com.valdanor.pinduoduo.amui.popupwindow;

import static com.valdanor.pinduoduo.amui.popupwindow.rule.FlagUtils.hasAllFlags;
import static com.valdanor.pinduoduo.amui.popupwindow.rule.FlagUtils.hasFlag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.amui.task.PlaySessionConfigLoader;
import com.valdanor.pinduoduo.amui.task.PopupTask;
import com.valdanor.pinduoduo.amui.util.DisplayUtil;
import com.valdanor.pinduoduo.amui.util.PopupTrackUtil;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public abstract class AdaptivePopupWindow extends PopupWindow implements PopupWindow.OnDismissListener {
    /**
     * Gap in pixels (5dp) kept from the top and bottom screen edges before updatePosition moves
     * the popup to the other side of the anchor.
     */
    private int marginPx;
    /**
     * Bit set read by updatePosition: bits 1, 2, 4, 8 and 16 pick the vertical rule, bits 32 to
     * 512 the horizontal rule, and the first bit checked in each group wins.
     */
    private int alignment;
    /**
     * Extra offsets in pixels, converted from dp by the setters and added on top of the computed
     * alignment offsets.
     */
    private int offsetY;
    private int offsetX;
    /**
     * Last gravity passed to setArrowGravity; updatePosition reads it to keep the arrow's
     * horizontal placement when it moves the arrow to the other edge.
     */
    private int arrowPosition;
    public View anchorView;
    /**
     * When false, dismiss() does nothing, which also keeps outside touches from closing the
     * window; dismissWindow() ignores it.
     */
    private boolean dismissable;
    /**
     * Screen size in pixels, read once in the constructor; updatePosition clamps the popup against
     * these values.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Read once from AbTest at construction. When on, showing and dismissWindow also require the
     * anchor to be attached to a window; when off, only the Activity state matters.
     */
    private boolean anchorAttachCheckEnabled = AbTest.instance().isFlowControl("ab_amui_library_enable_anchor_view_attach_status_judge", true);

    /**
     * When true, updatePosition queues updateWindowDim after showing the window.
     */
    private boolean needUpdateWindow = false;
    public View contentView;
    private String trackId;
    /**
     * Background drawable shared with the content view; the style setters write to it directly.
     */
    private ArrowDrawable arrowDrawable;
    /**
     * Dim level written into the window's layout params by updateWindowDim.
     */
    private float dimAmount = 0f;

    public AdaptivePopupWindow(View anchorView, int contentLayoutId) {
        // The layout is inflated with a null parent, so its root layout params are dropped and the
        // popup's WRAP_CONTENT sizing applies instead.
        this(anchorView, LayoutInflater.from(anchorView.getContext()).inflate(contentLayoutId, null));
    }

    public AdaptivePopupWindow(View anchorView, View contentView) {
        super(anchorView.getContext());
        this.anchorView = anchorView;
        this.contentView = contentView;
        this.marginPx = DisplayUtil.dp2px(anchorView.getContext(), 5.0f);
        screenWidth = DisplayUtil.getScreenWidth(anchorView.getContext());
        screenHeight = DisplayUtil.getScreenHeight(anchorView.getContext());
        // An ArrowDrawable already set as the background is reused; otherwise a new one installs
        // itself as the content view's background in its constructor.
        Drawable background = contentView.getBackground();
        if (background instanceof ArrowDrawable) {
            this.arrowDrawable = (ArrowDrawable) background;
        } else {
            this.arrowDrawable = new ArrowDrawable(contentView);
        }
        // Software layer because ArrowDrawable's shadow uses BlurMaskFilter, which
        // hardware-accelerated canvases do not draw.
        contentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setContentView(contentView);
        // Runs before initDefaults and before any subclass field initializers. Alignment, offsets
        // or dismissable set in onViewReady are therefore overwritten right after.
        onViewReady(contentView);
        initDefaults();
    }

    private void initDefaults() {
        dismissable = true;
        // 129 = 128 + 1: the popup sits above the anchor and is centered on it horizontally.
        alignment = 129;
        offsetX = 0;
        offsetY = 0;
        // Routes PopupWindow's dismiss callback to the onPopupDismissed hook.
        setOnDismissListener(this);
        setFocusable(false); // 不要抢走输入法的焦点
        setOutsideTouchable(true);
        // A background is set here, so updateWindowDim takes its non-null branch unless a caller
        // clears it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setClippingEnabled(false); // 取消默认禁止超出父类区域
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // ==================== Public Functions ====================

    public AdaptivePopupWindow setAlignment(int alignment) {
        this.alignment = alignment;
        return this;
    }

    public AdaptivePopupWindow setOffsetX(int dp) {
        this.offsetX = DisplayUtil.dp2px(anchorView.getContext(), dp);
        return this;
    }

    public AdaptivePopupWindow setOffsetY(int dp) {
        this.offsetY = DisplayUtil.dp2px(anchorView.getContext(), dp);
        return this;
    }

    public AdaptivePopupWindow setNeedUpdateWindow(boolean needUpdateWindow) {
        this.needUpdateWindow = needUpdateWindow;
        return this;
    }

    public AdaptivePopupWindow setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
        return this;
    }

    public AdaptivePopupWindow setFillColor(int color) {
        arrowDrawable.setFillColor(color);
        return this;
    }

    public AdaptivePopupWindow setShadowColor(int color) {
        arrowDrawable.setShadowColor(color);
        return this;
    }

    public AdaptivePopupWindow setCornerRadius(int dp) {
        arrowDrawable.setCornerRadius(DisplayUtil.dp2px(anchorView.getContext(), dp));
        return this;
    }

    public AdaptivePopupWindow setShadowRadius(int dp) {
        arrowDrawable.setShadowRadius(DisplayUtil.dp2px(anchorView.getContext(), dp));
        return this;
    }

    public AdaptivePopupWindow setArrowOffset(int dp) {
        arrowDrawable.setArrowOffset(DisplayUtil.dp2px(anchorView.getContext(), dp));
        return this;
    }

    public AdaptivePopupWindow setArrowGravity(int gravity) {
        // Also kept in arrowPosition so updatePosition can read the current edge when it decides
        // on a flip.
        this.arrowPosition = gravity;
        arrowDrawable.setArrowGravity(gravity);
        return this;
    }

    public AdaptivePopupWindow setArrowOffsetX(int dp) {
        arrowDrawable.setArrowOffsetX(DisplayUtil.dp2px(anchorView.getContext(), dp));
        return this;
    }

    public AdaptivePopupWindow setArrowSize(int dp) {
        arrowDrawable.setArrowSize(DisplayUtil.dp2px(anchorView.getContext(), dp));
        return this;
    }

    // ==================== Hooks ====================

    // Called once the content view has been set on the window.
    protected void onViewReady(View contentView) {
    }

    // Called after the window has been dismissed.
    protected void onPopupDismissed() {
    }

    // ==================== Overrides ====================

    @Override
    public void onDismiss() {
        onPopupDismissed();
    }

    /**
     * Measures the content first so the offset helpers can read its measured size. It then runs
     * updatePosition through AsyncTaskRunner only when the anchor's context is not a finishing or
     * destroyed Activity and, with the attach check on, the anchor is attached. A null anchor or
     * context leaves anchorContextInValid true, so nothing is shown. The prepare_show report is
     * sent either way.
     */
    public AdaptivePopupWindow show() {
        // 计算真正的宽高
        this.getContentView().measure(
                toMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT),
                toMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        // isContextValid returns true when the context is a finishing or destroyed Activity, so
        // showing requires this to be false.
        boolean anchorContextInValid = true;
        boolean anchorViewAttach = false;
        if (anchorView != null && anchorView.getContext() != null) {
            anchorContextInValid = isContextValid(anchorView.getContext());
            anchorViewAttach = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? anchorView.isAttachedToWindow() : ViewCompat.isAttachedToWindow(anchorView);
        }

        PopupTrackUtil.reportPopupWindow("prepare_show", this.trackId, anchorContextInValid, anchorViewAttach);
        // 如果anchorView异常，不显示了
        if (!anchorContextInValid && (!anchorAttachCheckEnabled || anchorViewAttach)) {
            PlaySessionConfigLoader.AsyncTaskRunner.wrap(new PopupTask() {
                @Override
                public void accept() {
                    updatePosition();
                }
            }).run("AdaptivePopupWindow");
        }
        return this;
    }

    /**
     * Closes the window without consulting dismissable, and only when the same anchor checks as
     * show() pass. It calls PopupWindow.dismiss directly, bypassing this class's dismiss override.
     * The dismiss_window report is sent even when the anchor is null.
     */
    public void dismissWindow() {
        boolean anchorContextInValid = true;
        boolean anchorViewAttach = false;
        if (anchorView != null && anchorView.getContext() != null) {
            anchorContextInValid = isContextValid(anchorView.getContext());
            anchorViewAttach = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? anchorView.isAttachedToWindow() : ViewCompat.isAttachedToWindow(anchorView);
            if (!anchorContextInValid && (!anchorAttachCheckEnabled || anchorViewAttach)) {
                PlaySessionConfigLoader.AsyncTaskRunner.wrap(new PopupTask() {
                    @Override
                    public void accept() {
                        AdaptivePopupWindow.super.dismiss();
                    }
                }).run("AdaptivePopupWindow");
            }
        }
        PopupTrackUtil.reportPopupWindow("dismiss_window", this.trackId, anchorContextInValid, anchorViewAttach);
    }

    /**
     * Honors dismissable. When dismissing is allowed, PopupWindow.dismiss is queued whatever the
     * anchor's state; that state is computed only for the dismiss report.
     */
    @Override
    public void dismiss() {
        if (dismissable) {
            boolean anchorContextInValid = true;
            boolean anchorViewAttach = false;
            if (anchorView != null && anchorView.getContext() != null) {
                anchorContextInValid = isContextValid(anchorView.getContext());
                anchorViewAttach = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? anchorView.isAttachedToWindow() : ViewCompat.isAttachedToWindow(anchorView);
            }
            PlaySessionConfigLoader.AsyncTaskRunner.wrap(new PopupTask() {
                @Override
                public void accept() {
                    AdaptivePopupWindow.super.dismiss();
                }
            }).run("AdaptivePopupWindow");
            PopupTrackUtil.reportPopupWindow("dismiss", this.trackId, anchorContextInValid, anchorViewAttach);
        }
    }

    // ==================== Private Methods ====================

    private void applyArrowPadding() {
        // Pads only when the current background is an ArrowDrawable. The drawable applies its
        // padding once, so later calls after an arrow flip keep the first padding.
        View contentView = getContentView();
        Drawable background = contentView.getBackground();
        if (!(background instanceof ArrowDrawable)) {
            return;
        }
        ArrowDrawable arrow = (ArrowDrawable) background;
        arrow.applyPadding(contentView);
    }

    /**
     * Computes offsets for PopupWindowCompat.showAsDropDown, whose origin is the anchor's
     * bottom-left corner, or bottom-right with Gravity.END. Alignment bits pick the base offsets,
     * then the user offsets are added, the popup is clamped to the screen, and the arrow edge is
     * flipped along with the popup if needed.
     */
    private void updatePosition() {
        // y轴偏移量
        int offsetY = getTopOffset();
        // Bit 1 puts the popup's bottom on the anchor's top, raised further by the arrow height
        // and both shadow bands. For example, content 100px, anchor 40px, arrowOffset 10 and
        // shadowRadius 4 give -140 - 18 = -158.
        if (hasFlag(alignment, 1)) {
            offsetY = getAboveOffset(anchorView) - (arrowDrawable == null ? 0 : arrowDrawable.getArrowOffset() + 2 * arrowDrawable.getShadowRadius());
        } else if (hasFlag(alignment, 2)) {
            // Bit 2 lifts the popup by the anchor height, so its top lines up with the anchor's
            // top.
            offsetY = getAnchorHeightOffset(anchorView);
        } else if (hasFlag(alignment, 4)) {
            // Bit 4 centers the popup vertically on the anchor: its top is the anchor bottom minus
            // (content + anchor) / 2.
            offsetY = getCenteredAboveOffset(anchorView);
        } else if (hasFlag(alignment, 8)) {
            // Bit 8 aligns the popup's bottom with the anchor's bottom. Bit 16, like having no
            // vertical bit, places the popup directly below the anchor.
            offsetY = getContentHeightOffset();
        } else if (hasFlag(alignment, 16)) {
            offsetY = getTopOffset();
        }

        // x轴偏移量
        int xGravity = Gravity.START;
        // With no horizontal bit the popup is centered; for example, an anchor of 100px and
        // content of 300px give -100.
        int offsetX = getCenterXOffset(anchorView);
        if (hasFlag(alignment, 32)) {
            // Bit 32 puts the popup's right edge on the anchor's left edge; bit 64 aligns the left
            // edges.
            offsetX = getLeftOffset();
        } else if (hasFlag(alignment, 64)) {
            offsetX = getStartOffset();
        } else if (hasFlag(alignment, 128)) {
            offsetX = getCenterXOffset(anchorView);
        } else if (hasFlag(alignment, 256)) {
            // Bit 256 aligns the right edges. Bit 512 uses Gravity.END with no offset, and
            // showAsDropDown then lines the popup up with the anchor's right edge.
            offsetX = getRightOffset(anchorView);
        } else if (hasFlag(alignment, 512)) {
            offsetX = getEndOffset();
            xGravity = Gravity.END;
        }

        int[] pos = new int[2];
        // Anchor position in the window, used only by the overflow checks below.
        anchorView.getLocationInWindow(pos);

        int xPos = NullSafeOps.safeIntArrayGet(pos, 0);
        if (xGravity == Gravity.END) {
            // With END gravity the reference x is the anchor's right edge.
            xPos = NullSafeOps.safeIntArrayGet(pos, 0) + anchorView.getWidth(); // end对齐方式
        }

        offsetX = offsetX + this.offsetX;
        int right = xPos + offsetX + getContentView().getMeasuredWidth();
        // Right overflow pins the popup's right edge to the screen edge. For example, screen 1080,
        // xPos 900 and width 300 give 1200 > 1080, so offsetX = 1080 - 300 - 900 = -120. Left
        // overflow resets offsetX to 0, which starts the popup at xPos.
        if (right > screenWidth) { //如果右边超出，则应用右边对齐的方式
            offsetX = screenWidth - getContentView().getMeasuredWidth() - xPos;
        } else if ((xPos + offsetX) < 0) { // 超出左边，则应用左边对齐的方式
            offsetX = 0;
        }

        offsetY = offsetY + this.offsetY;
        // Top of the popup in window coordinates, measured from the drop-down origin below the
        // anchor.
        int above = NullSafeOps.safeIntArrayGet(pos, 1) + anchorView.getHeight() + offsetY;
        int bottom = above + getContentView().getMeasuredHeight();
        // Only the below-anchor rules (16, 2, 8) flip upward. For example, anchor y 1800, height
        // 60, content 200, screen 1920 and margin 15 give a bottom of 2060 > 1905. The flipped
        // offset subtracts the user offsetY instead of adding it. The arrow moves to the bottom
        // edge: left arrows (32 or 64) become 80, centered ones 144 and right ones 272.
        if (bottom > screenHeight - this.marginPx) { // 如果底部超出，则改为应用上面对齐的方式
            if (hasFlag(alignment, 16)
                    || hasFlag(alignment, 2)
                    || hasFlag(alignment, 8)) {
                offsetY = getAboveOffset(anchorView) - this.offsetY - (arrowDrawable == null ? 0 : arrowDrawable.getArrowOffset() + 2 * arrowDrawable.getShadowRadius());
                if (hasAllFlags(arrowPosition, 64)
                        || hasAllFlags(arrowPosition, 32)) {
                    setArrowGravity(80);
                } else if (hasAllFlags(arrowPosition, 128)) {
                    setArrowGravity(144);
                } else if (hasAllFlags(arrowPosition, 256)
                        || hasAllFlags(arrowPosition, 512)) {
                    setArrowGravity(272);
                }
            }
        } else if (above < this.marginPx) { // 如果顶部被占用，则改为应用下面的对齐方式
            // When the popup would start within marginPx of the top, rules 1, 2 and 8 move it
            // directly below the anchor with the user offset negated. The arrow then moves to the
            // top edge: 65, 129 or 257.
            if (hasFlag(alignment, 1)
                    || hasFlag(alignment, 2)
                    || hasFlag(alignment, 8)) {
                offsetY = getTopOffset() - this.offsetY;
                if (hasAllFlags(arrowPosition, 64)
                        || hasAllFlags(arrowPosition, 32)) {
                    setArrowGravity(65);
                } else if (hasAllFlags(arrowPosition, 128)) {
                    setArrowGravity(129);
                } else if (hasAllFlags(arrowPosition, 256)
                        || hasAllFlags(arrowPosition, 512)) {
                    setArrowGravity(257);
                }
            }
        }

        // Padding is applied after any arrow flip, so the first show pads the edge the arrow
        // actually ends up on.
        applyArrowPadding();
        boolean anchorContextInValid = true;
        boolean anchorViewAttach = false;
        // The same anchor checks as show(), repeated right before the window is actually shown.
        if (anchorView != null && anchorView.getContext() != null) {
            anchorContextInValid = isContextValid(anchorView.getContext());
            anchorViewAttach = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? anchorView.isAttachedToWindow() : ViewCompat.isAttachedToWindow(anchorView);
            if (!anchorContextInValid && (!anchorAttachCheckEnabled || anchorViewAttach)) {
                PopupWindowCompat.showAsDropDown(this, anchorView, offsetX, offsetY, xGravity);
            }
        }
        PopupTrackUtil.reportPopupWindow("real_show_impl", this.trackId, anchorContextInValid, anchorViewAttach);


        // Dimming comes after showAsDropDown because updateWindowDim reads the layout params of
        // the window's container, which PopupWindow sets up when it shows.
        if (needUpdateWindow) {
            PlaySessionConfigLoader.AsyncTaskRunner.wrap(new PopupTask() {
                @Override
                public void accept() {
                    updateWindowDim();
                }
            }).run("AdaptivePopupWindow");
        }
    }

    /**
     * WRAP_CONTENT becomes AT_MOST with the size bits of -2, a very large bound, so the content
     * measures at its natural size. Any other value becomes EXACTLY that size.
     */
    private static int toMeasureSpec(int length) {
        int spec = length == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(length), spec);
    }

    /**
     * Walks one or two getParent steps, depending on the API level and on whether a background is
     * set, to reach the view that holds the popup window's layout params. Assigning flags replaces
     * the earlier window flags with FLAG_DIM_BEHIND alone. With a null WindowManager the params
     * are changed but never pushed.
     */
    private void updateWindowDim() {
        View container;
        if (getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) getContentView().getParent();
            } else {
                container = getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) getContentView().getParent().getParent();
            } else {
                container = (View) getContentView().getParent();
            }
        }
        WindowManager windowManager = (WindowManager) NullSafeOps.safeGetSystemService(getContentView().getContext(), Context.WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) container.getLayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = dimAmount;
        if (windowManager != null) {
            windowManager.updateViewLayout(container, layoutParams);
        }
    }


    // ==================== Offsets ====================

    private int getLeftOffset() {
        return -getContentView().getMeasuredWidth();
    }

    private int getStartOffset() {
        return 0;
    }

    private int getCenterXOffset(View anchor) {
        // Integer division truncates toward zero, so an odd width difference loses half a pixel.
        return (anchor.getWidth() - getContentView().getMeasuredWidth()) / 2;
    }

    private int getEndOffset() {
        return 0;
    }

    private int getRightOffset(View anchor) {
        return anchor.getWidth() - getContentView().getMeasuredWidth();
    }

    private int getAboveOffset(View anchor) {
        // Moves up by the content height plus the anchor height from the anchor's bottom, so the
        // popup's bottom meets the anchor's top.
        return -(getContentView().getMeasuredHeight() + anchor.getHeight());
    }

    private int getAnchorHeightOffset(View anchor) {
        return -anchor.getHeight();
    }

    private int getCenteredAboveOffset(View anchor) {
        return -(getContentView().getMeasuredHeight() + anchor.getHeight()) / 2;
    }

    private int getTopOffset() {
        return 0;
    }

    private int getContentHeightOffset() {
        return -getContentView().getMeasuredHeight();
    }

    /**
     * Returns true only for an Activity context that is finishing or destroyed. Any other context
     * type returns false, which lets the callers proceed.
     */
    public static boolean isContextValid(Context context) {
        return context instanceof Activity && isActivityInvalid((Activity) context);
    }

    public static boolean isActivityInvalid(Activity activity) {
        // isDestroyed exists only from API 17, so older versions check only for null and
        // finishing.
        return activity == null || activity.isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }
}
