/*
 * Builds a home menu cell in code: a RelativeLayout holding an icon, a label, a number badge, a
 * dot badge and two extra images, all but the icon and label starting hidden. The wrapper fills
 * this ConstraintLayout's width. The large flag, fixed at construction, picks every size, margin
 * and text size, and heightFor gives the matching cell height. The badge and dot views are kept in
 * fields, and setupBadge resizes and re-margins the badge from whatever text it holds.
 */
package com.valdanor.station.preload.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.functional.ColorParser;

/**
** Home menu item view built programmatically.
**/
public class HomeMenuItemView extends ConstraintLayout {

    /**
     * The layout is built once from this flag in the constructor, so a different size needs a new
     * view.
     */
    public final boolean large;

    /**
     * These pixel values are static, so they are computed once when the class is initialized, not
     * per view.
     */
    public static final int collapsedHeight = ScreenUtil.dip2px(72);

    public static final int expandedHeight = ScreenUtil.dip2px(82);

    private TextView badgeView;
    private TextView dotView;

    public HomeMenuItemView(Context context, boolean large) {
        super(context);
        this.large = large;
        init(context);
    }

    public static int heightFor(boolean large) {
        return large ? expandedHeight : collapsedHeight;
    }

    private void init(Context context) {
        buildLayout(context);
    }

    private void buildLayout(Context context) {
        RelativeLayout root = new RelativeLayout(context);

        ImageView menuIcon = new ImageView(context);
        menuIcon.setId(R.id.iv_menu_icon);
        menuIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // The icon is 32dp square when large and 26dp otherwise, centered horizontally 12dp below
        // the top. Every overlay below is positioned relative to it.
        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(
                ScreenUtil.dip2px(large ? 32 : 26),
                ScreenUtil.dip2px(large ? 32 : 26));
        iconLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        iconLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        iconLp.topMargin = ScreenUtil.dip2px(12);
        root.addView(menuIcon, iconLp);

        TextView menuText = new TextView(context);
        menuText.setId(R.id.tv_menu_text);
        menuText.setTextColor(ColorParser.parseColor("#58595B"));
        menuText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, large ? 18 : 14.1f);
        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLp.addRule(RelativeLayout.BELOW, R.id.iv_menu_icon);
        textLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        textLp.topMargin = ScreenUtil.dip2px(large ? 2 : 6);
        root.addView(menuText, textLp);

