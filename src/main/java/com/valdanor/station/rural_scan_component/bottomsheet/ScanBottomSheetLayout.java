/*
 * Turns scan results into a collapsible panel under a camera preview: it inflates its own layout
 * and shows a bottom-anchored item list, a scan count, an empty state, a seek bar row and a
 * confirm row. bindCameraPreview must run once the view has CoordinatorLayout params. In normal
 * mode it installs a BottomSheetBehavior; in PDA mode it fixes the panel in place through
 * switchToRightLayout. Peek height is built from peekBaseHeight, the adapter's content height,
 * fixed dp gaps and peekExtra, and each change is copied into the camera's bottom margin; sliding
 * the sheet also moves the camera and the seek bar row. Most methods first pass their arguments to
 * PatchDispatcher and return early when the call is intercepted.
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

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchRedirect;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.pda.PdaHelper;
import com.valdanor.station.rural_scan_component.R;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;

/**
 * 扫码底部弹窗容器。
 *
 * <p>集成 BottomSheet 行为控制 + PDA 手动录入区域。
 * <p>内部持有 cameraPreView 引用，处理摄像头的启停和位移。
 * <p>所有动作通过回调交给外部处理。
 */
public class ScanBottomSheetLayout extends FrameLayout implements ScanSheetView {

    /**
     * Static redirect passed to every PatchDispatcher.dispatch call in this class, so it is shared
     * by all instances; the anonymous sheet callback declares its own.
     */
    public static PatchRedirect hotfix;

    // ---- PDA 切换 ----
    private ViewGroup titleBar;
    private View scanCountArea;
    private View leftArea;
    /**
     * Receives onPdaManual when rightArea is tapped; that click handler is installed only by
     * switchToRightLayout, and a null listener makes the tap do nothing.
     */
    private ScanSheetView.ManualSwitchListener sheetListener;

    // ---- RecyclerView ----
    private ViewGroup rvContainer;
    private RecyclerView rv;
    /**
     * Stays null before bindCameraPreview and in PDA mode; each use checks for null, so peek
     * changes then only move the camera margin.
     */
    private BottomSheetBehavior<?> behavior;
    private ViewGroup emptyState;

    // ---- 拖条 ----
    private View divider;
    private RuralSeekBar seekBar;

    // ---- 确认 ----
    private TextView confirmButton;
    private ViewGroup confirmLayout;

    // ---- Adapter ----
    private ScanItemAdapter<?> adapter;

    // ---- 内部持有 cameraPreView 引用 ----
    private RuralCameraPreView cameraPreView;
    // ---- BottomSheet 的基础 peek 高度（px） ----
    private int peekBaseHeight;
    /**
     * Subtracted from the peek in setPeekHeight. For example, with peek 300px at density 3 (16dp =
     * 48px), the camera's bottomMargin becomes 252px.
     */
    private final int cameraMarginBottom = ScreenUtil.dip2px(16f);
    // ---- 额外增加的 peek 高度，clearPeekExtra() 时置 0（px） ----
    private int peekExtra = ScreenUtil.dip2px(41f);

    /**
     * Its rotation doubles as the expanded flag: 0 after an EXPANDED state change and 180
     * otherwise, which is what isSheetExpanded reads.
     */
    private ImageView arrow;
    private ViewGroup topArea;
    private ViewGroup rightArea;
    private TextView scanCountDesc;
    private TextView scanCountNum;
    private ViewGroup seekBarContainer;
    /**
     * Set to true by any call to setSeekBarVisible, even with false, and never cleared here;
     * onSlide uses it to pick the seek bar offset formula when the list is empty.
     */
    private boolean seekBarEnabled = false;

    /**
     * Builds all child views at once, so the view fields are usable straight after construction
     * unless initViews was intercepted.
     */
    public ScanBottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ScanBottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Only clears the field. It takes effect on the next setBasePeekHeight, updatePeekHeight or
     * setScanCount, and in setScanCount it also shrinks the gap from 80dp to 72dp.
     */
    public void clearPeekExtra() {
        this.peekExtra = 0;
    }

