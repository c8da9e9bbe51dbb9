package com.valdanor.pinduoduo.station.layout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The support library's tab bar with what the station screens add to it: an indicator as wide as
 * the tab's text, a selected title drawn bold, padding for every tab view, and a selection
 * listener that also tells whether the user picked the tab (false when code selected it through
 * {@link #selectTab}).
 */
public class TabLayout extends android.support.design.widget.TabLayout {

    /** Hears tab selection; implement the form of onTabSelected that is needed. */
    public interface OnTabSelectedListener {
        default void onTabSelected(Tab tab) {
        }

        default void onTabSelected(Tab tab, boolean fromUser, boolean needRepaint) {
            onTabSelected(tab);
        }

        void onTabUnselected(Tab tab);

        default void onTabReselected(Tab tab) {
        }
    }

    private boolean selectingFromCode;
    private boolean tabFakeBold;
    private boolean tabFakeBoldListenerAdded;
    private int[] tabPadding;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addOnTabSelectedListener(final OnTabSelectedListener listener) {
        addOnTabSelectedListener(new android.support.design.widget.TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                listener.onTabSelected(tab, !selectingFromCode, true);
            }

            @Override
            public void onTabUnselected(Tab tab) {
                listener.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(Tab tab) {
                listener.onTabReselected(tab);
            }
        });
    }

    /** Selects the tab from code; listeners hear fromUser false. A null tab is ignored. */
    public void selectTab(Tab tab) {
        if (tab == null) {
            return;
        }
        selectingFromCode = true;
        try {
            tab.select();
        } finally {
            selectingFromCode = false;
        }
    }

    /** true: the indicator spans the title only; false: the whole tab. */
    public void setIndicatorWidthWrapContent(boolean wrapContent) {
        setTabIndicatorFullWidth(!wrapContent);
    }

    /** Draws the selected tab's title bold (fake bold, so any font works). */
    public void setTabFakeBold(boolean fakeBold) {
        tabFakeBold = fakeBold;
        if (fakeBold && !tabFakeBoldListenerAdded) {
            tabFakeBoldListenerAdded = true;
            addOnTabSelectedListener(new android.support.design.widget.TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(Tab tab) {
                    applyBold(tab, tabFakeBold);
                }

                @Override
                public void onTabUnselected(Tab tab) {
                    applyBold(tab, false);
                }

                @Override
                public void onTabReselected(Tab tab) {
                }
            });
        }
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = getTabAt(i);
            applyBold(tab, fakeBold && tab != null && tab.isSelected());
        }
    }

    /** Padding of every tab view, present and to come. */
    public void setTabPadding(int start, int top, int end, int bottom) {
        tabPadding = new int[]{start, top, end, bottom};
        for (int i = 0; i < getTabCount(); i++) {
            applyPadding(i);
        }
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        applyPadding(tab.getPosition());
        applyBold(tab, tabFakeBold && tab.isSelected());
    }

    private View tabView(int position) {
        View strip = getChildAt(0);
        if (!(strip instanceof ViewGroup) || position < 0 || position >= ((ViewGroup) strip).getChildCount()) {
            return null;
        }
        return ((ViewGroup) strip).getChildAt(position);
    }

    private void applyPadding(int position) {
        View view = tabView(position);
        if (view != null && tabPadding != null) {
            ViewCompat.setPaddingRelative(view, tabPadding[0], tabPadding[1], tabPadding[2], tabPadding[3]);
        }
    }

    private void applyBold(Tab tab, boolean bold) {
        if (tab == null) {
            return;
        }
        TextView title = findTitle(tabView(tab.getPosition()));
        if (title != null) {
            title.getPaint().setFakeBoldText(bold);
            title.invalidate();
        }
    }

    private static TextView findTitle(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTitle(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
