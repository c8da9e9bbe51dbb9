/*
 * A drawer view for batch scanning that inflates a layout with a top handle, an info area and a
 * hidden list, and ties itself to a BottomSheetBehavior and a camera preview. After inflation,
 * bindSheet must be called to size the view, attach the behavior and install the callback that
 * turns scanning off while expanded and shifts the preview as the sheet slides. On PDA devices the
 * sheet handle is replaced by a second handle that shows or hides the info area instead of moving
 * the sheet. The collapsed flag is written by both paths and by setContainerVisibility, so it
 * reflects whichever one ran last.
 */
package com.valdanor.station.push_repo.batch;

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

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.push_repo.R;
import com.valdanor.station.scan_component.CameraPreView;

/**
 * 抽屉容器，FrameLayout父容器，
 * 分三个部分：1 顶部箭头区域，2 中间信息，3 底部列表RecyclerView
 */
public class ScanBottomSheetLayout extends FrameLayout {

    /**
     * Null until bindSheet runs; each method that uses it checks for null first.
     */
    private BottomSheetBehavior<?> sheetBehavior;

    private ViewGroup topArea;// 抽屉顶部区域
    private ViewGroup infoContainer; // 中间信息部分
    private ViewGroup rvContainer; // 底部列表容器
    private ImageView arrowIcon; // 箭头icon
    private ImageView pdaArrowIcon; // pda箭头icon
    private RecyclerView recyclerView;
    private BatchScanAdapter adapter;
    private int peekHeight;
    private CameraPreView cameraPreView;
    /**
     * True when the sheet is collapsed or, on PDA, when the info area is shown; starts true to
     * match the 180 degree arrow set during inflation.
     */
    private boolean collapsed = true;
    public ScanBottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public ScanBottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.batch_scan_bottom_sheet, this, true);

        arrowIcon = root.findViewById(R.id.iv_bottom_sheet_arrow);
        // 180 degrees marks the collapsed state; the sheet callback turns it to 0 on expand and
        // back to 180 on collapse.
        arrowIcon.setRotation(180.0f);
        topArea = root.findViewById(R.id.bottom_sheet_top_area);
        topArea.setOnClickListener(v -> {
            toggleSheetState(v);
        });
        pdaArrowIcon = root.findViewById(R.id.iv_bottom_sheet_arrow_pda);
        pdaArrowIcon.setRotation(180.0f);
        // Only one handle stays visible: non-PDA hides the PDA handle, while PDA hides the normal
        // one and wires its own click to toggleInfoArea.
        if(!AppInfo.isPda()) {
            SafeCalls.setVisibility(findViewById(R.id.bottom_sheet_top_area_pda), View.GONE);
        } else {
            topArea.setVisibility(View.GONE);
            findViewById(R.id.bottom_sheet_top_area_pda).setOnClickListener(v -> {
                onPdaTopAreaClicked(v);
            });
        }

        infoContainer = root.findViewById(R.id.bottom_sheet_info);
        rvContainer = root.findViewById(R.id.bottom_sheet_rv_container);
        // 默认隐藏rv
        rvContainer.setVisibility(View.GONE);
        // 设置列表
        recyclerView = root.findViewById(R.id.bottom_sheet_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Only flips between expanded and collapsed; clicks during dragging, settling or any other
     * state are ignored, as are clicks before bindSheet.
     */
    private void toggleSheetState(View view) {
        if (sheetBehavior == null) {
            return;
        }
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void onPdaTopAreaClicked(View view) {
        toggleInfoArea();
    }


    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * 绑定Sheet
     *
     * @param peekHeight Sheet折叠高度
     */
    public void bindSheet(final int height, final int peekHeight, final CameraPreView cameraPreView) {
        // Stored and followed by creating sheetBehavior before setBasePeekHeight, so the peek
        // height reaches both the behavior and the preview margin.
        this.cameraPreView = cameraPreView;
        // 初始化高度
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        layoutParams.height = height;
        this.setLayoutParams(layoutParams);

        // BottomSheetBehavior.from throws unless this view sits in a CoordinatorLayout with a
        // BottomSheetBehavior, and the cast above needs MarginLayoutParams.
        sheetBehavior = (BottomSheetBehavior<?>) BottomSheetBehavior.from(this);
        setBasePeekHeight(peekHeight);

        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Expanded turns scanning off and collapsed turns it back on; intermediate states
                // leave scanning, arrow and flag as they were.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (cameraPreView != null) {
                        cameraPreView.setScanEnabled(false);
                    }
                    // 展开状态
                    arrowIcon.setRotation(0.0f);
                    collapsed = false;
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // 收缩状态
                    if (cameraPreView != null) {
                        cameraPreView.setScanEnabled(true);
                    }
                    arrowIcon.setRotation(180.0f);
                    collapsed = true;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (sheetBehavior == null) {
                    return;
                }
                // peekHeight -> screenHeight, 0 -> 1
                float yOffset = slideOffset > 0.0f ? slideOffset * (bottomSheet.getHeight() - sheetBehavior.getPeekHeight()) : 0.0f;
                // Past one peek height of travel the preview is no longer moved and keeps its last
                // translation; at offset 0.3 in the example, yOffset 240 skips the update.
                if (yOffset <= sheetBehavior.getPeekHeight()) {
                    if (cameraPreView != null) {
                        cameraPreView.setTranslationY(-yOffset / 2);
                    }
                }

            }
        });
    }

    /**
     * 设置信息区域
     */
    public void setSheetInfo(View info) {
        // A view that already has a parent is refused rather than moved, and any earlier info view
        // is removed so the container holds one child.
        if (infoContainer == null || info.getParent() != null) {
            return;
        }
        infoContainer.removeAllViews();
        infoContainer.addView(info);
    }

    /**
     * 设置折叠态高度
     *
     * @param peekHeight 高度
     */
    public void setBasePeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        setPeekHeight(peekHeight);
    }

    private void setPeekHeight(int peekHeight) {
        if (sheetBehavior != null) {
            sheetBehavior.setPeekHeight(peekHeight);
        }
        if (cameraPreView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cameraPreView.getLayoutParams();
            // The preview's bottom margin is the peek height less 16 dp as converted by
            // ScreenUtil.dip2px; a peek of 300 px with a converted 48 px gives 252.
            layoutParams.bottomMargin = peekHeight - ScreenUtil.dip2px(16.0f);
            cameraPreView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The adapter must be non-null; it receives the RecyclerView before being set on it, and gets
     * a back reference to this layout even when the list view is missing.
     */
    public void setAdapter(BatchScanAdapter adapter) {
        if (recyclerView != null) {
            adapter.attachRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        }
        adapter.attachSheetLayout(this);
        this.adapter = adapter;
    }


    public void setContainerVisibility(boolean visible) {
        if (rvContainer != null) {
            rvContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            // On PDA, hiding the list also restores the info area and the collapsed arrow and
            // flag, matching the show branch of toggleInfoArea.
            if (!visible && AppInfo.isPda()) {
                infoContainer.setVisibility(VISIBLE);
                pdaArrowIcon.setRotation(180.0f);
                collapsed = true;
            }
        }
    }

    /**
     * PDA counterpart of the sheet toggle: hiding the info area counts as expanded (arrow 0,
     * collapsed false), showing it counts as collapsed.
     */
    private void toggleInfoArea() {
        if (infoContainer != null) {
            if (infoContainer.getVisibility() == View.VISIBLE) {
                infoContainer.setVisibility(View.GONE);
                pdaArrowIcon.setRotation(0.0f);
                collapsed = false;
            } else {
                infoContainer.setVisibility(View.VISIBLE);
                pdaArrowIcon.setRotation(180.0f);
                collapsed = true;
            }
        }
    }
}
