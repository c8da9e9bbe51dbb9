/*
 * Builds the native view tree for a lego v8 page: a focusable root FrameLayout that fills its
 * parent and contains an InternalLegoView, plus an optional title bar 44dp high. The constructor
 * picks one of two layouts: a vertical stack with the title bar above the lego view, or the lego
 * view filling the frame with the title bar laid over it. The title bar always starts hidden, and
 * the getters expose the root, the lego view and the title bar.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.view.InternalLegoView;
import com.valdanor.pinduoduo.lego.v8.view.LegoTitleBarView;

public class LegoViewHolder {

    private Context context;

    private FrameLayout rootLayout;

    private View titleBarContainer;

    private LegoTitleBarView titleBar;

    private InternalLegoView legoView;

    public LegoViewHolder(Context context, boolean isImmersive, boolean needTitleBar, boolean noYogaLayout) {
        PLog.i("LegoV8ViewHolder", "isImmersive: " + isImmersive + ", needTitleBar: " + needTitleBar + ", doNotUseYoga: " + noYogaLayout);
        this.context = context;
        rootLayout = new FrameLayout(context);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // With isImmersive false and needTitleBar true the bar is stacked above the content.
        // Immersive pages get an overlaid bar. needTitleBar false builds no bar, so both title bar
        // getters return null.
        if (isImmersive || !needTitleBar) {
            initFrameLayoutViews(needTitleBar, noYogaLayout);
        } else {
            initLinearLayoutViews(noYogaLayout);
        }
    }

    private void initLinearLayoutViews(boolean noYogaLayout) {
        PLog.i("LegoV8ViewHolder", "initView4, doNotUseYoga: " + noYogaLayout);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        titleBar = new LegoTitleBarView(context);
        titleBarContainer = titleBar;
        titleBar.setId(R.id.pdd_legotitle_bar_view);
        titleBar.setVisibility(View.GONE);
        // -1 is MATCH_PARENT. The bar's height is 44dp converted to pixels, and the lego view
        // takes the remaining height.
        linearLayout.addView(titleBarContainer, new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(context, 44.0F)));
        legoView = new InternalLegoView(context, noYogaLayout);
        legoView.setId(R.id.legoView);
        linearLayout.addView(legoView, new LinearLayout.LayoutParams(-1, -1));
        rootLayout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -1));
    }

    private void initFrameLayoutViews(boolean needTitleBar, boolean noYogaLayout) {
        PLog.i("LegoV8ViewHolder", "initView3, doNotUseYoga: " + noYogaLayout);
        legoView = new InternalLegoView(context, noYogaLayout);
        legoView.setId(R.id.legoView);
        rootLayout.addView(legoView, new FrameLayout.LayoutParams(-1, -1));
        if (needTitleBar) {
            titleBar = new LegoTitleBarView(context);
            titleBarContainer = titleBar;
            titleBar.setId(R.id.pdd_legotitle_bar_view);
            titleBar.setVisibility(View.GONE);
            // The bar is added after legoView, so the FrameLayout draws it on top of the content.
            rootLayout.addView(titleBarContainer, new FrameLayout.LayoutParams(
                -1,
                DisplayUtil.dpToPx(context, 44.0F)));
        }
    }

    public ViewGroup getRootLayout() {
        return rootLayout;
    }

    public InternalLegoView getLegoView() {
        return legoView;
    }

    public View getTitleBarContainer() {
        return this.titleBarContainer;
    }

    public LegoTitleBarView getTitleBar() {
        return this.titleBar;
    }
}
