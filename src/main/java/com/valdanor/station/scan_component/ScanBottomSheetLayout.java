/*
 * A FrameLayout that acts as a BottomSheetBehavior sheet on the scan screen. It inflates a header,
 * a content container, a footer container and a RecyclerView, and moves the camera preview as the
 * sheet slides. initBottomSheet must run once this view has CoordinatorLayout params carrying a
 * BottomSheetBehavior. It sets the sheet height, attaches the behavior, applies the peek height
 * and registers the callback that rotates the arrow, updates the expanded flag, resizes the list
 * margin and lifts the preview. On PDA devices the header is hidden and a footer click toggles the
 * content container; elsewhere the footer is hidden and a header click toggles the sheet state.
 */
package com.valdanor.station.scan_component;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

/**
 * 扫描页底部抽屉面板，用于展示扫描后的内容，便于用户操作
 */
public class ScanBottomSheetLayout extends FrameLayout {

    private BottomSheetBehavior<?> sheetBehavior;

    private RecyclerView recyclerView;

    private ViewGroup bottomContainer;

    private ViewGroup sheetContainer;
    private ViewGroup headerView;
    private ImageView toggleArrow;
    private View tipView;
    /**
     * Set only by initBottomSheet; setPeekHeight and onSlide leave the preview alone while this is
     * null.
     */
    private CameraPreView cameraPreview;

    /** Takes off the sheet's list (批量入库's rows; the village scan-in lists none): its entry form stays. */
    public void hide() {
        recyclerView.setVisibility(GONE);
    }

    public void hideTip() {
        if (tipView != null) {
            NullSafeOps.setVisibility(tipView, View.GONE);
        }
    }

    /**
     * Read by canScan. toggleContent and setContainerVisibility set it from the content
     * container's visibility, and the sheet callback sets it true on collapse and false on full
     * expansion.
     */
    private boolean expanded = true;

    private ImageView expandArrow;

