/*
 * Builds a white card with two HomeCardItemView entries, ll_item_ruku and ll_item_chuku, split by
 * a divider, either in code or from layout_home_card or layout_home_card_elder. Elder mode stacks
 * the items in a 152dp card with an 8dp band between them. Otherwise the items sit side by side in
 * a 60dp card with equal weights and a thin vertical line between them. Clicks on either item pass
 * through onClick to the listener from setItemClickListener. The listener gets the item view
 * itself and can tell the two apart by id.
 */
package com.valdanor.station.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.efix.g;
import com.android.efix.h;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.home.listener.ViewClickListener;
import com.valdanor.station.uikit.util.AbUtils;

/**
 * 首页卡片，包含入库和出库。
 */
public class HomeCardView extends FrameLayout implements View.OnClickListener {
    /**
     * Null until setItemClickListener is called, and clicks that come earlier are dropped.
     */
    private ViewClickListener itemClickListener;

    public HomeCardView(Context context) {
        super(context);
        initView(context);
    }

    public HomeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HomeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        if (g.d(context, this, 492).a) {
            return;
        }
        boolean isElderMode = ElderUtil.isElderMode();
        // Same switch as in HomeCardItemView: a count above zero builds the views in code, and
        // otherwise a layout is inflated.
        if (AbUtils.getLayoutColdStartCount() > 0) {
            LinearLayout cardWrapView = new LinearLayout(context);
            cardWrapView.setId(R.id.card_wrap_view);
            cardWrapView.setBackgroundColor(0xFFFFFFFF);
            // The elder height fits two 72dp items and the 8dp divider: 72 + 8 + 72 = 152dp.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(isElderMode ? 152f : 60f));
            cardWrapView.setLayoutParams(params);
            if (isElderMode) {
                cardWrapView.setOrientation(LinearLayout.VERTICAL);
                // The last argument gives createCardItem the elder sizing, full width at 72dp
                // high.
                HomeCardItemView ruku = createCardItem(context, R.id.ll_item_ruku, R.drawable.icon_push_repo, "入库", true);
                cardWrapView.addView(ruku);
                View divideLine = new View(context);
                divideLine.setBackgroundColor(0xFFEFEDEE);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(8f));
                divideLine.setLayoutParams(lineParams);
                cardWrapView.addView(divideLine);
                HomeCardItemView chuku = createCardItem(context, R.id.ll_item_chuku, R.drawable.icon_pop_repo, "出库", true);
                cardWrapView.addView(chuku);
            } else {
                cardWrapView.setOrientation(LinearLayout.HORIZONTAL);
                HomeCardItemView ruku = createCardItem(context, R.id.ll_item_ruku, R.drawable.icon_push_repo, "入库", false);
                cardWrapView.addView(ruku);
                View divideLine = new View(context);
                divideLine.setBackgroundColor(0x26000000);
                // The line is 0.5dp wide and full height minus 18dp at top and bottom, so on the
                // 60dp card it spans 60 - 36 = 24dp.
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ScreenUtil.dip2px(0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
                lineParams.topMargin = lineParams.bottomMargin = ScreenUtil.dip2px(18f);
                divideLine.setLayoutParams(lineParams);
                cardWrapView.addView(divideLine);
                HomeCardItemView chuku = createCardItem(context, R.id.ll_item_chuku, R.drawable.icon_pop_repo, "出库", false);
                cardWrapView.addView(chuku);
            }
            addView(cardWrapView);
        } else {

            // Inflated layouts must hold the ll_item_ruku and ll_item_chuku ids for the click
            // wiring below to find them.
            if (isElderMode) {
                LayoutInflater.from(context).inflate(R.layout.layout_home_card_elder, this, true);
            } else {
                LayoutInflater.from(context).inflate(R.layout.layout_home_card, this, true);
            }
        }

        // Each lookup is null-checked, so a layout without one of the ids leaves that item with no
        // click handler and does not throw.
        if (findViewById(R.id.ll_item_ruku) != null) {
            findViewById(R.id.ll_item_ruku).setOnClickListener(this);
        }
        View itemChuku = findViewById(R.id.ll_item_chuku);
        if (itemChuku != null) {
            itemChuku.setOnClickListener(this);
        }
    }

    /**
     * Uses the HomeCardItemView(Context) constructor, so no attributes are read, and icon and text
     * come only from setCardImage and setCardText. When patchResult.a is set, patchResult.b is
     * returned in place of a new item.
     */
    private HomeCardItemView createCardItem(Context context, int id, int iconResId, String iconText, boolean isElderMode) {
        h patchResult = g.h(context, id, iconResId, iconText, isElderMode ? (byte) 1 : (byte) 0, this, 499);
        if (patchResult.a) {
            return (HomeCardItemView) patchResult.b;
        }
        HomeCardItemView homeCardItemView = new HomeCardItemView(context);
        homeCardItemView.setId(id);
        LinearLayout.LayoutParams cardItemParam;
        // Elder items take full width at 72dp with an 8dp left margin. Other items have zero base
        // width and weight 1, so the two share the row equally beside the 0.5dp line.
        if (isElderMode) {
            cardItemParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(72f));
            cardItemParam.leftMargin = ScreenUtil.dip2px(8f);
        } else {
            cardItemParam = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        }
        homeCardItemView.setLayoutParams(cardItemParam);
        homeCardItemView.setCardImage(iconResId);
        homeCardItemView.setCardText(iconText);
        return homeCardItemView;
    }
    @Override
    public void onClick(View v) {
        // Passes on the clicked item view unchanged. Because both items use this one handler, the
        // id is the only way to tell them apart.
        if (itemClickListener != null) {
            itemClickListener.onClick(v);
        }
    }

    public void setItemClickListener(ViewClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
