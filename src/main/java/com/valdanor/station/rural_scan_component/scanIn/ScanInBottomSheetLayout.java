/*
 * Inflates the pending-pickup sheet, attaches a BottomSheetBehavior to it and keeps the camera
 * preview, arrow, hint, list footer and seek bar in step with the sheet's state. setScanInAdapter
 * links the adapter both ways, and setup then sizes the sheet; on PDA devices setup switches
 * instead to a fixed layout with no sliding sheet. Afterwards the adapter reports the item count
 * through onSheetOffset, which recomputes the peek height and swaps the collapsed panel for the
 * seek bar. Expansion is tracked through the arrow's rotation: 0 while expanded, 180 while
 * collapsed.
 */
package com.valdanor.station.rural_scan_component.scanIn;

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
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.bottomsheet.SheetStateCallback;

/**
 * 揽件页 - 待揽件列表
 */
public class ScanInBottomSheetLayout extends FrameLayout implements SheetStateCallback {

    /**
     * Tapping it toggles between expanded and collapsed; hidden in the PDA layout.
     */
    private ViewGroup expandToggle;
    // title bar容器
    private ViewGroup titleBarContainer;
    private View tipLayout;
    private ViewGroup collapsedPanel;
    private TextView tipText;
    private TextView countText;

    private ImageView arrowIcon;
    /**
     * Null until setup runs on a non-PDA device and null for good in the PDA layout, so uses test
     * it first.
     */
    private BottomSheetBehavior<?> behavior;
    private ScanInSheetAdapter adapter;
    private RecyclerView recyclerView;
    private ViewGroup contentContainer;

    /**
     * Shown only while the sheet is expanded.
     */
    private View hintView;
    // 进度条
    private ViewGroup seekBarContainer;
    private RuralSeekBar seekBar;
    private ViewGroup pdaManualButton;
    private RuralCameraPreView cameraPreView;

    // bottom sheet peek部分高度
    private int basePeekHeight;
    /**
     * The camera preview's bottom margin is the peek height minus this, e.g. 48 px at density 3.
     */
    private final int cameraBottomOffset = ScreenUtil.dip2px(16f);
    /**
     * One of the extras added to the peek height once the list has items.
     */
    private final int listExtraHeight = ScreenUtil.dip2px(41f);

