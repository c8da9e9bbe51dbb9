package com.valdanor.station.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.MySwipeRefreshLayout;
import com.valdanor.station.R;

/**
 * Builds the home fragment's views in code, for the two layout experiments of HomeFragment
 * (AbUtils.getLayoutColdStartCount(): 1 the single layout, 2 the AB layout), so that the first
 * screen needs no XML inflation. The views carry the ids that HomeFragment looks up in
 * initViewsVariantOne / initViewsVariantTwo and adjustLayoutByMode; the parts that come later
 * (banner, lottie, communicated to-do, invite page, the full menu list) are ViewStubs.
 * The home widgets themselves (HomeCardView, HomeTargetCardView) build their own content.
 * Either builder returns null when building fails; the callers then fall back to
 * fragment_home_v1.
 */
public class HomeLayoutBuilder {
    private static final String TAG = "HomeLayoutBuilder";

    /** The single layout: the menu list and the pull to refresh are there from the start. */
    public static View buildSingleLayout(Context context) {
        try {
            FrameLayout content = new FrameLayout(context);
            ViewGroup root = buildFrame(context, content);

            MySwipeRefreshLayout refreshLayout = new MySwipeRefreshLayout(context);
            refreshLayout.setId(R.id.home_refresh_layout);
            NestedScrollView scrollView = new NestedScrollView(context);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            addCards(context, list);

            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setId(R.id.menu_recycler_view);
            recyclerView.setBackgroundColor(0xFFFFFFFF);
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listParams.topMargin = ScreenUtil.dip2px(8f);
            list.addView(recyclerView, listParams);

            scrollView.addView(list, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            refreshLayout.addView(scrollView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            content.addView(refreshLayout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addOverlays(context, content);
            return root;
        } catch (Exception e) {
            PLog.e(TAG, "buildSingleLayout: " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * The AB layout: the first screen shows the preloaded menus in cl_home_menu inside
     * ll_menu_container; recycler_view_stub holds the full list (home_stub_recycler).
     */
    public static View buildAbLayout(Context context) {
        try {
            FrameLayout content = new FrameLayout(context);
            ViewGroup root = buildFrame(context, content);

            LinearLayout menuContainer = new LinearLayout(context);
            menuContainer.setId(R.id.ll_menu_container);
            menuContainer.setOrientation(LinearLayout.VERTICAL);
            addCards(context, menuContainer);

            ConstraintLayout menuLayout = new ConstraintLayout(context);
            menuLayout.setId(R.id.cl_home_menu);
            menuLayout.setBackgroundColor(0xFFFFFFFF);
            LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            menuParams.topMargin = ScreenUtil.dip2px(8f);
            menuContainer.addView(menuLayout, menuParams);
            content.addView(menuContainer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            ViewStub recyclerStub = new ViewStub(context, R.layout.home_stub_recycler);
            recyclerStub.setId(R.id.recycler_view_stub);
            content.addView(recyclerStub, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addOverlays(context, content);
            return root;
        } catch (Exception e) {
            PLog.e(TAG, "buildAbLayout: " + Log.getStackTraceString(e));
            return null;
        }
    }

    /** A plain fill of the given colour with the home cards' 8dp corners. */
    public static Drawable createRoundedBackground(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(8f * context.getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * The part both layouts share: the background, the search bar with its scan button and the
     * message entry on top, and below them the given content.
     */
    private static ViewGroup buildFrame(Context context, FrameLayout content) {
        ConstraintLayout root = new ConstraintLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(0xFFF4F4F4);

        View background = new View(context);
        background.setId(R.id.view_home_background);
        ConstraintLayout.LayoutParams backgroundParams = new ConstraintLayout.LayoutParams(0, ScreenUtil.dip2px(200f));
        backgroundParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        backgroundParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        backgroundParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        root.addView(background, backgroundParams);

        LinearLayout topContainer = new LinearLayout(context);
        topContainer.setId(R.id.home_top_container);
        topContainer.setOrientation(LinearLayout.HORIZONTAL);
        topContainer.setGravity(Gravity.CENTER_VERTICAL);
        topContainer.setBackground(createRoundedBackground(context, 0xFFFFFFFF));
        ImageView searchIcon = new ImageView(context);
        searchIcon.setId(R.id.iv_home_search_icon);
        LinearLayout.LayoutParams searchIconParams = new LinearLayout.LayoutParams(ScreenUtil.dip2px(16f), ScreenUtil.dip2px(16f));
        searchIconParams.leftMargin = ScreenUtil.dip2px(12f);
        topContainer.addView(searchIcon, searchIconParams);
        TextView searchHint = new TextView(context);
        searchHint.setId(R.id.tv_search_hint);
        searchHint.setMaxLines(1);
        searchHint.setTextColor(0xFF9C9C9C);
        searchHint.setTextSize(14f);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        hintParams.leftMargin = ScreenUtil.dip2px(2f);
        topContainer.addView(searchHint, hintParams);
        ImageView scanIcon = new ImageView(context);
        scanIcon.setId(R.id.iv_home_scan_icon);
        scanIcon.setImageResource(R.drawable.uikit_scan);
        LinearLayout.LayoutParams scanIconParams = new LinearLayout.LayoutParams(ScreenUtil.dip2px(26f), ScreenUtil.dip2px(26f));
        scanIconParams.rightMargin = ScreenUtil.dip2px(8f);
        topContainer.addView(scanIcon, scanIconParams);
        ConstraintLayout.LayoutParams topParams = new ConstraintLayout.LayoutParams(0, ScreenUtil.dip2px(40f));
        topParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        topParams.rightToLeft = R.id.msg_container;
        topParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        topParams.leftMargin = ScreenUtil.dip2px(12f);
        topParams.rightMargin = ScreenUtil.dip2px(8f);
        topParams.topMargin = ScreenUtil.dip2px(8f);
        root.addView(topContainer, topParams);

        // The scan button lies over the right end of the search bar, on the scan icon.
        ImageView scanView = new ImageView(context);
        scanView.setId(R.id.iv_scan);
        ConstraintLayout.LayoutParams scanParams = new ConstraintLayout.LayoutParams(ScreenUtil.dip2px(40f), 0);
        scanParams.rightToRight = R.id.home_top_container;
        scanParams.topToTop = R.id.home_top_container;
        scanParams.bottomToBottom = R.id.home_top_container;
        root.addView(scanView, scanParams);

        LinearLayout msgContainer = new LinearLayout(context);
        msgContainer.setId(R.id.msg_container);
        msgContainer.setOrientation(LinearLayout.VERTICAL);
        msgContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView msgBadge = new TextView(context);
        msgBadge.setId(R.id.tv_msg_badge);
        msgBadge.setBackgroundColor(0xFFE02E24);
        msgBadge.setTextColor(0xFFFFFFFF);
        msgBadge.setTextSize(10f);
        msgBadge.setVisibility(View.GONE);
        msgContainer.addView(msgBadge, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView msgLabel = new TextView(context);
        msgLabel.setId(R.id.tv_msg_label);
        msgLabel.setText("消息");
        msgLabel.setTextColor(0xFF151516);
        msgLabel.setTextSize(12f);
        msgContainer.addView(msgLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ConstraintLayout.LayoutParams msgParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        msgParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        msgParams.topToTop = R.id.home_top_container;
        msgParams.bottomToBottom = R.id.home_top_container;
        msgParams.rightMargin = ScreenUtil.dip2px(12f);
        root.addView(msgContainer, msgParams);

        ConstraintLayout.LayoutParams contentParams = new ConstraintLayout.LayoutParams(0, 0);
        contentParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        contentParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        contentParams.topToBottom = R.id.home_top_container;
        contentParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        contentParams.topMargin = ScreenUtil.dip2px(8f);
        root.addView(content, contentParams);
        return root;
    }

    /** The banner (stub), the in/out card, the target card and the communicated to-do (stub). */
    private static void addCards(Context context, LinearLayout parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The banner's height is set by HomeFragment through LinearLayout.LayoutParams.
        parent.addView(createStub(context, R.id.banner_stub, R.layout.home_stub_banner), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        parent.addView(inflater.inflate(R.layout.home_item_card, parent, false));
        parent.addView(inflater.inflate(R.layout.home_item_target_card, parent, false));
        parent.addView(createStub(context, R.id.communicated_stub, R.layout.home_stub_communicated), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** The invite page (stub) over the content, and the lottie animation (stub) at its bottom right. */
    private static void addOverlays(Context context, FrameLayout content) {
        content.addView(createStub(context, R.id.invite_lego_stub, R.layout.home_stub_invite_lego), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // HomeLottieUtils places the animation by RelativeLayout params
        RelativeLayout lottieLayer = new RelativeLayout(context);
        RelativeLayout.LayoutParams lottieParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lottieParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lottieParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lottieLayer.addView(createStub(context, R.id.lottie_stub, R.layout.home_stub_lottie), lottieParams);
        content.addView(lottieLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private static ViewStub createStub(Context context, int id, int layoutId) {
        ViewStub stub = new ViewStub(context, layoutId);
        stub.setId(id);
        return stub;
    }
}
