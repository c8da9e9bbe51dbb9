/*
 * A horizontally scrolling strip of text tabs with a sliding underline indicator, an optional
 * bottom rule and optional faded edges. setTabs builds one TextView per title in a LinearLayout,
 * which sits in a FrameLayout above the indicator view and below the bottom line. A tab click goes
 * through tabClickListener to selectTab, which restyles the old and new tabs, moves the
 * IndicatorDrawable, notifies the OnTabSelectListener and scrolls the chosen tab into view, either
 * at once or through a delayed handler message. setViewPager links a ViewPager so that dragging
 * between pages stretches the indicator between neighbouring tabs, and settling selects the page's
 * tab. Layout, drawing and listeners all read currentPosition, titles and tabViews.
 */
package com.valdanor.pinduoduo.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.android_ui.tablayout.ITabBar;
import com.valdanor.android_ui.tablayout.OnTabBarDataChangeListener;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.app_base_ui.R;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.widget.scroll.listener.OnScrollChangeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TextTabBar extends HorizontalScrollView implements ITabBar {
    /**
     * The default colours are parsed once through SafeCalls. initDefaults copies them into the
     * instance fields, and styled attributes may then override them.
     */
    private static final int DEFAULT_NORMAL_COLOR = SafeCalls.parseColorSafely("#58595b");
    private static final int DEFAULT_SELECTED_COLOR = SafeCalls.parseColorSafely("#ff0000");
    private static final int DEFAULT_INDICATOR_COLOR = SafeCalls.parseColorSafely("#ff2742");
    private static final int DEFAULT_BOTTOM_LINE_COLOR = SafeCalls.parseColorSafely("#e0e0e0");
    private int normalTextColor;
    private int selectedTextColor;
    /**
     * readAttributes fills normalTextSize and selectedTextSize, falling back to textSize, or the
     * setters fill them. When the constructor gets a null AttributeSet, both stay 0.
     */
    private int normalTextSize;
    private int selectedTextSize;
    private int indicatorColor;
    /**
     * textSize only serves as the fallback for the normal and selected sizes in readAttributes.
     * Nothing else in this class reads it.
     */
    private int textSize;
    private int indicatorHeight;
    private int headMargin;
    private int tailMargin;
    private int textHorizontalMargin;
    private int bottomLineHeight;
    private boolean indicatorRounded;
    private boolean customHeadMargin;
    private boolean customTailMargin;
    private boolean showBottomLine;
    private boolean showTranslucentLayer;
    private boolean showLeftTranslucentLayer;
    private boolean showRightTranslucentLayer;

    private int bottomLineColor;

    /**
     * -1 means the indicator has not been placed for currentPosition. onLayout repositions the
     * indicator whenever this differs from currentPosition, and setTabs and resetState set it back
     * to -1 to force that.
     */
    private int lastIndicatorIndex = -1;
    private int gradientLayerColor = Color.WHITE;

    private boolean boldSelected = false;

    /**
     * With extendIndicator on, getTabLeft and getTabRight widen the indicator by extensionPixels
     * on each side of the text.
     */
    private boolean extendIndicator = false;
    private int extensionPixels = ScreenUtil.dip2px(1.0F);
    /**
     * bottomAdjust becomes the bottom margin of every tab created by the next setTabs call. Tabs
     * that already exist are not changed.
     */
    private int bottomAdjust = 0;

    /**
     * Read in onPageScrolled. When true, both indicator edges follow a drag, so the indicator
     * slides instead of stretching from one edge.
     */
    private boolean disableIndicatorExtension = false;

    /**
     * The delay before a smooth selection recenters the strip. A value of 0 or less makes
     * selectTab center at once.
     */
    private int delayScrollTimeMills = 100;

    List<String> titles = new ArrayList<>();
    LinearLayout titleContainer;
    FrameLayout frameContainer;
    ImageView indicatorView;
    View bottomLineView;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IndicatorDrawable indicator;
    Rect clipRect = new Rect(0, 0, 0, 0);
    private ViewPager viewPager;
    /**
     * tabViews runs parallel to titles: entry i is the view for tab i. indexOfTab matches views by
     * identity.
     */
    TextView[] tabViews;
    private int currentPosition = 0;
    private int tabCount;
    private OnTabSelectListener tabSelectListener;
    private OnTabReselectListener tabReselectListener;
    private com.valdanor.pinduoduo.widget.scroll.listener.OnScrollChangeListener scrollListener;
    private OnTabBarDataChangeListener dataChangeListener;
    /**
     * getClickType reads these flags. selectTab sets clickFromUser from its smooth argument
     * whenever a select listener exists. The pager drag direction sets slidingLeft.
     */
    private boolean clickFromUser = false;
    private boolean slidingLeft = false;

    /**
     * The reselect callback fires only when a select listener is also set. In that case a click on
     * the current tab is reported and then returns without calling selectTab. With no select
     * listener, any click goes straight to selectTab with smooth true.
     */
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof TextView)) return;
            TextView tab = (TextView) v;
            int position = indexOfTab(tab);
            if (position == -1) return;
            if (tabSelectListener != null) {
                if (position == currentPosition) {
                    if (tabReselectListener != null) tabReselectListener.onTabReselected(position);
                    return;
                } else {
                    tabSelectListener.onTabClick(position, tab);
                }
            }
            selectTab(position, true);
        }
    };

    /**
     * The main-thread handler that delivers the delayed centering message. Pending messages are
     * removed on detach, on reset and before each new selection schedules its own.
     */
    private PddHandler delayScrollHandler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, new DelayScrollHandler(this));

    /**
     * The order matters: defaults first, then attributes override them, then initViews builds the
     * views from the final indicatorHeight, bottomLineHeight and colours.
     */
    public TextTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
        readAttributes(context, attrs);
        initViews();
    }

    public TextTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
        readAttributes(context, attrs);
        initViews();
    }

    private void initDefaults() {
        normalTextColor = DEFAULT_NORMAL_COLOR;
        selectedTextColor = DEFAULT_SELECTED_COLOR;
        textSize = ScreenUtil.dip2px(15.0F);
        indicatorColor = DEFAULT_INDICATOR_COLOR;
        indicatorHeight = ScreenUtil.dip2px(1.5f);
        textHorizontalMargin = ScreenUtil.dip2px(10.0F);
        customHeadMargin = false;
        customTailMargin = false;
        showBottomLine = true;
        bottomLineColor = DEFAULT_BOTTOM_LINE_COLOR;
        bottomLineHeight = 1;
        showTranslucentLayer = false;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // With no attributes, the defaults stand and normalTextSize and selectedTextSize remain 0.
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextTabBar);
        if (a != null) {
            normalTextColor = a.getColor(R.styleable.TextTabBar_normalTextColor, normalTextColor);
            selectedTextColor = a.getColor(R.styleable.TextTabBar_selectedTextColor, selectedTextColor);
            textSize = a.getDimensionPixelSize(R.styleable.TextTabBar_textSize, textSize);
            // Both sizes fall back to the textSize read just above, so a single textSize attribute
            // sets normal and selected text alike.
            normalTextSize = a.getDimensionPixelSize(R.styleable.TextTabBar_normalTextSize, textSize);
            selectedTextSize = a.getDimensionPixelSize(R.styleable.TextTabBar_selectedTextSize, textSize);
            indicatorColor = a.getColor(R.styleable.TextTabBar_indicatorColor, indicatorColor);
            indicatorHeight = a.getDimensionPixelSize(R.styleable.TextTabBar_indicatorHeight, indicatorHeight);
            textHorizontalMargin = a.getDimensionPixelSize(R.styleable.TextTabBar_textHorizontalMargin, textHorizontalMargin);
            customHeadMargin = a.getBoolean(R.styleable.TextTabBar_customHeadMargin, customHeadMargin);
            headMargin = a.getDimensionPixelSize(R.styleable.TextTabBar_headMargin, headMargin);
            customTailMargin = a.getBoolean(R.styleable.TextTabBar_customTailMargin, customTailMargin);
            tailMargin = a.getDimensionPixelSize(R.styleable.TextTabBar_tailMargin, tailMargin);
            showBottomLine = a.getBoolean(R.styleable.TextTabBar_showBottomLine, showBottomLine);
            bottomLineColor = a.getColor(R.styleable.TextTabBar_bottomLineColor, bottomLineColor);
            bottomLineHeight = a.getDimensionPixelSize(R.styleable.TextTabBar_bottomLineHeight, bottomLineHeight);
            showTranslucentLayer = a.getBoolean(R.styleable.TextTabBar_showTranslucentLayer, showTranslucentLayer);
            showLeftTranslucentLayer = a.getBoolean(R.styleable.TextTabBar_showLeftTranslucentLayer, false);
            showRightTranslucentLayer = a.getBoolean(R.styleable.TextTabBar_showRightTranslucentLayer, false);
            gradientLayerColor = a.getColor(R.styleable.TextTabBar_gradientLayerColor, gradientLayerColor);
            indicatorRounded = a.getBoolean(R.styleable.TextTabBar_isIndicatorRounded, false);

            // The TypedArray is recycled only after every value has been read, because reading it
            // after recycle is not allowed.
            a.recycle();
        }
    }

    private void initViews() {
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches frameContainer to at least the view width, and onMeasure relies
        // on this to spread short tab sets across the full strip.
        setFillViewport(true);
        setOverScrollMode(OVER_SCROLL_NEVER);

        // frameContainer is the scroll view's single child. It stacks indicatorView,
        // titleContainer and bottomLineView in that order, so the tab text draws above the
        // indicator and the bottom line draws above both.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameContainer = new FrameLayout(getContext());
        addView(frameContainer, layoutParams);

        // A width of 1 is only a placeholder. The layout listener below widens it to the frame
        // width so the drawable can place the indicator anywhere along the strip.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(1, indicatorHeight);
        frameParams.gravity = Gravity.BOTTOM;
        indicatorView = new ImageView(getContext());
        indicator = new IndicatorDrawable(indicatorColor, indicatorRounded);
        indicatorView.setImageDrawable(indicator);
        frameContainer.addView(indicatorView, frameParams);

        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleContainer = new LinearLayout(getContext());
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        frameContainer.addView(titleContainer, frameParams);

        frameParams = new FrameLayout.LayoutParams(1, bottomLineHeight);
        frameParams.gravity = Gravity.BOTTOM;
        bottomLineView = new View(getContext());
        bottomLineView.setBackgroundColor(bottomLineColor);
        frameContainer.addView(bottomLineView, frameParams);
        if (!showBottomLine) {
            SafeCalls.setVisibility(bottomLineView, GONE);
        }

        // Whenever the frame's width changes, the indicator and bottom line widths are set to
        // match it. requestLayout is posted to the main handler rather than called inline, which
        // defers it until after the current layout pass. Height changes are ignored.
        frameContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int oldWidth = oldRight - oldLeft;
                if (width != oldWidth) {
                    indicatorView.getLayoutParams().width = width;
                    bottomLineView.getLayoutParams().width = width;
                    ThreadPool.getInstance().getMainHandler(ThreadBiz.PddUI).post("TextTabBar#initViews", new Runnable() {
                        @Override
                        public void run() {
                            indicatorView.requestLayout();
                            bottomLineView.requestLayout();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When the tabs are narrower than the view, fill-viewport makes the frame exactly the
        // view's width. titleContainer then gets that width as a minimum and is remeasured with an
        // unspecified width spec and an exact height. The LinearLayout spreads the surplus over
        // the weight-1 tabs, so short tab sets fill the strip.
        if (isFillViewport()) {
            if (titleContainer == null) return;
            final int frameWidth = frameContainer.getMeasuredWidth();
            final int frameHeight = frameContainer.getMeasuredHeight();
            if (frameWidth == getMeasuredWidth()) {
                titleContainer.setMinimumWidth(frameWidth);
                int hms = MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY);
                titleContainer.measure(0, hms);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Tab positions are only known after layout. This is where the indicator first reaches
        // currentPosition after setTabs, and where the current tab is recentered, without
        // animation, on every layout.
        super.onLayout(changed, left, top, right, bottom);
        if (SafeCalls.size(titles) > 0) {
            if (lastIndicatorIndex != currentPosition) {
                updateIndicatorPosition(currentPosition, false);
            }
            centerTab(currentPosition, false);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The fades are drawn after the children so they cover tab text near the edges. The shared
        // flag turns on both sides; each side flag turns on one.
        super.dispatchDraw(canvas);
        if (showTranslucentLayer || showLeftTranslucentLayer) {
            drawLeftTranslucentLayer(canvas);
        }
        if (showTranslucentLayer || showRightTranslucentLayer) {
            drawRightTranslucentLayer(canvas);
        }
        // 选中和未选中字号不同时，文字宽度会变化，需要重新定位指示器
        if (normalTextSize != selectedTextSize) {
            // This runs on every draw while the two sizes differ, without animation, so the
            // indicator follows the selected tab's changed text width.
            updateIndicatorPosition(currentPosition, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping a pending centering message stops the handler from scrolling a detached view.
        delayScrollHandler.removeMessages(DelayScrollHandler.MESSAGE_SCROLL);
    }

    /**
     * The band is as wide as the tail margin when customTailMargin is on, and otherwise as wide as
     * textHorizontalMargin. It is placed at the right edge of the visible area in content
     * coordinates, so scrollX is added. Example: view width 1080 and margin 30 give a band from
     * scrollX+1050 to scrollX+1080. The band starts in the colour at alpha 0x37 and reaches full
     * gradientLayerColor at 60%.
     */
    private void drawRightTranslucentLayer(Canvas canvas) {
        int startLeftRemain = textHorizontalMargin;

        if (customTailMargin) {
            startLeftRemain = tailMargin;
        }
        int width = getWidth() - startLeftRemain;

        int l = getScrollX() + width;
        int r = getScrollX() + width + startLeftRemain;
        int endCompatColor = Color.argb(0x37, Color.red(gradientLayerColor), Color.green(gradientLayerColor), Color.blue(gradientLayerColor));
        LinearGradient shader = new LinearGradient(l, 0,
                r, 0,
                new int[]{endCompatColor, gradientLayerColor, gradientLayerColor}, new float[]{0.0f, 0.6f, 1.0f},
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // The shared Paint and Rect are reused on every draw. The rect stops one pixel above the
        // view's bottom.
        clipRect.set(l, 0, r, getHeight() - 1);
        canvas.drawRect(clipRect, paint);
    }

    /**
     * 渐隐遮罩层,高度通过View的高度来指定,通过cliprect实现
     *
     * @param canvas 绘制用的canvas
     */
    private void drawLeftTranslucentLayer(Canvas canvas) {
        // This mirrors the right layer at the visible left edge. The band is full colour for its
        // first 40% and fades to alpha 0x37 at the inner edge, so the fade still shows under the
        // head margin.
        int startLeftRemain = textHorizontalMargin;
        if (customHeadMargin) {
            startLeftRemain = headMargin;
        }
        int l = getScrollX();
        int r = getScrollX() + startLeftRemain;
        int endCompatColor = Color.argb(0x37, Color.red(gradientLayerColor), Color.green(gradientLayerColor), Color.blue(gradientLayerColor));
        LinearGradient shader = new LinearGradient(l, 0,
                r, 0,
                new int[]{gradientLayerColor, gradientLayerColor, endCompatColor}, new float[]{0.0f, 0.4f, 1.0f},
                Shader.TileMode.CLAMP);

        paint.setShader(shader);
        clipRect.set(l, 0, r, getHeight() - 1);
        canvas.drawRect(clipRect, paint);
    }


    public void setTabs(List<String> list, OnTabSelectListener sl) {
        setTabs(list, sl, false);
    }

    /**
     * A null list is ignored. reset first returns to tab 0 and cancels pending scrolling. Existing
     * tabs are removed and the container widths go back to wrap/match, so the new set is measured
     * from scratch rather than inheriting widths stretched by the layout listener or onMeasure.
     */
    public void setTabs(List<String> list, OnTabSelectListener sl, boolean reset) {
        if (list == null) return;
        if (reset) resetState();

        if (titleContainer != null && titleContainer.getChildCount() > 0) {
            titleContainer.removeAllViews();
            titleContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            frameContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            indicatorView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomLineView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            titleContainer.requestLayout();
            frameContainer.requestLayout();
            indicatorView.requestLayout();
        }

        // titles keeps its own list of the strings, so later changes to the caller's list do not
        // reach the bar. The data-change listener runs after titles is replaced but before any
        // views exist.
        titles.clear();
        titles.addAll(list);
        if (dataChangeListener != null) {
            dataChangeListener.onDataChanged();
        }
        tabSelectListener = sl;
        tabCount = SafeCalls.size(titles);
        if (titleContainer.getChildCount() != 0) {
            titleContainer.removeAllViews();
        }

        // Every tab starts in the normal colour and size at weight 1. onMeasure can then spread
        // spare width evenly when the tabs do not fill the view.
        tabViews = new TextView[SafeCalls.size(titles)];
        for (int i = 0; i < SafeCalls.size(titles); i++) {
            String title = SafeCalls.get(titles, i);
            TextView textView = new TextView(getContext());
            textView.setTextColor(normalTextColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
            SafeCalls.setText(textView, title);
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(tabClickListener);
            tabViews[i] = textView;
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ll.weight = 1;
            ll.gravity = Gravity.CENTER_VERTICAL;
            int leftMargin = textHorizontalMargin;
            int rightMargin = textHorizontalMargin;
            // The first tab takes headMargin and the last takes tailMargin when the matching
            // custom flag is set. A single tab can take both.
            if (i == 0 && customHeadMargin) {
                leftMargin = headMargin;
            }

            if (i == SafeCalls.size(titles) - 1 && customTailMargin) {
                rightMargin = tailMargin;
            }
            ll.leftMargin = leftMargin;
            ll.rightMargin = rightMargin;
            ll.bottomMargin = bottomAdjust;
            titleContainer.addView(textView, ll);
        }
        // Only the tab at currentPosition is styled as selected. That index may come from
        // setDefaultIndexBeforeInitTab, and if it is out of range, getTabView returns null and no
        // tab is highlighted.
        updateSelectedTextStyle();
        // Resetting this makes the next onLayout place the indicator once the new tabs have real
        // widths.
        lastIndicatorIndex = -1;
        requestLayout();
    }

    /**
     * Setting the pager to item 0 may trigger its page-change callbacks while currentPosition is
     * already 0.
     */
    private void resetState() {
        lastIndicatorIndex = -1;
        currentPosition = 0;
        delayScrollHandler.removeMessages(DelayScrollHandler.MESSAGE_SCROLL);
        if (viewPager != null) {
            viewPager.setCurrentItem(0);
        }
    }

    private void updateSelectedTextStyle() {
        TextView view = getTabView(currentPosition);
        if (view == null) return;
        if (boldSelected) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        view.setTextColor(selectedTextColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
    }

    /**
     * This only stores the index, with no bounds check. The next setTabs applies the selected
     * style to it, and the next layout places the indicator under it.
     */
    public void setDefaultIndexBeforeInitTab(int index) {
        currentPosition = index;
    }

    public void setSelected(int index) {
        // This selects without the delayed smooth scroll but with animation. The ViewPager settle
        // path uses it.
        selectTab(index, false);
    }

    public void selectTab(int index, boolean scroll) {
        selectTab(index, scroll, true);
    }

    /**
     * 选中某一项,会传播select事件
     *
     * @param index   选中项
     * @param smooth  是否延迟后平滑滚动
     * @param animate 动画
     */
    public void selectTab(int index, boolean smooth, boolean animate) {
        // An index outside titles is ignored. The indicator moves even when the index is already
        // selected, so calling selectTab again on the current tab only re-places the indicator.
        if (index < 0 || index >= SafeCalls.size(titles)) return;
        updateIndicatorPosition(index, animate);

        if (index == currentPosition) return;

        // The new tab is restyled before the old one is looked up. If the old tab is missing, the
        // method returns before currentPosition changes or the listener is called.
        TextView current = getTabView(index);
        if (current == null) return;
        current.setTextColor(selectedTextColor);
        current.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
        if (boldSelected) {
            current.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        TextView old = getTabView(currentPosition);
        if (old == null) return;
        old.setTextColor(normalTextColor);
        old.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        if (boldSelected) {
            old.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        currentPosition = index;
        if (tabSelectListener != null) {
            // Tab clicks pass smooth true and setSelected passes false, so getClickType reports
            // "click" only for selections made with smooth true.
            clickFromUser = smooth;
            tabSelectListener.onTabSelected(index, current);
        }
        // Any earlier pending recentering is replaced, so a quick run of selections recenters only
        // on the last one. It reads currentPosition when the message is delivered.
        delayScrollHandler.removeMessages(DelayScrollHandler.MESSAGE_SCROLL);
        if (smooth && delayScrollTimeMills > 0) {
            delayScrollHandler.sendEmptyMessageDelayed("TextTabBar#setSelected", DelayScrollHandler.MESSAGE_SCROLL, delayScrollTimeMills);
        } else {
            centerTab(index, animate);
        }
    }

    /**
     * A selection made with smooth true wins. Otherwise the last pager drag direction decides
     * between "left_slide" and "right_slide".
     */
    public String getClickType() {
        if (clickFromUser) {
            return "click";
        } else if (slidingLeft) {
            return "left_slide";
        } else {
            return "right_slide";
        }
    }

    /**
     * 居中Tab到屏幕，尽可能保证选中项在中央
     *
     * @param index   选中项
     * @param animate 动画
     */
    private void centerTab(int index, boolean animate) {
        // The midpoint comes from the display width, not the view width. Example: a 1080-pixel
        // screen gives centerX 540; a tab at x 700 to 800 with scrollX 0 lies wholly right of 540,
        // so the strip scrolls forward. A tab that straddles the midpoint causes no scroll.
        View view = getTabView(index);
        if (view == null) return;

        int centerX = getContext().getResources().getDisplayMetrics().widthPixels / 2;
        int valueLeft = (int) ((view.getX()) - getScrollX());
        int valueRight = (int) (view.getX() + view.getWidth() - getScrollX());
        if (valueLeft > centerX && valueRight > centerX) {
            ensureTabVisibleRight(index, animate);
        } else if (valueLeft < centerX && valueRight < centerX) {
            ensureTabVisibleLeft(index, animate);
        }
    }

    /**
     * 将向左滑动，推入下一项
     */
    private void ensureTabVisibleRight(int index, boolean animate) {
        // The target is two tabs ahead, clamped to the last tab. With 5 tabs, index 3 gives 5,
        // then 4; index 4 gives 5, then 5 again, then 4. The aim is to show upcoming tabs beyond
        // the selected one.
        int target = index + 2;
        if (target > tabCount - 1) {
            target = index + 1;
            if (target > tabCount - 1) target--;
        }

        TextView view = getTabView(target);
        if (view == null) return;
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        // This scroll puts the target's right edge plus its right margin at the view's right edge,
        // allowing for padding. With the translucent layer on, it adds 5/3 of the right margin, so
        // a margin of 30 adds 50 and keeps the target clear of the fade.
        int currentScrollX = view.getRight() - getWidth() + getPaddingRight() + getPaddingLeft() + margin.rightMargin;
        if (showTranslucentLayer) {
            currentScrollX += (int) (5.0D * margin.rightMargin / 3);
        }
        // A negative result means the target already fits without scrolling, so the position is
        // left alone.
        if (currentScrollX < 0) return;
        if (animate) {
            animateScrollX(currentScrollX, 500);
        } else {
            setScrollX(currentScrollX);
        }
    }

    /**
     * 将向右滑动，推入上一项
     */
    private void ensureTabVisibleLeft(int index, boolean animate) {
        // The target is two tabs back, clamped to 0: index 1 gives -1, then 0; index 0 gives -1,
        // then -1 again, then 0. The strip scrolls so the target's left margin starts at the
        // visible left edge.
        int target = index - 2;
        if (target < 0) {
            target = index - 1;
            if (target < 0) target++;
        }
        TextView view = getTabView(target);
        if (view == null) return;

        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int currentScrollX = view.getLeft() - margin.leftMargin;
        if (currentScrollX < 0) return;
        if (animate) {
            animateScrollX(currentScrollX, 500);
        } else {
            setScrollX(currentScrollX);
        }
    }

    private void animateScrollX(int target, int duration) {
        // ObjectAnimator drives the view's "scrollX" property through setScrollX, starting from
        // the current scroll. Callers pass 500 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX", new int[]{target});
        animator.setDuration(duration).start();
    }

    /**
     * 获取Tab左侧指示器的显示位置
     */
    public int getTabLeft(int index) {
        // The result is in titleContainer coordinates: the tab's left edge plus half its spare
        // width, which is where centred text begins. Example: tab left 100, width 120, text 80
        // gives inset 20, so the start is 120, or 120 minus extensionPixels when extendIndicator
        // is on. -1 means there is no such tab.
        TextView tabView = getTabView(index);
        if (tabView == null) return -1;

        int startAfterText = tabView.getLeft();
        startAfterText += getTextInset(tabView);
        if (extendIndicator) {
            startAfterText -= extensionPixels;
        }
        return startAfterText;
    }

    /**
     * 获取Tab右侧指示器的显示位置
     */
    public int getTabRight(int index) {
        // This mirrors getTabLeft. With the same example, 220 minus 20 gives an end of 200, or 200
        // plus extensionPixels when extendIndicator is on.
        TextView tabView = getTabView(index);
        if (tabView == null) return -1;
        int endAfterText = tabView.getRight();
        endAfterText -= getTextInset(tabView);
        if (extendIndicator) {
            endAfterText += extensionPixels;
        }
        return endAfterText;
    }

    /**
     * 获取文本两侧的留白宽度
     */
    private int getTextInset(TextView tabView) {
        // The text is centred, so the inset on each side is half of the view width minus the
        // measured text width. Empty text gives 0. Before layout the width is 0, which makes the
        // inset negative.
        String text = tabView.getText().toString();
        if (TextUtils.isEmpty(text)) return 0;

        float textWidth = tabView.getPaint().measureText(text);
        int trueWidth = tabView.getWidth();
        float diff = trueWidth - textWidth;
        return (int) (diff / 2.0f);
    }

    public void updateIndicatorPosition(int index, boolean animate) {
        int tabLeft = getTabLeft(index);
        int tabRight = getTabRight(index);
        // A negative edge means the tab is missing or not yet laid out, so the indicator stays put
        // and lastIndicatorIndex is left unchanged. onLayout then retries.
        if (tabLeft < 0 || tabRight < 0) return;
        setIndicatorStartAnimated(tabLeft, animate);
        setIndicatorEndAnimated(tabRight, animate);
        lastIndicatorIndex = index;
    }

    /**
     * These set the indicator edges directly, with no animation. The pager drag uses them on every
     * scroll frame.
     */
    public void setIndicatorStart(int start) {
        indicator.setStart(start);
    }

    public void setIndicatorStartAnimated(int start, boolean animate) {
        indicator.moveStart(start, animate);
    }

    public void setIndicatorEnd(int end) {
        indicator.setEnd(end);
    }

    public void setIndicatorEndAnimated(int end, boolean animate) {
        indicator.moveEnd(end, animate);
    }

    public void setBoldSeleted(boolean boldSeleted) {
        this.boldSelected = boldSeleted;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    private int indexOfTab(View tab) {
        if (tabViews == null || tabViews.length == 0) return -1;
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i] == tab) {
                return i;
            }
        }
        return -1;
    }

    public TextView getTabView(int index) {
        if (tabViews == null || tabViews.length == 0 || index < 0 || index >= tabViews.length)
            return null;
        return tabViews[index];
    }

    public void setViewPager(ViewPager pager) {
        // A null pager is ignored. Each call adds one more page-change listener to the pager it is
        // given.
        if (pager == null) return;
        this.viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int scrollState;
            private float lastScrollPosition;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During settling, the settle callback has already selected the page's tab, so
                // drag interpolation stops. The last page has no next tab to interpolate toward.
                if (scrollState == ViewPager.SCROLL_STATE_SETTLING) return;
                PagerAdapter adapter = pager.getAdapter();
                if (adapter != null && position >= adapter.getCount() - 1) return;
                int currentL = getTabLeft(position);
                int currentR = getTabRight(position);
                int nextL = getTabLeft(position + 1);
                int nextR = getTabRight(position + 1);
                // Each edge moves linearly from the current tab toward the next. Example: current
                // 100 to 200, next 260 to 380, offset 0.5 gives left 180 and right 290.
                int left = (int) (currentL + (nextL - currentL) * positionOffset);
                int right = (int) (currentR + (nextR - currentR) * positionOffset);
                if (disableIndicatorExtension) {
                    setIndicatorStart(left);
                    setIndicatorEnd(right);
                }
                // Without disableIndicatorExtension, only one edge moves. Dragging forward pushes
                // the end past the selected tab's right edge, so 100 to 290 in the example.
                // Dragging back keeps right at or below it, so the start moves and the indicator
                // stretches toward the earlier tab.
                if (right > getTabRight(getCurrentPosition())) {
                    setIndicatorEnd(right);
                } else {
                    setIndicatorStart(left);
                }
                // slidingLeft is true when the combined page position fell since the previous
                // frame.
                slidingLeft = (position + positionOffset) < lastScrollPosition;
                lastScrollPosition = position + positionOffset;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    setSelected(pager.getCurrentItem());
                    if (tabSelectListener != null) {
                        tabSelectListener.onPageSettled(pager.getCurrentItem());
                    }
                }
            }
        });
    }

    public void setNormaTextColor(int normalTextColor) {
        // An unchanged colour is a no-op. Only unselected tabs are recoloured; the selected tab
        // keeps selectedTextColor.
        if (this.normalTextColor == normalTextColor) return;
        this.normalTextColor = normalTextColor;
        if (tabViews == null || tabViews.length <= 0) return;
        for (int i = 0, N = tabViews.length; i < N; i++) {
            if (i != currentPosition) {
                tabViews[i].setTextColor(normalTextColor);
            }
        }
    }

    public void setSelectedTextColor(int selectedTextColor) {
        // An unchanged colour is a no-op. Only the tab at currentPosition is recoloured.
        if (this.selectedTextColor == selectedTextColor) return;
        this.selectedTextColor = selectedTextColor;
        if (tabViews == null || tabViews.length <= 0) return;
        for (int i = 0, N = tabViews.length; i < N; i++) {
            if (i == currentPosition) {
                tabViews[i].setTextColor(selectedTextColor);
            }
        }
    }

    public void setIndicatorColor(int indicatorColor) {
        indicator.setColor(indicatorColor);
    }

    public View getIndicatorView() {
        return indicatorView;
    }

    public void setTextSize(float textSize) {
        // The field stores the dip2px result, while the tabs receive the raw argument through
        // TextView.setTextSize(float), which Android reads as scaled pixels.
        if (this.textSize == textSize) return;
        this.textSize = ScreenUtil.dip2px(textSize);
        if (tabViews == null || tabViews.length <= 0) return;
        for (TextView tabView : tabViews) {
            tabView.setTextSize(textSize);
        }
    }

    public void setNormalTextSize(float normalTextSize) {
        // As with setTextSize, the field stores the dip2px value while the unselected tabs receive
        // the raw argument. selectTab later applies the stored pixel value as tabs change.
        if (this.normalTextSize == normalTextSize) return;
        this.normalTextSize = ScreenUtil.dip2px(normalTextSize);
        if (tabViews == null || tabViews.length <= 0) return;
        for (int i = 0, N = tabViews.length; i < N; i++) {
            if (i != currentPosition) {
                tabViews[i].setTextSize(normalTextSize);
            }
        }
    }

    public void setSelectedTextSize(float selectedTextSize) {
        // Only the currently selected tab is updated here. Other tabs pick up the stored pixel
        // size when they next become selected.
        if (this.selectedTextSize == selectedTextSize) return;
        this.selectedTextSize = ScreenUtil.dip2px(selectedTextSize);
        if (tabViews == null || tabViews.length <= 0) return;
        for (int i = 0, N = tabViews.length; i < N; i++) {
            if (i == currentPosition) {
                tabViews[i].setTextSize(selectedTextSize);
            }
        }
    }

    public void setHeadMargin(float headMargin) {
        // Margin setters only affect tabs built by the next setTabs call, and the fade widths read
        // at the next draw. They do not invalidate the view.
        this.headMargin = ScreenUtil.dip2px(headMargin);
    }

    public void setCustomHeadMargin(boolean head) {
        this.customHeadMargin = head;
    }

    public void setTailMargin(float tailMargin) {
        this.tailMargin = ScreenUtil.dip2px(tailMargin);
    }

    public void setCustomTailMargin(boolean tail) {
        this.customTailMargin = tail;
    }

    public void setGradientLayerColor(int color) {
        this.gradientLayerColor = color;
        invalidate();
    }

    public void setTextHorizontalMargin(float margin) {
        this.textHorizontalMargin = ScreenUtil.dip2px(margin);
    }

    public void setShowBottomLine(boolean showBottomLine) {
        // An unchanged flag is a no-op. The line is toggled between VISIBLE and GONE, so when
        // hidden it takes no space.
        if (this.showBottomLine == showBottomLine) return;
        this.showBottomLine = showBottomLine;
        if (showBottomLine) {
            SafeCalls.setVisibility(bottomLineView, VISIBLE);
        } else {
            SafeCalls.setVisibility(bottomLineView, GONE);
        }
    }

    public void setShowTranslucentLayer(boolean showTranslucentLayer) {
        if (this.showTranslucentLayer == showTranslucentLayer) return;
        this.showTranslucentLayer = showTranslucentLayer;
        invalidate();
    }

    public void setShowLeftTranslucentLayer(boolean showLeftTranslucentLayer) {
        if (this.showLeftTranslucentLayer == showLeftTranslucentLayer) return;
        this.showLeftTranslucentLayer = showLeftTranslucentLayer;
        invalidate();
    }

    public void setShowRightTranslucentLayer(boolean showRightTranslucentLayer) {
        if (this.showRightTranslucentLayer == showRightTranslucentLayer) return;
        this.showRightTranslucentLayer = showRightTranslucentLayer;
        invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Scroll changes are forwarded after the superclass has handled them. Programmatic
        // centering reaches the listener too.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangeListener(com.valdanor.pinduoduo.widget.scroll.listener.OnScrollChangeListener listener) {
        this.scrollListener = listener;
    }

    public void setTitleContainerGravity(int gravity) {
        // This only takes effect once titleContainer has FrameLayout params, which initViews gives
        // it.
        ViewGroup.LayoutParams params = titleContainer != null ? titleContainer.getLayoutParams() : null;
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
            titleContainer.setLayoutParams(params);
        }
    }

    public void setExtendIndicator(boolean extendIndicator) {
        this.extendIndicator = extendIndicator;
    }


    public void setBottomAdjust(int bottomAdjust) {
        this.bottomAdjust = bottomAdjust;
    }

    public void setDisableIndicatorExtension(boolean disableExt) {
        disableIndicatorExtension = disableExt;
    }

    public void setIndicatorRounded(boolean indicatorRounded) {
        // The flag is stored for future reference and passed to the existing drawable right away.
        this.indicatorRounded = indicatorRounded;
        if (indicator != null) {
            indicator.setRounded(indicatorRounded);
        }
    }

    public void setDelayScrollTimeMills(int timeMills) {
        // This applies to the next smooth selection. A value of 0 or less centers at once.
        this.delayScrollTimeMills = timeMills;
    }

    public int getDelayScrollTimeMills() {
        return delayScrollTimeMills;
    }

    public LinearLayout getTitleContainer() {
        return titleContainer;
    }

    public void setOnTabBarDataChangeListener(OnTabBarDataChangeListener tabBarDataChangeListener) {
        this.dataChangeListener = tabBarDataChangeListener;
    }

    public void setOnTabReselectListener(OnTabReselectListener tabReselectListener) {
        this.tabReselectListener = tabReselectListener;
    }

    /**
     * onTabClick fires before selection for a click on a different tab. onTabSelected fires after
     * the styles and currentPosition have changed.
     */
    public interface OnTabSelectListener {
        void onTabSelected(int position, TextView titleView);

        void onTabClick(int position, TextView titleView);

        // ViewPager 进入 settling 状态时回调当前页
        void onPageSettled(int position);
    }

    /**
     * Reached only from tab clicks on the current tab, and only when an OnTabSelectListener is
     * also set.
     */
    public interface OnTabReselectListener {
        void onTabReselected(int position);
    }

    /**
     * The tab bar is held only through a WeakReference, so a queued message does not keep it
     * reachable. A cleared reference drops the message.
     */
    class DelayScrollHandler implements PddHandler.HandlerCallbackOverride {
        private final WeakReference<TextTabBar> tabBarRef;
        public static final int MESSAGE_SCROLL = 1000;

        public DelayScrollHandler(TextTabBar tabBar) {
            this.tabBarRef = new WeakReference<>(tabBar);
        }

        @Override
        public void handleMessage(Message msg) {
            TextTabBar tabBar = tabBarRef.get();
            if (tabBar == null) return;

            if (msg.what == MESSAGE_SCROLL) {
                // The message centers whatever tab is current when it is delivered, with
                // animation, rather than the index that was selected when it was sent.
                tabBar.centerTab(tabBar.currentPosition, true);
            }
        }
    }
}