        TextView badge = new TextView(context);
        badge.setId(R.id.tv_menu_supper_badge);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, large ? 14 : 12);
        badge.setBackgroundResource(R.drawable.station_tab_badge);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(ScreenUtil.dip2px(18));
        badge.setPadding(ScreenUtil.dip2px(4), 0, ScreenUtil.dip2px(4), 0);
        badge.setTextColor(Color.WHITE);
        badge.setVisibility(GONE);
        badgeView = badge;
        RelativeLayout.LayoutParams badgeLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The badge was just created with no text set, so badgeText is empty here. Its size falls
        // to WRAP_CONTENT, and the left margin takes the else branch: 17dp, or 23dp when large.
        String badgeText = badge.getText() != null ? badge.getText().toString() : "";
        int badgeSize = (NullSafeOps.safeStringLength(badgeText) == 1) ? ScreenUtil.dip2px(large ? 20 : 18) : RelativeLayout.LayoutParams.WRAP_CONTENT;
        badgeLp.width = badgeSize;
        badgeLp.height = badgeSize;
        // Aligning the left and bottom edges with the icon and then adding margins pushes the
        // badge right and up. On the 26dp icon, 17dp margins put its lower-left corner 17dp right
        // of the icon's left edge and 9dp below its top.
        badgeLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_menu_icon);
        badgeLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_menu_icon);
        if (NullSafeOps.safeStringLength(badgeText) > 1) {
            badgeLp.leftMargin = ScreenUtil.dip2px(large ? 15 : 11);
        } else {
            badgeLp.leftMargin = ScreenUtil.dip2px(large ? 23 : 17);
        }
        badgeLp.bottomMargin = ScreenUtil.dip2px(large ? 23 : 17);
        root.addView(badge, badgeLp);

        TextView badgeDot = new TextView(context);
        badgeDot.setId(R.id.tv_menu_supper_badge_point);
        badgeDot.setBackgroundResource(R.drawable.station_tab_badge);
        badgeDot.setGravity(Gravity.CENTER);
        badgeDot.setVisibility(GONE);
        dotView = badgeDot;
        // The dot is a fixed 12dp square with the same background as the badge. It is offset 20dp,
        // or 26dp when large, from the icon's left and bottom edges, further out than the number
        // badge.
        RelativeLayout.LayoutParams dotLp = new RelativeLayout.LayoutParams(
                ScreenUtil.dip2px(12),
                ScreenUtil.dip2px(12));
        dotLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_menu_icon);
        dotLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_menu_icon);
        dotLp.leftMargin = ScreenUtil.dip2px(large ? 26 : 20);
        dotLp.bottomMargin = ScreenUtil.dip2px(large ? 26 : 20);
        root.addView(badgeDot, dotLp);

        // This 18dp image shares the badge's anchor and uses the same 17dp (23dp when large)
        // offsets as a short badge.
        ImageView rtIcon = new ImageView(context);
        rtIcon.setId(R.id.dialect_icon);
        NullSafeOps.safeSetImageVisibility(rtIcon, GONE);
        RelativeLayout.LayoutParams rtLp = new RelativeLayout.LayoutParams(
                ScreenUtil.dip2px(18),
                ScreenUtil.dip2px(18));
        rtLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_menu_icon);
        rtLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_menu_icon);
        rtLp.leftMargin = ScreenUtil.dip2px(large ? 23 : 17);
        rtLp.bottomMargin = ScreenUtil.dip2px(large ? 23 : 17);
        root.addView(rtIcon, rtLp);

        // This image is 22dp tall and wraps its width. It sits 13dp from the icon's left and
        // bottom edges, or 16dp left and 19dp bottom when large.
        ImageView rtText = new ImageView(context);
        rtText.setId(R.id.dialect_text_icon);
        NullSafeOps.safeSetImageVisibility(rtText, GONE);
        RelativeLayout.LayoutParams rtTextLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                ScreenUtil.dip2px(22));
        rtTextLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_menu_icon);
        rtTextLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_menu_icon);
        rtTextLp.leftMargin = ScreenUtil.dip2px(large ? 16 : 13);
        rtTextLp.bottomMargin = ScreenUtil.dip2px(large ? 19 : 13);
        root.addView(rtText, rtTextLp);

        // The wrapper is pinned to all four parent edges at full width, with the height from
        // heightFor: 82dp when large and 72dp otherwise.
        Constraints.LayoutParams lp = new Constraints.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightFor(large));
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        addView(root, lp);
    }

    /**
     * Recomputes the badge layout from its current text. A single character gives a fixed 20dp
     * (large) or 18dp square, and any other length wraps content. Text longer than one character
     * moves the left margin to 15dp or 11dp; otherwise it stays 23dp or 17dp. The bottom margin
     * keeps its build-time value. A null badge or non-RelativeLayout params change nothing, and
     * any exception is logged rather than thrown.
     */
    private void setupBadge(TextView badge) {
        if (badge == null) {
            return;
        }
        try {
            String text = badge.getText() != null ? badge.getText().toString() : "";
            ViewGroup.LayoutParams layoutParams = badge.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                int size = (text.length() == 1) ? ScreenUtil.dip2px(large ? 20 : 18) : RelativeLayout.LayoutParams.WRAP_CONTENT;
                relativeLayoutParams.width = size;
                relativeLayoutParams.height = size;
                badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, large ? 14 : 12);
                if (text.length() > 1) {
                    relativeLayoutParams.leftMargin = ScreenUtil.dip2px(large ? 15 : 11);
                } else {
                    relativeLayoutParams.leftMargin = ScreenUtil.dip2px(large ? 23 : 17);
                }
                // Reassigning the params makes the badge request a new layout with the changed
                // size and margins.
                badge.setLayoutParams(relativeLayoutParams);
            }
        } catch (Exception e) {
            Logger.e("HomeMenuItemView", "setupBadge error:" + NullSafeOps.safeExceptionMessage(e));
        }
    }
}