    private void initViews(Context context) {
        if (PatchDispatcher.dispatch(new Object[]{context}, this, hotfix, false, 6468).intercepted) {
            return;
        }
        // attachToRoot is true, so the returned root is this layout itself and the lookups below
        // search its inflated children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.rural_scan_bottom_sheet, this, true);

        arrow = rootView.findViewById(R.id.iv_bottom_sheet_arrow);
        // Starts at 180 to match the collapsed state that the sheet starts in.
        arrow.setRotation(180);
        
        topArea = rootView.findViewById(R.id.bottom_sheet_top_area);
        topArea.setOnClickListener(this::toggleSheetState);
        // 右侧区域
        rightArea = rootView.findViewById(R.id.ll_right_area);
        // 标题
        titleBar = rootView.findViewById(R.id.bottom_sheet_title_bar);
        // 扫描计数区域
        scanCountArea = rootView.findViewById(R.id.bottom_sheet_scan_count_area);
        leftArea = rootView.findViewById(R.id.ll_left_area);
        scanCountDesc = rootView.findViewById(R.id.bottom_sheet_scan_count_desc);
        scanCountNum = rootView.findViewById(R.id.bottom_sheet_scan_count_num);
        // Shows zero until the first setScanCount call.
        SafeCalls.setText(scanCountNum, "0");

        rvContainer = rootView.findViewById(R.id.bottom_sheet_rv_container);

        rv = rootView.findViewById(R.id.bottom_sheet_rv);
        // reverseLayout is true, so the list is anchored to the bottom of its container and
        // adapter position 0 is drawn lowest.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, true);
        rv.setLayoutManager(layoutManager);
        seekBarContainer = rootView.findViewById(R.id.seek_bar_container);
        divider = rootView.findViewById(R.id.bottom_sheet_divider);
        // Kept hidden while collapsed; only the EXPANDED callback shows it.
        SafeCalls.setVisibility(divider, View.GONE);
        // 拖条
        seekBar = rootView.findViewById(R.id.bottom_sheet_seek_bar);

        emptyState = rootView.findViewById(R.id.bottom_sheet_empty_state);
        // Starts with the empty state showing and both the seek bar and confirm rows hidden;
        // setScanCount flips the first two once the count is above zero.
        emptyState.setVisibility(VISIBLE);

        seekBarContainer.setVisibility(GONE);

        // 确认按钮
        confirmButton = rootView.findViewById(R.id.bottom_sheet_confirm);
        confirmLayout = rootView.findViewById(R.id.bottom_confirm_layout);
        confirmButton.setOnClickListener(this::onConfirmClick);
        confirmLayout.setVisibility(GONE);
    }

