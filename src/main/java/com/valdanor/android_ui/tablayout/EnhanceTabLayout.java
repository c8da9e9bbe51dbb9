/*
 * A TabLayout that hides its built-in indicator and styles each tab's custom view itself: a text
 * view that turns bold and changes color, and an indicator view that is shown or hidden. The
 * constructor reads indicator width, color and height and the selected and unselected text colors
 * from XML attributes. It also adds a listener that restyles tabs whenever the selection changes.
 * The static helpers do the restyling and take their colors from the layout instance passed to
 * them. setupWithViewPager links tabs and pager in both directions through two listener classes
 * that hold the layout through a WeakReference.
 */
package com.valdanor.android_ui.tablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.app_base_ui.R;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.lang.ref.WeakReference;

public class EnhanceTabLayout extends TabLayout {
    private static final int DEFAULT_INDICATOR_HEIGHT = ScreenUtil.dip2px(2.0f);
    protected static final int TAB_TEXT_SIZE_SMALL = ScreenUtil.dip2px(6.0f);
    protected static final int TAB_TEXT_SIZE_MEDIUM = ScreenUtil.dip2px(14.0f);
    protected static final int TAB_TEXT_SIZE_LARGE = ScreenUtil.dip2px(18.0f);
    /**
     * Fallback pixel width used when tabIndicatorWidth is absent from the XML.
     */
    private static final int DEFAULT_INDICATOR_WIDTH = ScreenUtil.dip2px(32.0f);

    /**
     * Text colors for the selected and empty states, taken from the base tabTextColors; both stay
     * 0 if the layout has no text color list.
     */
    private int selectedTextColor;
    private int unselectedTextColor;
    private int tabTextSize;
    /**
     * The static helpers paint each tab's indicator view with indicatorColor; width and height are
     * only recorded here.
     */
    private int indicatorColor;
    private int indicatorWidth;
    private int indicatorHeight;

    public EnhanceTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnhanceTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTabLayout(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs,int defStyleAttr){
        // Goes through the override below, which keeps the base indicator at height 0; the height
        // it records is replaced by the XML value read further down.
        setSelectedTabIndicatorHeight(0);
        TypedArray a1 = context.obtainStyledAttributes(attrs, R.styleable.EnhanceTabLayout);
        indicatorWidth = a1.getDimensionPixelSize(R.styleable.EnhanceTabLayout_tabIndicatorWidth,DEFAULT_INDICATOR_WIDTH);
        tabTextSize = a1.getDimensionPixelSize(R.styleable.EnhanceTabLayout_tabTextSize,16);
        // Each TypedArray is recycled before the next one is obtained, which returns it to the
        // framework pool.
        a1.recycle();
        // Uses the base TabLayout styleable and default style, so indicator color and height are
        // themed the same way as on a stock TabLayout.
        TypedArray a2 = context.obtainStyledAttributes(
                attrs, R.styleable.TabLayout, defStyleAttr, R.style.Widget_Design_TabLayout);
        indicatorColor = a2.getColor(R.styleable.TabLayout_tabIndicatorColor, -2085340);
        indicatorHeight = a2.getDimensionPixelSize(R.styleable.TabLayout_tabIndicatorHeight, DEFAULT_INDICATOR_HEIGHT);
        a2.recycle();
    }

    /**
     * Also keeps the color in indicatorColor so that later highlights paint the custom indicator
     * views with it.
     */
    @Override
    public void setSelectedTabIndicatorColor(int color) {
        super.setSelectedTabIndicatorColor(color);
        indicatorColor = color;
    }

    /**
     * Always passes 0 to the base class so its own indicator is never drawn; the requested height
     * is only stored.
     */
    @Override
    public void setSelectedTabIndicatorHeight(int height) {
        super.setSelectedTabIndicatorHeight(0);
        indicatorHeight = height;
    }

