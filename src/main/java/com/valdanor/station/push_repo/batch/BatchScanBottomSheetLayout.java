/*
 * Bottom sheet that inflates its own content and, after setup, drives a BottomSheetBehavior
 * attached to itself: tapping the top area toggles between expanded and collapsed, scanning on the
 * CameraPreView is switched off while expanded, and the preview is shifted up as the sheet slides.
 * When AppInfo.isPda() is true a second top area instead shows or hides the info container. The
 * expanded flag is written by both paths: false when the sheet reaches STATE_EXPANDED and true
 * when collapsed, but true when the PDA info container is shown. setup must run before taps or
 * peek changes reach the behavior.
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

import com.android.efix.EfixProxy;
import com.android.efix.PatchRedirect;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.push_repo.R;
import com.valdanor.station.scan_component.CameraPreView;

public class BatchScanBottomSheetLayout extends FrameLayout {
    public static PatchRedirect efixTag;
    private BottomSheetBehavior<?> sheetBehavior;
    private ViewGroup rvContainer;
    private RecyclerView recyclerView;
    /**
     * Starts true, matching the collapsed, arrow-at-180 starting state that both paths treat as
     * true.
     */
    private boolean expanded = true;
    private CameraPreView cameraPreView;
    private ImageView arrowView;
    private ViewGroup topArea;
    private ViewGroup infoContainer;
    private ImageView pdaArrowView;

    public BatchScanBottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BatchScanBottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // EfixProxy is asked first with this method's id; when it reports the call intercepted the
        // body is skipped. The same guard opens the other methods below.
        if (EfixProxy.proxy(new Object[]{context}, this, efixTag, false, 5054).intercepted) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this layout, so view.findViewById and
        // findViewById search the same tree.
        View view = inflater.inflate(R.layout.batch_scan_bottom_sheet, this, true);
        arrowView = view.findViewById(R.id.iv_bottom_sheet_arrow);
        arrowView.setRotation(180);

        topArea = view.findViewById(R.id.bottom_sheet_top_area);
        topArea.setOnClickListener(this::onTopAreaClick);

        pdaArrowView = view.findViewById(R.id.iv_bottom_sheet_arrow_pda);
        pdaArrowView.setRotation(180);

        // Only one top area is active: on PDA the tap toggles the info block, elsewhere it drives
        // the sheet.
        if (AppInfo.isPda()) {
            topArea.setVisibility(GONE);
            findViewById(R.id.bottom_sheet_top_area_pda).setOnClickListener(this::onPdaTopAreaClick);
        } else {
            SafeCalls.setVisibility(findViewById(R.id.bottom_sheet_top_area_pda), GONE);
        }

        infoContainer = view.findViewById(R.id.bottom_sheet_info);

        rvContainer = view.findViewById(R.id.bottom_sheet_rv_container);
        rvContainer.setVisibility(GONE);
        recyclerView = view.findViewById(R.id.bottom_sheet_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    private void onTopAreaClick(View view) {
        if (EfixProxy.proxy(new Object[]{view}, this, efixTag, false, 5072).intercepted) {
            return;
        }
        // Before setup there is no behavior, so taps do nothing; while dragging or settling
        // neither branch matches and the tap is ignored too.
        if (sheetBehavior == null) {
            return;
        }
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void onPdaTopAreaClick(View view) {
        if (EfixProxy.proxy(new Object[]{view}, this, efixTag, false, 5071).intercepted) {
            return;
        }
        toggleInfo();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Needs MarginLayoutParams already set on this view, as when it is inflated inside a parent,
     * and BottomSheetBehavior.from needs a CoordinatorLayout parent whose params carry a
     * BottomSheetBehavior, otherwise it throws.
     */
    public void setup(final int rootHeight, final int peekHeight, final CameraPreView preview) {
        if (EfixProxy.proxy(new Object[]{new Integer(rootHeight), new Integer(peekHeight), preview}, this, efixTag, false, 5057).intercepted) {
            return;
        }
        // The preview is stored before setBasePeekHeight so the first peek height also sets its
        // bottom margin.
        cameraPreView = preview;
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        params.height = rootHeight;
        setLayoutParams(params);

        sheetBehavior = BottomSheetBehavior.from(BatchScanBottomSheetLayout.this);
        setBasePeekHeight(peekHeight);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            public static PatchRedirect efixTag;

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (EfixProxy.proxy(new Object[]{bottomSheet, new Integer(newState)}, this, efixTag, false, 5015).intercepted) {
                    return;
                }
                // Expanded pauses scanning and points the arrow at 0 degrees; collapsed resumes
                // scanning and restores 180. Other states leave everything as it was.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (preview != null) {
                        preview.setScanEnabled(false);
                    }
                    arrowView.setRotation(0);
                    expanded = false;
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (preview != null) {
                        preview.setScanEnabled(true);
                    }
                    arrowView.setRotation(180);
                    expanded = true;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (EfixProxy.proxy(new Object[]{bottomSheet, new Float(slideOffset)}, this, efixTag, false, 5019).intercepted) {
                    return;
                }
                if (sheetBehavior == null) {
                    return;
                }
                // slideOffset runs from 0 when collapsed to 1 when expanded and is negative below
                // peek, which gives 0. With height 1000, peek 200 and offset 0.25 the distance is
                // 0.25 × 800 = 200, so the preview moves up 100; at 0.5 it is 400, over 200, and
                // the preview keeps its last position, so it never rises more than half the peek
                // height.
                float translateDistance = 0;
                if (slideOffset > 0) {
                    translateDistance = slideOffset * (bottomSheet.getHeight() - sheetBehavior.getPeekHeight());
                }
                if (translateDistance > sheetBehavior.getPeekHeight()) {
                    return;
                }
                if (preview != null) {
                    preview.setTranslationY(-translateDistance / 2);
                }
            }
        });
    }

    public void setSheetInfo(View view) {
        if (EfixProxy.proxy(new Object[]{view}, this, efixTag, false, 5060).intercepted) {
            return;
        }
        // Adding a view that already has a parent would throw, so such a view is ignored and the
        // current content stays.
        if (infoContainer != null && view.getParent() == null) {
            infoContainer.removeAllViews();
            infoContainer.addView(view);
        }
    }

    public void setBasePeekHeight(int height) {
        if (EfixProxy.proxy(new Object[]{new Integer(height)}, this, efixTag, false, 5062).intercepted) {
            return;
        }
        setPeekHeight(height);
    }

    private void setPeekHeight(int height) {
        if (EfixProxy.proxy(new Object[]{new Integer(height)}, this, efixTag, false, 5063).intercepted) {
            return;
        }

        if (sheetBehavior != null) {
            sheetBehavior.setPeekHeight(height);
        }

        // The preview's bottom margin tracks the peek height minus ScreenUtil.dip2px(16); if that
        // returns 48, a 300 px peek gives 252 px.
        if (cameraPreView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) cameraPreView.getLayoutParams();
            lp.bottomMargin = height - ScreenUtil.dip2px(16);
            cameraPreView.setLayoutParams(lp);
        }
    }

    public void setAdapter(BatchScanAdapter adapter) {
        if (EfixProxy.proxy(new Object[]{adapter}, this, efixTag, false, 5064).intercepted) {
            return;
        }
        // The adapter gets this layout back even when there is no RecyclerView to attach.
        if (recyclerView != null) {
            adapter.attachRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        }
        adapter.setBottomSheetLayout(this);
    }

    public void setContainerVisibility(boolean visible) {
        if (EfixProxy.proxy(new Object[]{new Byte(visible ? (byte) 1 : (byte) 0)}, this, efixTag, false, 5066).intercepted) {
            return;
        }

        if (rvContainer != null) {
            rvContainer.setVisibility(visible ? VISIBLE : GONE);

            // Hiding the list on PDA also reopens the info block, turns its arrow to 180 and sets
            // expanded to true.
            if (!visible && AppInfo.isPda()) {
                infoContainer.setVisibility(VISIBLE);
                pdaArrowView.setRotation(180);
                expanded = true;
            }
        }
    }

    private void toggleInfo() {
        if (EfixProxy.proxy(new Object[0], this, efixTag, false, 5069).intercepted) {
            return;
        }
        // Flips the info block: hiding turns the PDA arrow to 0 and sets expanded false, showing
        // turns it to 180 and sets it true.
        if (infoContainer != null) {
            if (infoContainer.getVisibility() == VISIBLE) {
                infoContainer.setVisibility(GONE);
                pdaArrowView.setRotation(0);
                expanded = false;
            } else {
                infoContainer.setVisibility(VISIBLE);
                pdaArrowView.setRotation(180);
                expanded = true;
            }
        }
    }
}