    private void toggleSheetState(View view) {
        // Switches only between the two settled states. Taps while the sheet is dragging or
        // settling, or before a behavior exists, are ignored.
        if (PatchDispatcher.dispatch(new Object[]{view}, this, hotfix, false, 6593).intercepted) {
            return;
        }
        if (behavior == null) {
            return;
        }
        if (behavior.getState()== BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    // ===== 外部接口 =====

    private void onConfirmClick(View view) {
        if (PatchDispatcher.dispatch(new Object[]{view}, this, hotfix, false, 6591).intercepted) {
            return;
        }
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    /**
     * 切换到 RIGHT 布局：隐藏摄像头、移除 BottomSheet 行为并固定位置。
     * <p>隐藏顶部行，显示右侧的手动录入区域，整体布局改为上下结构。
     */
    public void switchToRightLayout() {
        // Precondition: cameraPreView is already assigned and the layout params are
        // CoordinatorLayout params, otherwise the calls below throw. bindCameraPreview assigns the
        // preview before calling this.
        if (PatchDispatcher.dispatch(new Object[0], this, hotfix, false, 6506).intercepted) {
            return;
        }
        cameraPreView.setVisibility(GONE);

        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) getLayoutParams();
        // Dropping the behavior disables dragging. The behavior field stays null on this path, so
        // later peek updates only change the camera margin.
        lp.setBehavior(null);
        lp.topMargin = ScreenUtil.dip2px(41f);
        setLayoutParams(lp);

        topArea.setVisibility(GONE);
        rightArea.setVisibility(VISIBLE);
        // rightArea is now visible, so this always leaves scanCountArea shown.
        refreshCountAreaVisibility();
        // 点击右侧区域进入手动录入
        rightArea.setOnClickListener(this::onManualClick);

        ConstraintLayout.LayoutParams rvParams = (ConstraintLayout.LayoutParams) rvContainer.getLayoutParams();
        // 列表容器底部挂到 seek_bar_container 之上，拖条容器贴到父布局底部
        rvParams.bottomMargin = 0;
        rvParams.j = R.id.seek_bar_container;
        rvContainer.setLayoutParams(rvParams);
        ConstraintLayout.LayoutParams seekParams = (ConstraintLayout.LayoutParams) seekBarContainer.getLayoutParams();
        seekParams.h = -1;
        seekParams.k = 0;
        seekBarContainer.setLayoutParams(seekParams);

        View parent = (View) topArea.getParent();
        // Paints the direct container of topArea white, since the sheet no longer floats over the
        // camera.
        parent.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    private void onManualClick(View view) {
        if (PatchDispatcher.dispatch(new Object[]{view}, this, hotfix, false, 6589).intercepted) {
            return;
        }
        if (sheetListener != null) {
            sheetListener.onPdaManual();
        }
    }

    // ===== 摄像头联动 =====

    /**
     * 绑定摄像头预览，接管摄像头启停与位移控制。
     * <p>PDA 模式下直接切换到 RIGHT 布局，不使用 BottomSheet。
     *
     * @param fixedBottomHeight BottomSheet 高度（px）
     * @param basePeekHeight    基础 peekHeight（px）
     */
    public void bindCameraPreview(int fixedBottomHeight, int basePeekHeight, RuralCameraPreView preView) {
        // Stores the preview first so the PDA branch can hide it. BottomSheetBehavior.from throws
        // IllegalArgumentException unless this view's CoordinatorLayout params carry a
        // BottomSheetBehavior.
        if (PatchDispatcher.dispatch(new Object[]{fixedBottomHeight, basePeekHeight, preView}, this, hotfix, false, 6509).intercepted) {
            return;
        }
        this.cameraPreView = preView;
        if (PdaHelper.isPdaMode()) {
            switchToRightLayout();
            return;
        }
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        mlp.height = fixedBottomHeight;
        setLayoutParams(mlp);

        behavior = BottomSheetBehavior.from(this);
        // Called after behavior is assigned so the peek reaches both the behavior and the camera
        // margin.
        setBasePeekHeight(basePeekHeight);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            public static PatchRedirect hotfix;
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (PatchDispatcher.dispatch(new Object[]{bottomSheet, newState}, this, hotfix, false, 6361).intercepted) {
                    return;
                }
                // Only the settled EXPANDED and COLLAPSED states act. Expanding pauses the preview
                // and stops OCR; collapsing resumes both. Dragging and settling leave them as they
                // are.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // 展开时暂停摄像头
                    if (preView != null) {
                        preView.pausePreview();
                        preView.getCameraPreView().setOcrStopping(true);
                    }
                    arrow.setRotation(0);
                    SafeCalls.setVisibility(divider, View.VISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // 收起时恢复摄像头
                    if (preView != null) {
                        preView.resumePreview();
                        preView.getCameraPreView().setOcrStopping(false);
                    }
                    arrow.setRotation(180);
                    SafeCalls.setVisibility(divider, View.GONE);

                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (PatchDispatcher.dispatch(new Object[]{bottomSheet, slideOffset}, this, hotfix, false, 6364).intercepted) {
                    return;
                }
                if (behavior == null) {
                    return;
                }
                // slideOffset: 0=peek位置, 1=全展开
                // overlapY：展开过程中超出 peek 的高度
                float overlapY = 0;
                if (slideOffset > 0) {
                    // Example: sheet height 1200, peek 400 and slideOffset 0.5 give overlapY 400.
                    // Because 400 <= 400, the camera moves by -200. At offset 0.75, overlapY is
                    // 600, so the camera keeps its last translation.
                    overlapY = (bottomSheet.getHeight() - behavior.getPeekHeight()) * slideOffset;
                }
                if(overlapY <= behavior.getPeekHeight()){
                    // 摄像头向上移动重叠高度的一半
                    if (preView != null) {
                        preView.setTranslationY(-overlapY / 2);
                    }
                }

                // Example: overlapY 400 and content height 150 give the seek bar row a top margin
                // of 550. With the seek bar enabled and nothing displayed, it is instead placed
                // 72dp above overlapY. The adapter must be set before the sheet slides.
                if(seekBarEnabled && adapter.getDisplayCount() == 0){
                    setSeekBarLayoutParams((int) (overlapY) - ScreenUtil.dip2px(72f));
                } else {
                    setSeekBarLayoutParams((int) (overlapY) + adapter.getContentHeight());
                }
            }
        });
    }

    // ===== 拖条布局参数 =====

    private void setSeekBarLayoutParams(int topMargin) {
        if (PatchDispatcher.dispatch(new Object[]{topMargin}, this, hotfix, false, 6513).intercepted) {
            return;
        }
        // Changes only the top margin; the caller supplies the absolute value, whether computed or
        // read back through getSeekBarTopMargin.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) seekBarContainer.getLayoutParams();
        lp.topMargin = topMargin;
        seekBarContainer.setLayoutParams(lp);
    }

    // ===== 展开/收起状态 =====

    private int getSeekBarTopMargin() {
        // Reads the current top margin back so updatePeekHeight can shift it by a relative step.
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, hotfix, false, 6515);
        if (patchResult.intercepted) {
            return ((Integer) patchResult.result).intValue();
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) seekBarContainer.getLayoutParams();
        return lp.topMargin;
    }