    public ScanInBottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ScanInBottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Starts in the collapsed look: the count is "0", the hint is hidden, and the collapsed panel
     * is shown while the seek bar stays hidden until onSheetOffset reports items.
     */
    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.rural_scan_bottom_sheet, this, true);
        arrowIcon = view.findViewById(R.id.iv_arrow_icon);
        // 180 degrees means collapsed; isSheetExpanded reads this value.
        arrowIcon.setRotation(180f);

        expandToggle = view.findViewById(R.id.cl_expand_toggle);
        expandToggle.setOnClickListener(this::onExpandToggleClick);
        titleBarContainer = view.findViewById(R.id.fl_title_bar_container);
        tipLayout = view.findViewById(R.id.cl_top_tip);
        pdaManualButton = view.findViewById(R.id.cl_manual_button);

        tipText = view.findViewById(R.id.tv_tip);
        countText = view.findViewById(R.id.tv_count);
        NullSafeOps.safeSetText(countText, "0");

        contentContainer = view.findViewById(R.id.cl_content_container);
        recyclerView = view.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        seekBarContainer = view.findViewById(R.id.fl_seek_bar_container);
        seekBar = view.findViewById(R.id.seek_bar);

        hintView = view.findViewById(R.id.tv_hint);
        NullSafeOps.safeSetVisibility(hintView, GONE);
        collapsedPanel = view.findViewById(R.id.fl_collapsed_panel);
        collapsedPanel.setVisibility(VISIBLE);
        seekBarContainer.setVisibility(View.GONE);

    }

    /**
     * Fixed PDA layout: hides the camera preview, drops the CoordinatorLayout behavior so the view
     * no longer slides, and puts it 41dp below the top. It anchors the content above the seek bar
     * container and the container to its parent's bottom, swaps the expand toggle for the manual
     * button and paints the root white. cameraPreView must already be set and the layout params
     * must be CoordinatorLayout.LayoutParams, or the cast throws.
     */
    public void applyNoSheetLayout() {
        cameraPreView.setVisibility(GONE);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)getLayoutParams();
        layoutParams.setBehavior(null);
        layoutParams.topMargin = ScreenUtil.dip2px(41f);
        setLayoutParams(layoutParams);

        ConstraintLayout.LayoutParams contentLayoutParams = (ConstraintLayout.LayoutParams)contentContainer.getLayoutParams();
        contentLayoutParams.bottomMargin = 0;
        contentLayoutParams.bottomToTop = R.id.fl_seek_bar_container;
        contentContainer.setLayoutParams(contentLayoutParams);

        ConstraintLayout.LayoutParams sbLayoutParams = (ConstraintLayout.LayoutParams)seekBarContainer.getLayoutParams();
        // -1 is ConstraintLayout's UNSET, clearing the top constraint; 0 is PARENT_ID, pinning the
        // bottom to the parent.
        sbLayoutParams.topToTop = -1;
        sbLayoutParams.bottomToBottom = 0;
        seekBarContainer.setLayoutParams(sbLayoutParams);

        expandToggle.setVisibility(View.GONE);
        pdaManualButton.setVisibility(VISIBLE);
        pdaManualButton.setOnClickListener(this::onPdaManualClick);
        View rootView = (View)expandToggle.getParent();
        rootView.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /**
     * Dragging and settling leave the rotation from the last settled state, so this reports that
     * state.
     */
    public boolean isSheetExpanded() {
        return this.arrowIcon.getRotation() == 0f;
    }

    /**
     * Shows the finished text, then restarts the seek bar on the UI thread 1000 ms later.
     */
    public void onUploadSuccess() {
        if (seekBar != null) {
            seekBar.showFinished("上传成功");
        }
        ThreadPool.getInstance()
                .uiTaskDelay(ThreadBiz.Tool, "ScanInBottomSheetLayout#onUploadSuccess", () -> resetSeekBarState(), 1000);
    }

    /**
     * contentHeight becomes the view's height and peekHeight the base peek height. The view must
     * be a CoordinatorLayout child with a BottomSheetBehavior, since BottomSheetBehavior.from
     * throws otherwise.
     */
    public void setup(int contentHeight, int peekHeight, RuralCameraPreView preView) {
        cameraPreView = preView;
        if (AppInfo.isPda()) {
            applyNoSheetLayout();
            return;
        }
        MarginLayoutParams layoutParams = (MarginLayoutParams)getLayoutParams();
        layoutParams.height = contentHeight;
        setLayoutParams(layoutParams);
        behavior = BottomSheetBehavior.from(this);
        // If an adapter is already attached and holds parcels, the list extras are added here.
        setBasePeekHeight(peekHeight);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Expanding hides the camera panel, pauses OCR and shows the hint and list footer;
                // collapsing reverses each step.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (preView != null) {
                        preView.hidePanel();
                        preView.getCameraPreView().setOcrStopping(true); // 停止ocr识别
                    }
                    arrowIcon.setRotation(0f);
                    NullSafeOps.safeSetVisibility(hintView, VISIBLE);
                    if (adapter != null) {
                        adapter.setFooterVisible(true);
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (preView != null) {
                        preView.showPanel();
                        preView.getCameraPreView().setOcrStopping(false);
                    }
                    arrowIcon.setRotation(180f);
                    NullSafeOps.safeSetVisibility(hintView, GONE);
                    if (adapter != null) {
                        adapter.setFooterVisible(false);
                    }
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (behavior == null) {
                    return;
                }
                // offset is how far the sheet top has risen above the peek position, in px; a
                // negative slideOffset (below the peek, toward hidden) counts as 0. Example:
                // height 1500, peek 500, slideOffset 0.3 gives offset 300, so the preview moves up
                // 150. Past the peek height the preview keeps its last translation.
                float offset = slideOffset > 0 ? (bottomSheet.getHeight() - behavior.getPeekHeight()) * slideOffset : 0;
                if (offset <= behavior.getPeekHeight() && preView != null) {
                    preView.setTranslationY(-offset / 2);
                }
                // The seek bar's top margin follows the slide, starting from the adapter's 108dp
                // extra height.
                setSeekBarLayoutParams((int)offset + adapter.getExtraHeight());
            }
        });
    }

    @Override
    public void onSheetOffset(int num) {
        if (adapter != null && !AppInfo.isPda()) {
            int peekHeight = num == 0 ? basePeekHeight : basePeekHeight + adapter.getExtraHeight() + ScreenUtil.dip2px(80) + listExtraHeight;
            setPeekHeight(peekHeight);
            // Only while collapsed does the seek bar margin reset; the footer is then hidden from
            // a message posted to the main handler, so it runs after the current work rather than
            // at once.
            if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                setSeekBarLayoutParams(adapter.getExtraHeight());
                HandlerBuilder.getMainHandler(ThreadBiz.Tool).post("lastItemShow", new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setFooterVisible(false);
                        }
                    }
                });
            }
        }
        if (countText != null) {
            NullSafeOps.safeSetText(countText, "" + num);
        }
        if (collapsedPanel != null) {
            // With items the seek bar replaces the collapsed panel; zero or a negative count shows
            // the panel again.
            collapsedPanel.setVisibility(num > 0 ? GONE : VISIBLE);
            seekBarContainer.setVisibility(num > 0 ? VISIBLE : GONE);
        }
    }

    /**
     * Also sets the camera preview's bottom margin to the new peek height minus 16dp, e.g. 600 -
     * 48 = 552 px at density 3.
     */
    private void setPeekHeight(int height) {
        if (behavior != null) {
            behavior.setPeekHeight(height);
        }
        if (cameraPreView != null) {
            MarginLayoutParams layoutParams = (MarginLayoutParams)cameraPreView.getLayoutParams();
            layoutParams.bottomMargin = height - cameraBottomOffset;
            cameraPreView.setLayoutParams(layoutParams);
        }
    }

    private void setSeekBarLayoutParams(int topMargin) {
        MarginLayoutParams layoutParams = (MarginLayoutParams)seekBarContainer.getLayoutParams();
        layoutParams.topMargin = topMargin;
        seekBarContainer.setLayoutParams(layoutParams);
    }

    /**
     * Tests getDataCount rather than a passed count, so a load-more footer alone does not add the
     * extras; the formula matches onSheetOffset.
     */
    public void setBasePeekHeight(int height) {
        this.basePeekHeight = height;
        if (adapter != null && adapter.getDataCount() > 0) {
            setPeekHeight(height + adapter.getExtraHeight() + ScreenUtil.dip2px(80) + listExtraHeight);
        } else {
            setPeekHeight(height);
        }
    }

    /**
     * The adapter must be non-null. It gets a reference to this sheet so that notifyItemNumChanged
     * can call onSheetOffset.
     */
    public void setScanInAdapter(ScanInSheetAdapter adapter) {
        if (recyclerView != null) {
            adapter.attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        }
        adapter.attachSheet(this);
        this.adapter = adapter;
    }

    public void setAdapter(BottomSheetAdapter<?> adapter) {

    }

    public void setTipInfo(String tip, String count, String faceCount) {
        if (tipText != null && tipLayout != null) {
            // A null or empty tip hides the whole tip layout.
            NullSafeOps.safeSetVisibility(tipLayout, TextUtils.isEmpty(tip) ? GONE : VISIBLE);
            NullSafeOps.safeSetText(tipText, tip);
        }
        if (collapsedPanel != null) {
            TextView tvCount = collapsedPanel.findViewById(R.id.tv_collapsed_count);
            NullSafeOps.safeSetText(tvCount, count);
        }
    }

    public void setTitleBar(View view) {
        // Views that already have a parent are skipped, since addView would throw on them.
        if (this.titleBarContainer != null && view.getParent() == null) {
            this.titleBarContainer.removeAllViews();
            this.titleBarContainer.addView(view);
        }
    }

    /**
     * Toggles only from a settled state; taps while dragging or settling do nothing.
     */
    private void onExpandToggleClick(View view) {
        if (behavior == null) {
            return;
        }
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Reachable only in the PDA layout, where the manual button gets this listener.
     */
    private void onPdaManualClick(View view) {
        if (sheetListener != null) {
            sheetListener.onPdaManual();
        }
    }

    private void resetSeekBarState() {
        resetSeekBar();
    }

    public void setSeekBarListener(RuralSeekBar.ProgressEndListener listener) {
        if (seekBar != null) {
            seekBar.setSeekBarListener(listener);
        }
    }

    public void resetSeekBar() {
        if (seekBar != null) {
            seekBar.restart();
        }
    }

    /**
     * Set by the host; the PDA manual button is its only user.
     */
    private PdaManualListener sheetListener;

    public void setSheetListener(PdaManualListener sheetListener) {
        this.sheetListener = sheetListener;
    }
}