    private void initTabLayout(Context context, AttributeSet attrs,int defStyleAttr){
        // Attributes are read first; the text color list comes from the base class, which parsed
        // its own attributes in the super constructor.
        initAttributes(context, attrs, defStyleAttr);
        ColorStateList tabTextColors= getTabTextColors();
        if(tabTextColors != null){
            // A fallback color applies only to a state the list does not cover; with a null list
            // neither field is set.
            selectedTextColor = tabTextColors.getColorForState(SELECTED_STATE_SET,-2085340);
            unselectedTextColor = tabTextColors.getColorForState(EMPTY_STATE_SET,-15395562);
        }

        // Keeps the custom tab views in step with every selection change, including changes that
        // do not come from a ViewPager.
        addOnTabSelectedListener(new OnTabSelectedListener() {

            @Override
            public void onTabSelected(Tab tab) {
                selectTab(tab, getTabLayout());
            }

            @Override
            public void onTabUnselected(Tab tab) {
                deselectTab(tab, getTabLayout());
            }

            // Left empty because selectTab calls tab.select(), and on an already selected tab that
            // dispatches a reselect; restyling here would call back into itself.
            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    /**
     * <p>
     *     高亮position表示的位置
     * </p>
     *
     * @param position 用于显示一个位置的数据
     * @param enhanceTabLayout 提供textview和subview用作于展示tabview的item
     */
    public static void highlightTab(int position, EnhanceTabLayout enhanceTabLayout){
        // Walks every tab, styling the one at position as active and all others as inactive. For
        // example, with 3 tabs and position 1, tab 1 turns bold with the selected color and a
        // visible indicator, while tabs 0 and 2 turn plain with their indicators INVISIBLE.
        for (int i = 0; i < enhanceTabLayout.getTabCount(); i++) {
            Tab iTab = enhanceTabLayout.getTabAt(i);
            if(iTab == null) {
                return;
            }
            // Styling needs a custom view containing tab_item_text and tab_item_indicator; if
            // either id is missing, that part of the styling is skipped.
            View parent = iTab.getCustomView();
            if(parent == null) {
                return;
            }
            TextView tvInfo = (TextView) parent.findViewById(R.id.tab_item_text);
            View tvIndicator = parent.findViewById(R.id.tab_item_indicator);

            if (i == position) {
                // select() also fires the selection listeners, which restyle this tab and deselect
                // the previous one; the direct styling below applies the same look again.
                iTab.select();
                if(tvInfo != null) {
                    tvInfo.getPaint().setFakeBoldText(true);
                    tvInfo.setTextColor(enhanceTabLayout.selectedTextColor);
                }
                if(tvIndicator != null) {
                    tvIndicator.setBackgroundColor(enhanceTabLayout.indicatorColor);
                    tvIndicator.setVisibility(VISIBLE);
                }
            } else {
                if(tvInfo != null) {
                    tvInfo.getPaint().setFakeBoldText(false);
                    tvInfo.setTextColor(enhanceTabLayout.unselectedTextColor);
                }
                if(tvIndicator != null) {
                    // INVISIBLE rather than GONE keeps the indicator's space, so the tab's layout
                    // does not shift between states.
                    tvIndicator.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * <p>
     *     高亮tab指定的数据项
     * </p>
     *
     * @param enhanceTabLayout 提供textview和subview用作于展示tabview的item
     * @param tab 用于表示一个数据项
     */
    public static void selectTab(Tab tab,EnhanceTabLayout enhanceTabLayout) {
        if(tab == null) {
            return;
        }
        // Selects before looking for a custom view, so a tab without one is still selected;
        // calling this on the tab that is already selected only produces a reselect.
        tab.select();
        View view = tab.getCustomView();
        if(view == null) {
            return;
        }
        TextView tvInfo = (TextView) view.findViewById(R.id.tab_item_text);
        View tvIndicator = view.findViewById(R.id.tab_item_indicator);
        if(tvInfo != null) {
            tvInfo.getPaint().setFakeBoldText(true);
            tvInfo.setTextColor(enhanceTabLayout.selectedTextColor);
        }
        if(tvIndicator != null) {
            tvIndicator.setBackgroundColor(enhanceTabLayout.indicatorColor);
            tvIndicator.setVisibility(VISIBLE);
        }
    }

    /**
     * <p>
     *     取消tab指定的数据项高亮状态
     * </p>
     *
     * @param enhanceTabLayout 提供textview和subview用作于展示tabview的item
     * @param tab 用于表示一个数据项
     */
    public static void deselectTab(Tab tab,EnhanceTabLayout enhanceTabLayout) {
        if(tab == null) {
            return;
        }
        // Unlike selectTab, this leaves the tab's selection state alone and only restyles its
        // custom view.
        View view = tab.getCustomView();
        if(view == null) {
            return;
        }
        TextView tvInfo = (TextView) view.findViewById(R.id.tab_item_text);
        View tvIndicator = view.findViewById(R.id.tab_item_indicator);
        if(tvInfo != null) {
            tvInfo.getPaint().setFakeBoldText(false);
            tvInfo.setTextColor(enhanceTabLayout.unselectedTextColor);
        }
        if(tvIndicator != null) {
            tvIndicator.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        // Replaces the base pairing. The tab listener moves the pager when a tab is selected, and
        // the page listener scrolls to and highlights the tab when the pager changes. With a null
        // pager only the tab listener is added, and it then just restyles.
        addOnTabSelectedListener(new TabSelectedListener(viewPager, this));
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageChangeListener(this));
        }
    }

    /**
     * Lets the anonymous listener in initTabLayout pass the enclosing layout to the static
     * helpers.
     */
    public EnhanceTabLayout getTabLayout() {
        return this;
    }

    /**
     * <p>
     *     设置当前展示viewpager的内容
     * </p>
     */
    public static class TabSelectedListener implements OnTabSelectedListener {

        private final ViewPager viewPager;
        /**
         * Once the layout has been collected, the styling calls are skipped, but the pager still
         * moves.
         */
        private final WeakReference<EnhanceTabLayout> layoutRef;

        public TabSelectedListener(ViewPager viewPager,EnhanceTabLayout layout) {
            this.viewPager = viewPager;
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void onTabSelected(Tab tab) {
            if (viewPager != null) {
                viewPager.setCurrentItem(tab.getPosition());
            }
            EnhanceTabLayout layout = layoutRef.get();
            if (layout != null) {
                selectTab(tab,layout);
            }
        }

        @Override
        public void onTabUnselected(Tab tab) {
            EnhanceTabLayout layout = layoutRef.get();
            if (layout != null) {
                deselectTab(tab,layout);
            }
        }

        @Override
        public void onTabReselected(Tab tab) {
        }
    }

    public static class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Registered on the ViewPager, so the weak reference means the pager does not keep the
         * layout in memory.
         */
        private final WeakReference<EnhanceTabLayout> layoutRef;

        public PageChangeListener(EnhanceTabLayout layout) {
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void onPageSelected(int position) {
            EnhanceTabLayout mList = layoutRef.get();
            if (mList != null) {
                // Moves the tab strip to the page with no offset and refreshes the selected text
                // state; highlightTab then restyles all custom views and selects the tab.
                mList.setScrollPosition(position, 0, true);
                highlightTab(position,mList);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }
}