    public ScanBottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ScanBottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.scan_bottom_sheet, this, true);
        // Both arrows start rotated 180 degrees, the rotation the code pairs with visible content
        // and a collapsed sheet.
        expandArrow = view.findViewById(R.id.bottom_sheet_exp_collapse_arrow);
        if (expandArrow != null)
            expandArrow.setRotation(180);
        headerView = view.findViewById(R.id.bottom_sheet_header_container);
        headerView.setOnClickListener(v -> toggleSheetState(v));
        toggleArrow = view.findViewById(R.id.bottom_sheet_arrow);
        toggleArrow.setRotation(180);
        // The PDA branch calls findViewById on the footer without a null check, so the layout must
        // contain footer_container there.
        if (!AppInfo.isPda()) {
            NullSafeOps.setVisibility(findViewById(R.id.footer_container), View.GONE);
        } else {
            headerView.setVisibility(GONE);
            findViewById(R.id.footer_container).setOnClickListener(v -> onFooterClick(v));
        }
        sheetContainer = view.findViewById(R.id.sheet_container);
        bottomContainer = view.findViewById(R.id.sheet_footer_container);
        // The footer container starts hidden until setContainerVisibility(true).
        bottomContainer.setVisibility(GONE);
        recyclerView = view.findViewById(R.id.sheet_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        tipView = view.findViewById(R.id.rv_updown_tip);
    }

    /**
     * Switches only the content container, not the sheet state, and keeps the arrow and expanded
     * flag in step with it.
     */
    private void toggleContent() {
        if (sheetContainer != null) {
            if (sheetContainer.getVisibility() == View.VISIBLE) {
                sheetContainer.setVisibility(View.GONE);
                toggleArrow.setRotation(0);
                expanded = false;
            } else {
                sheetContainer.setVisibility(View.VISIBLE);
                toggleArrow.setRotation(180);
                expanded = true;
            }
        }
    }

    public boolean canScan() {
        // Scanning is allowed while expanded is true, or whenever AbTest reports the key as true
        // (false is passed as its fallback).
        return expanded || AbTest.isTrue("ab_sheet_scan_able_5100", false);
    }

    private void setPeekHeight(int peekHeight) {
        // 根据 peekHeight 动态调整相机预览的底部边距
        if (sheetBehavior != null)
            sheetBehavior.setPeekHeight(peekHeight);
        if (cameraPreview != null) {
            // The cast requires the preview to have MarginLayoutParams. Example: a peek of 300 px
            // with 16 dp = 32 px gives a bottom margin of 268 px, so the preview reaches 32 px
            // below the collapsed sheet's top edge.
            android.view.ViewGroup.MarginLayoutParams layoutParams = (android.view.ViewGroup.MarginLayoutParams) cameraPreview
                    .getLayoutParams();
            // 底部边距比 peekHeight 少 16dp
            layoutParams.bottomMargin = peekHeight - ScreenUtil.dip2px(16f);
            cameraPreview.setLayoutParams(layoutParams);
        }
    }

    /**
     * The rows end above the sheet's visible foot (the sheet's bottom padding, where 批量入库's slider lies): the
     * part of the sheet below the screen (all of its drag while collapsed, none drawn up) is kept under them.
     */
    private void keepListOnScreen(float slideOffset) {
        MarginLayoutParams params = (MarginLayoutParams) recyclerView.getLayoutParams();
        // Example: height 1200 and peek 300 give a margin of 900 at offset 0, 450 at 0.5 and 0
        // when fully expanded. This needs sheetBehavior set, so it runs only from initBottomSheet
        // onward.
        params.bottomMargin = (int) ((getLayoutParams().height - sheetBehavior.getPeekHeight()) * (1 - slideOffset));
        recyclerView.setLayoutParams(params);
    }

    private void onFooterClick(View view) {
        toggleContent();
    }

    /**
     * Flips only between expanded and collapsed; a tap while dragging, settling or hidden, or
     * before initBottomSheet, does nothing.
     */
    private void toggleSheetState(View v) {
        if (sheetBehavior == null) {
            return;
        }
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    // 对外提供的设置内容方法
    public void setSheetInfo(View sheetInfo) {
        // A view that already has a parent is refused, since addView would throw for it; a valid
        // view replaces whatever the container held.
        if (null == sheetContainer || null != sheetInfo.getParent()) {
            return;
        }
        sheetContainer.removeAllViews();
        sheetContainer.addView(sheetInfo);
    }

    public void setContainerVisibility(boolean isShow) {
        if (bottomContainer != null) {
            bottomContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
            // 隐藏的时候, 在 PDA 上恢复显示内容面板
            if (!isShow && AppInfo.isPda() && sheetContainer != null) {
                sheetContainer.setVisibility(View.VISIBLE);
                toggleArrow.setRotation(180);
                expanded = true;
            }
        }
    }

    public void setBasePeekHeight(int peekHeight) {
        setPeekHeight(peekHeight);
    }

    public void setAdapter(LoadMoreAdapter adapter) {
        if (recyclerView != null) {
            // The adapter is attached to the list before it is set; nothing happens when the list
            // was not found.
            adapter.attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        }
    }

    public void initBottomSheet(int bottomHeight, int basePeekHeight, CameraPreView pCameraPreview) {
        this.cameraPreview = pCameraPreview;
        // Requires MarginLayoutParams on this view; bottomHeight becomes the fixed height that
        // keepListOnScreen later reads.
        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) ScanBottomSheetLayout.this.getLayoutParams();
        layoutParams.height = bottomHeight;
        ScanBottomSheetLayout.this.setLayoutParams(layoutParams);
        // 获取到抽屉行为实例
        sheetBehavior = BottomSheetBehavior.from(this);
        // sheetBehavior 实例化之后再设置底部高度
        setBasePeekHeight(basePeekHeight);
        // Starts at offset 0, the collapsed position, so the list margin equals height minus peek
        // before any slide.
        keepListOnScreen(0f);
        // 给抽屉面板的状态添加动作
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Fully expanded turns expandArrow to 0 and clears expanded; collapsed turns it
                // back to 180 and sets expanded; other states change neither.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (expandArrow != null) {
                        expandArrow.setRotation(0);
                    }
                    expanded = false;
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (expandArrow != null) {
                        expandArrow.setRotation(180);
                    }
                    expanded = true;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (sheetBehavior == null) {
                    return;
                }
                // Offsets below 0 occur when the sheet moves below its peek toward hidden;
                // clamping them keeps the list margin at most height minus peek.
                keepListOnScreen(Math.max(0f, slideOffset));
                // Example: height 1200, peek 300, offset 0.2 gives 180 ≤ 300, so the preview moves
                // up 90 px. At offset 0.5, 450 exceeds the peek and the preview keeps its last
                // position.
                float translationY = 0f;
                if (slideOffset > 0) {
                    translationY = (bottomSheet.getHeight() - sheetBehavior.getPeekHeight()) * slideOffset;
                }
                // 上推距离不超过抽屉面板本身底部偏移量
                if (translationY <= sheetBehavior.getPeekHeight() && cameraPreview != null) {
                    cameraPreview.setTranslationY(-translationY / 2);
                }
            }
        });
    }
}
