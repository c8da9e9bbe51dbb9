/*
 * Hosts the scan screen's bottom sheet over a camera preview: a result list, a confirm button, a
 * slide-to-upload seek bar and a collapsed bar. attachSheet wires a BottomSheetBehavior whose
 * callbacks pause recognition when expanded and move the preview while sliding. On PDA devices it
 * switches instead to a fixed simple mode with no behavior, so the methods that need a behavior do
 * nothing. The adapter reports its item count through onSheetOffset, which grows the peek height
 * once items exist and toggles the hint and seek bar. setPeekHeight keeps the preview's bottom
 * margin in step with the peek height.
 */
package com.valdanor.station.rural_scan_component.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;

/**
 * 扫描底部弹框 - 公共布局
 * <p>
 * 业务方通过 {@link #setAdapter(BottomSheetAdapter)} 注入差异化逻辑，
 * 实现 {@link BottomSheetAdapter#getItemCount()} 和 {@link BottomSheetAdapter#removeItemAt(int)}。
 * <p>
 * behavior 回调在内部处理相机预览的平移与识别暂停。
 */
public class RuralScanBottomSheetLayout extends FrameLayout implements SheetStateCallback {

    //底部扫描框内底部包裹视图容器
    private ViewGroup panelView;
    // 底部扫描框内滑动条
    private ViewGroup seekBarContainer;
    private RuralSeekBar seekBar;
    // 底部额外高度，为 0 时不计入
    private int bottomPadding = ScreenUtil.dip2px(41);
    private TextView confirmButton;

    private ImageView arrowIcon;
    private ViewGroup expandHandle;
    private ViewGroup collapsedBar;

    private ViewGroup titleContainer;
    private View dividerView;
    private View tipContainer;
    private TextView tipTitle;
    private TextView itemNumText;
    private ViewGroup bottomPanel;
    private RecyclerView resultRecyclerView;
    private ViewGroup hintContainer;

    private BottomSheetAdapter adapter;
    private BottomSheetBehavior<?> behavior;
    private ConfirmListener confirmListener;
    private PdaManualListener sheetListener;

    private View pdaManualView;
    private RuralCameraPreView cameraPreView;

    /**
     * Peek height supplied by the host before room for the list is added; every other peek value
     * is computed from it.
     */
    private int basePeekHeight;
    private final int cameraMarginBase = ScreenUtil.dip2px(16);
    /**
     * Set by setSeekBarVisible and never cleared here. When it is true and the list is empty,
     * onSlide uses the shrink offset minus 72dp as the seek bar's top margin.
     */
    private boolean seekBarPinned = false;

