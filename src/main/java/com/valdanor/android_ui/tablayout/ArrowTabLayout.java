/*
 * Combines a tab bar, a show-pop button with an arrow icon, and a popup list inside a FrameLayout
 * that it inflates from a layout resource. Clicking the button toggles the popup. Showing sets it
 * VISIBLE, slides it in and turns the arrow 180 degrees. Hiding slides it out, turns the arrow
 * back to 0 and sets it GONE once the animation ends. The list adapter must also be a
 * PopupAdapter: it hears the position of each selected tab, and it gets a callback that hides the
 * popup and then selects the picked tab in a posted task.
 */
package com.valdanor.android_ui.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.app_base_ui.R;
import com.valdanor.pinduoduo.app_base_ui.widget.IconView;
import com.valdanor.pinduoduo.basekit.util.ObjectUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.station.layout.TabLayout;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;
import com.valdanor.pinduoduo.widget.InnerListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A TabLayout which places an arrow icon on its end.
 * Clicking that arrow will show a grid's popup where user can click and jump to its associated tab.
 *
 */
public class ArrowTabLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Converted from dp to pixels once, when the class loads, using the density ScreenUtil reports
     * at that time.
     */
    private static final int SIZE_2DP = ScreenUtil.dip2px(2.0f);
    private static final int SIZE_6DP = ScreenUtil.dip2px(6.0f);
    private static final int SIZE_10DP = ScreenUtil.dip2px(10.0f);
    private static final int SIZE_14DP = ScreenUtil.dip2px(14.0f);
    private static final int SIZE_18DP = ScreenUtil.dip2px(18.0f);
    private static final int SIZE_40DP = ScreenUtil.dip2px(40.0f);
    private static final int SIZE_60DP = ScreenUtil.dip2px(60.0f);

    private TabLayout tabLayout;
    private IconView arrowIcon;
    private View showPopButton;
    private View popupView;
    private View dividerArrow;
    private InnerListView popupListView;
    private PopupAdapter adapterCallback;
    /**
     * Holds listeners weakly so this view does not keep them alive. Entries whose listener was
     * collected are skipped during dispatch but are not removed.
     */
    private List<WeakReference<PositionListener>> listeners = new ArrayList<WeakReference<PositionListener>>();
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    public interface Selectable {
        void onSelected(int position);
    }

    public interface PositionListener {
        /**
         * @param target one of View.VISIBLE or View.GONE
         */
        void onPositionChanged(int target);
    }

    /**
     * The object passed to setInnerListViewAdapter as the ListAdapter must also implement this
     * interface, or binding throws.
     */
    public interface PopupAdapter {
        /**
         * Registers the callback invoked when an item of the popup is picked.
         *
         * @param item callback receiving the position of the associated tab
         */
        void onTabClicked(Selectable item);

        /**
         * Called when a tab of the tab bar has been selected.
         *
         * @param category position of the selected tab
         */
        void onPositionSelected(int category);
    }

    /**
     * Clears the padding and inflates the child views, then loads the slide-in and slide-out
     * animations that showPopup and hidePopup reuse on every call.
     */
    public ArrowTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPadding(0, 0, 0, 0);
        initViews(context);

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.app_base_slide_in_from_top);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.app_base_slide_out_to_top);
    }

    public ArrowTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must contain category_popup with category_grid inside it, and a tabbar that is a
     * TabLayout, because those lookups are used or cast at once. It must also contain show_pop,
     * since the click listener is set on it.
     */
    private void initViews(Context context) {
        View parent = LayoutInflater.from(context).inflate(R.layout.app_base_arrow_tablayout, this);
        popupView = parent.findViewById(R.id.category_popup);
        popupListView = popupView.findViewById(R.id.category_grid);

        tabLayout = (TabLayout) parent.findViewById(R.id.tabbar);
        tabLayout.setIndicatorWidthWrapContent(true);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Forwards every selection to the adapter as the tab position, including ones flagged
            // reselect or fromHeaderTab. Before an adapter is bound, nothing is reported.
            @Override
            public void onTabSelected(TabLayout.Tab tab, boolean reselect, boolean fromHeaderTab) {
                if (ObjectUtil.isNull(tab)) {
                    return;
                }

                if (adapterCallback != null) {
                    adapterCallback.onPositionSelected(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // empty
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // empty
            }
        });

        showPopButton = parent.findViewById(R.id.show_pop);
        showPopButton.setOnClickListener(this);

        arrowIcon = (IconView) parent.findViewById(R.id.icon_arrow);
        dividerArrow = parent.findViewById(R.id.divider_arrow);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // During a slide-out the popup is still VISIBLE, so a click at that moment calls hidePopup
        // again instead of showing the popup.
        if (R.id.show_pop == id) {
            if (isPopupShowing()) {
                hidePopup();
            } else if (popupView != null) {
                showPopup();
            }
        }
    }

    private boolean isPopupShowing() {
        return popupView != null && popupView.getVisibility() == View.VISIBLE;
    }

    public int getTabSelectedPosition() {
        if (tabLayout == null) {
            return 0;
        }
        return tabLayout.getSelectedTabPosition();
    }

    /**
     * An adapter that is not a PopupAdapter throws ClassCastException and changes nothing.
     * Otherwise the adapter is bound to the list and given a Selectable that sends each picked
     * position to selectTabDelayed. A later call replaces both the adapter and the callback.
     */
    public void setInnerListViewAdapter(ListAdapter adapter) {
        if (adapter instanceof PopupAdapter) {
            adapterCallback = (PopupAdapter) adapter;

            if (popupListView != null) {
                popupListView.setAdapter(adapter);
            }

            adapterCallback.onTabClicked(position -> selectTabDelayed(position));
        } else {
            throw new ClassCastException("Can only bind InnerListAdapter to ArrowTabLayout's InnerListView");
        }
    }

    private void selectTabDelayed(int position) {
        // The popup starts hiding first. The tab is then selected in a task posted to the handler
        // that ThreadPoolManager returns for ThreadBiz.PddUI, so the selection runs later instead
        // of inside the current call.
        hidePopup();
        ThreadPoolManager.getInstance().getHandler(ThreadBiz.PddUI).post("ArrowTabLayout#setInnerListViewAdapter",() -> selectTab(position));
    }

    private void selectTab(int position) {
        if (null != tabLayout) {
            tabLayout.selectTab(tabLayout.getTabAt(position));
        }
    }

    public void setIconArrowVisibility(int visibility) {
        if (null != arrowIcon) {
            arrowIcon.setVisibility(visibility);
        }
    }

    public void setPopupAreaVisibility(int visibility) {
        // Shows or hides the whole show-pop button. While it is hidden, the popup can still open
        // only through a direct showPopup call.
        if (showPopButton != null) {
            SafeCalls.setVisibility(showPopButton, visibility);
        }
    }

    public void setTabBarSelected(int position) {
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                tab.select();
            }
        }
    }

    public void hidePopup() {
        // Returns early unless the popup is VISIBLE. During a slide-out it still is, so a repeat
        // call restarts the slide-out.
        if (!isPopupShowing()) {
            return;
        }

        if (popupView != null) {
            popupView.startAnimation(slideOutAnimation);
        }

        if (slideOutAnimation != null) {
            // The same slide-out animation is reused, so each call replaces its listener. The
            // popup turns GONE, and listeners hear GONE, only when the animation ends.
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (popupView != null) {
                        SafeCalls.setVisibility(popupView, View.GONE);
                    }
                    dispatchPositionChange(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // empty
                }
            });
        }

        if (arrowIcon != null) {
            // The arrow turns back at once, before the slide-out finishes.
            arrowIcon.setRotation(0f);
        }
    }

    private void dispatchPositionChange(int target) {
        // Walks the list through SafeCalls.iterator and calls each listener that is still
        // reachable, in the order the list holds them.
        Iterator<WeakReference<PositionListener>> iter = SafeCalls.iterator(listeners);
        while (iter.hasNext()) {
            WeakReference<PositionListener> ref = iter.next();
            PositionListener target1 = ref.get();
            if (target1 != null) {
                target1.onPositionChanged(target);
            }
        }
    }

    public void showPopup() {
        if (isPopupShowing()) {
            return;
        }

        // Listeners hear VISIBLE before the slide-in starts, whereas they hear GONE only after the
        // slide-out ends.
        dispatchPositionChange(View.VISIBLE);
        if (slideInAnimation != null) {
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (popupView != null) {
                        SafeCalls.setVisibility(popupView, View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // empty
                }
            });
        }

        if (popupView != null) {
            // The popup is made VISIBLE before the animation starts so the slide-in can be seen,
            // and from here isPopupShowing returns true. The end listener sets VISIBLE again.
            SafeCalls.setVisibility(popupView, View.VISIBLE);
            popupView.startAnimation(slideInAnimation);
        }

        if (arrowIcon != null) {
            // Turns the arrow to the opposite direction while the popup is open; hidePopup resets
            // it to 0.
            arrowIcon.setRotation(180f);
        }
    }

    /**
     * Returns the tab bar itself.
     */
    public TabLayout getTrackTabLayout() {
        return tabLayout;
    }

}