    public boolean isSheetExpanded() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, hotfix, false, 6518);
        // Reads the arrow rather than the behavior, so this turns true only after an EXPANDED
        // callback and stays true while dragging down until COLLAPSED arrives. In PDA mode it
        // stays false.
        return patchResult.intercepted ? ((Boolean) patchResult.result).booleanValue() : arrow.getRotation() == 0;
    }

    // ===== BottomSheet 高度管理 =====

    /**
     * 设置 BottomSheet 收起状态时的基础 peekHeight（不含 peekExtra）。
     * <p>同步 peek 高度与摄像头位置。
     */
    public void setBasePeekHeight(int basePeekHeight) {
        if (PatchDispatcher.dispatch(new Object[]{basePeekHeight}, this, hotfix, false, 6519).intercepted) {
            return;
        }
        // Kept so setScanCount can rebuild the peek later without the caller passing it again.
        this.peekBaseHeight = basePeekHeight;
        if(adapter==null || adapter.getData().isEmpty()) {
            setPeekHeight(basePeekHeight);
        }else{
            // 将拖条显示出来
            setPeekHeight(basePeekHeight + adapter.getContentHeight() + ScreenUtil.dip2px(80f) + peekExtra);
        }

    }

    /**
     * Same peek rule as setBasePeekHeight but with a 73dp gap. When expanded and isKeepSeekBar is
     * false, it also moves the seek bar row by 56dp. For example, a margin of 500 at density 3
     * with isTop becomes 332, and without isTop becomes 668.
     */
    public void updatePeekHeight(int basePeekHeight,boolean isTop,boolean isKeepSeekBar) {
        if (PatchDispatcher.dispatch(new Object[]{basePeekHeight,isTop,isKeepSeekBar}, this, hotfix, false, 6521).intercepted) {
            return;
        }
        this.peekBaseHeight = basePeekHeight;
        if(adapter==null || adapter.getData().isEmpty()) {
            setPeekHeight(basePeekHeight);
        }else{
            // 将拖条显示出来
            setPeekHeight(basePeekHeight + adapter.getContentHeight() + ScreenUtil.dip2px(73f) + peekExtra);
        }
        if(behavior!=null && behavior.getState()==BottomSheetBehavior.STATE_EXPANDED && !isKeepSeekBar){
            int stepDp = ScreenUtil.dip2px(56f);
            int offset = isTop? -stepDp: stepDp;
            setSeekBarLayoutParams(getSeekBarTopMargin() + offset);
        }
    }

    /**
     * 设置 peekHeight 并同步摄像头 marginBottom。
     */
    private void setPeekHeight(int peek) {
        if (PatchDispatcher.dispatch(new Object[]{peek}, this, hotfix, false, 6525).intercepted) {
            return;
        }
        // The behavior may be absent, as in PDA mode or before binding, yet the camera margin is
        // still synced.
        if (behavior != null) {
            behavior.setPeekHeight(peek);
        }
        // 同步摄像头 marginBottom
        if (cameraPreView != null) {
            ViewGroup.MarginLayoutParams clp = (ViewGroup.MarginLayoutParams) cameraPreView.getLayoutParams();
            clp.bottomMargin = peek - cameraMarginBottom;
            cameraPreView.setLayoutParams(clp);
        }
    }

    /**
     * 根据 leftArea/rightArea 实际可见性更新 scanCountArea 的可见性。
     */
    private void refreshCountAreaVisibility() {
        if (PatchDispatcher.dispatch(new Object[0], this, hotfix, false, 6527).intercepted) {
            return;
        }
        // scanCountArea hides only when both sides are gone; one visible side keeps it shown.
        if (leftArea.getVisibility() == GONE && rightArea.getVisibility() == GONE) {
            SafeCalls.setVisibility(scanCountArea, GONE);
        } else {
            SafeCalls.setVisibility(scanCountArea, VISIBLE);
        }
    }

    public void setTitleBar(View titleBarView) {
        if (PatchDispatcher.dispatch(new Object[]{titleBarView}, this, hotfix, false, 6529).intercepted) {
            return;
        }
        // 已添加则不重复
        if (titleBar != null && titleBarView.getParent() == null) {
            titleBar.removeAllViews();
            titleBar.addView(titleBarView);
        }
    }

    public void showScanDesc(String desc, String emptyDescLeft, String emptyDescRight) {
        if (PatchDispatcher.dispatch(new Object[]{desc, emptyDescLeft, emptyDescRight}, this, hotfix, false, 6533).intercepted) {
            return;
        }
        if(scanCountDesc != null && leftArea != null) {
            // A null or empty desc hides leftArea, and the count area visibility is recomputed
            // right after.
            SafeCalls.setVisibility(leftArea, TextUtils.isEmpty(desc) ? GONE : VISIBLE);
            refreshCountAreaVisibility();
            SafeCalls.setText(scanCountDesc, desc);
        }

        if(emptyState != null){
            SafeCalls.setText((TextView) emptyState.findViewById(R.id.bottom_sheet_empty_state_desc), emptyDescLeft);
        }
    }

    public void setAdapter(ScanItemAdapter<?> adapter) {
        if (PatchDispatcher.dispatch(new Object[]{adapter}, this, hotfix, false, 6538).intercepted) {
            return;
        }
        // The adapter must be non-null because attachSheetView is called on it. It is stored here
        // and read by later peek updates, where a null adapter is treated as an empty list.
        if (rv != null) {
            rv.setAdapter(adapter);
        }
        adapter.attachSheetView(this);
        this.adapter = adapter;
    }

    public void setSeekBarListener(RuralSeekBar.SeekBarListener listener) {
        if (PatchDispatcher.dispatch(new Object[]{listener}, this, hotfix, false, 6542).intercepted) {
            return;
        }
        if (seekBar != null) {
            seekBar.setSeekBarListener(listener);
        }
    }

    public void setSheetListener(ScanSheetView.ManualSwitchListener listener) {
        this.sheetListener = listener;
    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Receives onConfirm from onConfirmClick; a null value makes the confirm tap do nothing.
     */
    private OnConfirmListener confirmListener;

    @Override
    public void setScanCount(int count) {
        if (PatchDispatcher.dispatch(new Object[]{count}, this, hotfix, false, 6573).intercepted) {
            return;
        }
        if (adapter != null) {
            int peekHeight;
            // Example at density 3: base 300, content 150 and peekExtra 123 give 300+150+240+123 =
            // 813px. After clearPeekExtra it is 300+150+216+0 = 666px. A count of zero falls back
            // to the base peek.
            if (count == 0) {
                peekHeight = peekBaseHeight;
            } else {
                peekHeight = peekBaseHeight + adapter.getContentHeight() + (peekExtra>0? ScreenUtil.dip2px(80f):ScreenUtil.dip2px(72f)) + peekExtra;
            }

            setPeekHeight(peekHeight);
            // Only while collapsed is the seek bar row reset to sit just below the list content;
            // while expanded, onSlide and updatePeekHeight own its position.
            if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                setSeekBarLayoutParams(adapter.getContentHeight());
            }
        }
        if (scanCountNum != null) {
            SafeCalls.setText(scanCountNum, ""+count);
        }
        // emptyState is used without a null check, so initViews must have run.
        emptyState.setVisibility(count > 0 ? GONE : VISIBLE);
        // While the confirm row is visible the seek bar row is left alone, so both rows are never
        // switched on by the count.
        if(confirmLayout.getVisibility() == GONE){
            seekBarContainer.setVisibility(count > 0 ? VISIBLE : GONE);
        }

    }

    /**
     * Showing the row also hides the empty state, while hiding it does not bring the empty state
     * back.
     */
    public void setSeekBarVisible(boolean visible) {
        if (PatchDispatcher.dispatch(new Object[]{visible}, this, hotfix, false, 6579).intercepted) {
            return;
        }
        seekBarContainer.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            emptyState.setVisibility(GONE);
        }
        seekBarEnabled = true;  }

    /**
     * While this row is visible, setScanCount stops driving the seek bar row's visibility.
     */
    public void setConfirmVisible(boolean visible) {
        if (PatchDispatcher.dispatch(new Object[]{visible}, this, hotfix, false, 6580).intercepted) {
            return;
        }
        confirmLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public void onUploadSuccess() {
        if (PatchDispatcher.dispatch(new Object[0], this, hotfix, false, 6582).intercepted) {
            return;
        }
        if (this.seekBar != null) {
            this.seekBar.showComplete("上传成功");
        }
        // Runs resetSeekBarDelayed on the UI thread after 1000 ms, so the success text stays
        // visible for about one second.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ScanBottomSheetLayout#onUploadSuccess", this::resetSeekBarDelayed, 1000L);
    }

    private void resetSeekBarDelayed() {
        if (PatchDispatcher.dispatch(new Object[0], this, hotfix, false, 6588).intercepted) {
            return;
        }
        // Passes through its own dispatch before delegating, so each of the two can be intercepted
        // separately.
        resetSeekBarState();
    }

    public void resetSeekBarState() {
        if (PatchDispatcher.dispatch(new Object[0], this, hotfix, false, 6584).intercepted) {
            return;
        }
        if (this.seekBar != null) {
            this.seekBar.reset();
        }
    }

    public void setSeekBarText(String text) {
        if (PatchDispatcher.dispatch(new Object[]{text}, this, hotfix, false, 6586).intercepted) {
            return;
        }
        if (this.seekBar != null) {
            this.seekBar.setText(text);
        }
    }

    /**
     * Called with no arguments each time the confirm button is tapped.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }
}