    public RuralScanBottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RuralScanBottomSheetLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.rural_scan_bottom_sheet, this, true);

        arrowIcon = view.findViewById(R.id.iv_arrow_icon);
        // Rotation 180 marks the collapsed state. isSheetExpanded reads this rotation back, so it
        // must match the behavior's starting state.
        arrowIcon.setRotation(180f);

        expandHandle = view.findViewById(R.id.ll_expand_handle);
        expandHandle.setOnClickListener(this::toggleSheetState);

        collapsedBar = view.findViewById(R.id.ll_collapsed_bar);

        titleContainer = view.findViewById(R.id.fl_title_container);
        dividerView = view.findViewById(R.id.view_divider);
        tipContainer = view.findViewById(R.id.fl_tip_container);
        tipTitle = view.findViewById(R.id.tv_tip_title);
        itemNumText = view.findViewById(R.id.tv_item_num);
        NullSafeOps.safeSetText(itemNumText, String.valueOf(0));
        bottomPanel = view.findViewById(R.id.bottom_panel);

        resultRecyclerView = view.findViewById(R.id.rv_package_result);
        // Reverse layout stacks items from the bottom, so the first item sits nearest the bottom
        // edge.
        resultRecyclerView.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));

        seekBarContainer = view.findViewById(R.id.fl_ocr_seek_bar);
        pdaManualView = view.findViewById(R.id.btn_manual_notify);
        NullSafeOps.safeSetVisibility(pdaManualView, GONE);
        seekBar = view.findViewById(R.id.asb_move);
        hintContainer = view.findViewById(R.id.fl_loading_text);
        // Starting state for an empty list: hint shown, seek bar and bottom panel hidden.
        // onSheetOffset flips these once the count changes.
        hintContainer.setVisibility(VISIBLE);
        seekBarContainer.setVisibility(GONE);

        confirmButton = view.findViewById(R.id.btn_add_package);
        confirmButton.setOnClickListener(this::onConfirmClick);

        panelView = view.findViewById(R.id.fl_bottom_sheet);
        panelView.setVisibility(GONE);
    }

    private void toggleSheetState(View view) {
        if(behavior == null){
          return;
        }
        // Only the two settled states toggle. A click while dragging or settling is ignored, and
        // without a behavior (simple mode) nothing happens.
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else if(behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED){
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void onConfirmClick(View view) {
        if (this.confirmListener != null) {
            confirmListener.onConfirm();
        }
    }
    private void onPdaManualClick(View view) {
        if (this.sheetListener != null) {
            sheetListener.onPdaManual();
        }
    }
    private int getSeekBarTopMargin() {
        return ((MarginLayoutParams) seekBarContainer.getLayoutParams()).topMargin;
    }

    /**
     * The preview's bottom margin is the peek height minus 16dp, so it stays just above the
     * collapsed sheet; at density 3 a 600px peek gives a 552px margin. This part runs even when
     * there is no behavior.
     */
    private void setPeekHeight(int height) {
        if (behavior != null) {
            behavior.setPeekHeight(height);
        }
        if (cameraPreView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) cameraPreView.getLayoutParams();
            lp.bottomMargin = height - cameraMarginBase;
            cameraPreView.setLayoutParams(lp);
        }
    }

    private void setSeekBarLayoutParams(int topMargin) {
        MarginLayoutParams lp = (MarginLayoutParams) seekBarContainer.getLayoutParams();
        lp.topMargin = topMargin;
        seekBarContainer.setLayoutParams(lp);
    }


    private void resetSeekBarAfterUpload() {
        resetSeekBar();
    }


    /**
     * offsetDp carries the adapter's item count, as SheetStateCallback documents.
     */
    @Override
    public void onSheetOffset(int offsetDp) {
        if (adapter != null) {
            int currentPeekHeight;
            // At density 3, with bottomPadding 41dp (123px), extra height 0 and a 400px base, a
            // non-empty list gives 400 + 240 + 123 = 763px. After disableBottomPadding the top
            // padding drops to 72dp, giving 400 + 216 = 616px.
            if (offsetDp == 0) {
                currentPeekHeight = basePeekHeight;
            } else {
                int topPadding = bottomPadding > 0 ? ScreenUtil.dip2px(80) : ScreenUtil.dip2px(72);
                currentPeekHeight = basePeekHeight + adapter.getExtraHeight()
                        + topPadding + bottomPadding;
            }

            setPeekHeight(currentPeekHeight);

            // The seek bar is reset to the adapter's extra height only while collapsed; while
            // sliding or expanded, onSlide sets its position.
            if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                setSeekBarLayoutParams(adapter.getExtraHeight());
            }
        }

        if (itemNumText != null) {
            NullSafeOps.safeSetText(itemNumText, String.valueOf(offsetDp));
        }

        hintContainer.setVisibility(offsetDp > 0 ? GONE : VISIBLE);
        // While the bottom panel is shown, the seek bar's visibility is left alone.
        if(panelView.getVisibility() == GONE){
            seekBarContainer.setVisibility(offsetDp > 0 ? VISIBLE : GONE);
        }
    }

    /**
     * 禁用底部高度
     */
    public void disableBottomPadding() {
        // Takes effect at the next peek-height calculation, and it also switches onSheetOffset to
        // the 72dp top padding.
        this.bottomPadding = 0;
    }

    /**
     * 启用极简平铺模式：隐藏相机预览，移除底部弹框的滑动行为并固定布局
     */
    public void enterSimpleMode() {

        if (cameraPreView != null) {
            cameraPreView.setVisibility(View.GONE);
        }
        // 强制关闭滑动交互
        CoordinatorLayout.LayoutParams coordinatorLp = (CoordinatorLayout.LayoutParams)
                getLayoutParams();
        // The cast above needs a CoordinatorLayout parent. Removing the behavior from the params
        // stops all dragging of the sheet.
        coordinatorLp.setBehavior(null);
        coordinatorLp.topMargin = ScreenUtil.dip2px(41);


        this.setLayoutParams(coordinatorLp);
        expandHandle.setVisibility(View.GONE);
        collapsedBar.setVisibility(View.VISIBLE);
        // Must run after collapsedBar is made visible, because the divider is hidden only when
        // both the tip container and the collapsed bar are gone.
        updateDividerVisibility();
        collapsedBar.setOnClickListener(this::onPdaManualClick);
        ConstraintLayout.LayoutParams bottomPanelLp = (ConstraintLayout.LayoutParams) bottomPanel.getLayoutParams();
        bottomPanelLp.bottomMargin = 0;
        // Anchors the panel above the seek bar and pins the seek bar to the parent bottom (0 is
        // the parent id), replacing the top-margin placement used while sliding.
        bottomPanelLp.bottomToTop = R.id.fl_ocr_seek_bar;
        bottomPanel.setLayoutParams(bottomPanelLp);

        ConstraintLayout.LayoutParams seekBarLp = (ConstraintLayout.LayoutParams) seekBarContainer.getLayoutParams();
        seekBarLp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        seekBarLp.bottomToBottom = 0;
        seekBarContainer.setLayoutParams(seekBarLp);
        // 父容器背景设为白色
        ((View)expandHandle.getParent()).setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void attachSheet(int cameraHeight, int peekHeight, RuralCameraPreView cameraPreView) {
        // Stored before the PDA check so that simple mode can hide the preview.
        this.cameraPreView = cameraPreView;
        if (AppInfo.isPda()) {
            enterSimpleMode();
            return;
        }

        // Non-PDA path: the sheet takes the camera height. BottomSheetBehavior.from throws if this
        // view's CoordinatorLayout params declare no behavior. setBasePeekHeight runs afterwards
        // so the peek reaches the new behavior.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        lp.height = cameraHeight;
        this.setLayoutParams(lp);

        this.behavior = BottomSheetBehavior.from(this);
        setBasePeekHeight(peekHeight);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The expanded sheet covers the preview, so recognition is paused and its panel
                // hidden; collapsing resumes both. Intermediate states change nothing.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if(cameraPreView != null) {
                        cameraPreView.hidePanel();
                        cameraPreView.getCameraPreView().setOcrStopping(true);
                    }
                    arrowIcon.setRotation(0f);
                    NullSafeOps.safeSetVisibility(pdaManualView, VISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if(cameraPreView != null) {
                        cameraPreView.showPanel();
                        cameraPreView.getCameraPreView().setOcrStopping(false);
                    }
                    arrowIcon.setRotation(180f);
                    NullSafeOps.safeSetVisibility(pdaManualView, GONE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (RuralScanBottomSheetLayout.this.behavior == null) return;
                // slideOffset runs from 0 when collapsed to 1 when expanded and is negative below
                // the peek, where no shrink applies. Example: height 1200px, peek 400px and offset
                // 0.5 give 400px, equal to the peek, so the preview moves up 200px; beyond the
                // peek the translation keeps its last value.
                float shrinkOffset = slideOffset > 0
                        ? (bottomSheet.getHeight() - behavior.getPeekHeight()) * slideOffset
                        : 0;
                if (shrinkOffset <= behavior.getPeekHeight()) {
                    if(cameraPreView != null)
                        cameraPreView.setTranslationY(-shrinkOffset / 2);
                }
                if (adapter != null) {
                    // A pinned seek bar with an empty list sits 72dp above the shrink offset;
                    // otherwise it sits the list's extra height below it.
                    if(seekBarPinned && adapter.getItemCount() == 0){
                        setSeekBarLayoutParams((int) shrinkOffset - ScreenUtil.dip2px(72));
                    }else {
                        setSeekBarLayoutParams((int) shrinkOffset + adapter.getExtraHeight());
                    }
                }
            }
        });
    }

    /**
     * Derived from the arrow, which only onStateChanged rotates to 0, so in simple mode this stays
     * false.
     */
    public boolean isSheetExpanded() {
        return this.arrowIcon.getRotation() == 0f;
    }

    public void updatePeekHeight(int basePeekHeight, boolean keyboardVisible,boolean isInPinnedMode) {
        this.basePeekHeight = basePeekHeight;

        // This path adds 73dp of list room, while setBasePeekHeight adds 80dp and onSheetOffset
        // adds 80dp or 72dp, so whichever of them ran last sets the exact peek height.
        if (adapter != null && !adapter.getItems().isEmpty()) {
            int finalHeight = basePeekHeight + adapter.getExtraHeight()
                    + ScreenUtil.dip2px(73)
                    + bottomPadding;
            setPeekHeight(finalHeight);
        } else {
            setPeekHeight(basePeekHeight);
        }


        // The keyboard shift is relative to the current margin: each call moves the seek bar 56dp
        // up when keyboardVisible is true and 56dp down when it is false. Repeating the same flag
        // therefore adds up.
        if (behavior != null
                && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED && !isInPinnedMode) {
            int delta = ScreenUtil.dip2px(56);
            setSeekBarLayoutParams(getSeekBarTopMargin() + (keyboardVisible ? -delta : delta));
        }
    }

    public void setTipTexts(String tip, String hint, String tipSub) {
        if (tipTitle != null && tipContainer != null) {
            // An empty or null tip hides the tip container. The divider is recomputed right after
            // because it depends on that visibility.
            NullSafeOps.safeSetVisibility(tipContainer, TextUtils.isEmpty(tip) ? GONE : VISIBLE);
            updateDividerVisibility();
            NullSafeOps.safeSetText(tipTitle, tip);
        }

        // The hint text sits inside hintContainer, which onSheetOffset shows only while the list
        // is empty.
        TextView hintText = hintContainer.findViewById(R.id.tv_loading_text);
        NullSafeOps.safeSetText(hintText, hint);
    }

    private void updateDividerVisibility() {
        // tip 容器与底部折叠栏都隐藏时隐藏分割线，否则显示
        if(tipContainer != null && tipContainer.getVisibility() == GONE && collapsedBar.getVisibility() == GONE){
            NullSafeOps.safeSetVisibility(dividerView, GONE);
        }else {
            NullSafeOps.safeSetVisibility(dividerView, VISIBLE);
        }

    }

    public void setSeekBarVisible(boolean visible) {
        seekBarContainer.setVisibility(visible ? VISIBLE : GONE);
        if(visible){
            hintContainer.setVisibility(GONE);
        }
        // Pinned is set on every call, even when hiding, and nothing here clears it. It changes
        // where onSlide places the seek bar for an empty list.
        seekBarPinned = true;
    }

    public void setBottomPanelVisible(boolean visible) {
        panelView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void onUploadSuccess() {
        if(seekBar != null)
            seekBar.showFinished("上传成功");
        // The seek bar restarts after one second on the UI thread, so the success text shows only
        // briefly.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ScanBottomSheetLayout#onUploadSuccess", this::resetSeekBarAfterUpload, 1000);

    }

    public void resetSeekBar() {
        if (seekBar != null) {
            seekBar.restart();
        }
    }

    public void setAdapter(BottomSheetAdapter<?> adapter) {
        if (this.resultRecyclerView != null) {
            this.resultRecyclerView.setAdapter(adapter);
        }
        // adapter must not be null. Registering this layout lets the adapter call onSheetOffset.
        // The peek height is not recomputed here, so set the adapter before attachSheet or
        // setBasePeekHeight if its items are to count.
        adapter.setSheetLayout(this);
        this.adapter = adapter;
    }

    public void setBasePeekHeight(int basePeekHeight) {
        this.basePeekHeight = basePeekHeight;
        if (adapter != null && !adapter.getItems().isEmpty()) {
            int finalHeight = basePeekHeight
                    + adapter.getExtraHeight()
                    + ScreenUtil.dip2px(80)
                    + bottomPadding;
            setPeekHeight(finalHeight);
        } else {
            setPeekHeight(basePeekHeight);
        }
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void setSeekBarListener(RuralSeekBar.ProgressEndListener listener) {
        if (this.seekBar != null) {
            seekBar.setSeekBarListener(listener);
        }
    }

    public void setSeekBarText(String text) {
        if (this.seekBar != null) {
            this.seekBar.setText(text);
        }
    }

    public void setSheetListener(PdaManualListener listener) {
        this.sheetListener = listener;
    }


    public void setTitleBar(View titleBar) {
        // A view that already has a parent is ignored, because addView would reject it. Otherwise
        // it replaces any earlier title.
        if(titleContainer != null && titleBar.getParent() == null) {
            titleContainer.removeAllViews();
            titleContainer.addView(titleBar);
        }
    }

    public interface ConfirmListener {
        /**
         * 确认录入按钮点击
         */
        void onConfirm();
    }

}
