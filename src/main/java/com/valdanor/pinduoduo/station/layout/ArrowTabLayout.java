/*
 * A FrameLayout that inflates a tab bar and a drop-down list; tapping a popup area toggles the
 * list and rotates an arrow to match. The list adapter must also implement InnerListAdapter. Bar
 * selections reach it through onTabChanged, and list selections come back through OnSelectListener
 * to scheduleTabSelect. That method hides the list and posts the tab switch to the main handler.
 * Showing and hiding use slide animations. VisibilityListeners receive VISIBLE when showing starts
 * and GONE only when the hide animation ends.
 */
package com.valdanor.pinduoduo.station.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.widget.IconView;
import com.valdanor.pinduoduo.basekit.util.ObjectUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.widget.InnerListView;
import com.valdanor.station.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tab 提供下拉列表入口，添加一个 iconArrow ，点击要可以跳转到更多的tab；
 */
public class ArrowTabLayout extends FrameLayout implements View.OnClickListener{
    /**
     * Converted from dp to pixels once, when the class loads.
     */
    private static final int DIP_2 = ScreenUtil.dip2px(2);
    private static final int DIP_6 = ScreenUtil.dip2px(6);
    private static final int DIP_10 = ScreenUtil.dip2px(10);
    private static final int DIP_14 = ScreenUtil.dip2px(14);
    private static final int DIP_18 = ScreenUtil.dip2px(18);
    private static final int DIP_40 = ScreenUtil.dip2px(40);
    private static final int DIP_60 = ScreenUtil.dip2px(60);

    // tabs 容器
    private TabLayout tabLayout;
    // popup 展示容器
    private View listContainer;
    // popupMenu 的列表
    private InnerListView innerListView;
    private InnerListAdapter innerAdapter;
    // 收起展开的箭头
    private IconView arrowIcon;
    // 弹出区域
    private View popupArea;
    // 列表背景mask
    private View maskView;

    /**
     * Weak references, so a listener does not keep its owner alive. Entries already cleared are
     * skipped in notifyListeners.
     */
    private List<WeakReference<VisibilityListener>> listeners = new ArrayList<>();

    private Animation showAnimation, hideAnimation;


    public ArrowTabLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ArrowTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clears any padding set from XML attributes.
        setPadding(0, 0, 0, 0);
        // 加载 xml 布局内容
        initViews(context);

        //加载动画
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.app_base_slide_in_from_top);
        // Loaded after initViews. hidePopup and showPopup still check both animations for null.
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.app_base_slide_out_to_top);
    }


    public interface VisibilityListener{
        void onVisibilityChanged(int visibility);
    }

    public interface OnSelectListener{
        void onTabSelected(int index);
    }


    public interface InnerListAdapter{
        void onTabChanged(int index);
        void setTabSelectListener(OnSelectListener listener);
    }

    /**
     * Called only from scheduleTabSelect, after the list has been hidden.
     */
    private void selectTab(int index) {
        if (tabLayout != null) {
            tabLayout.selectTab(tabLayout.getTabAt(index));
        }
    }

    // 初始化布局
    private void initViews(Context context) {
        // Inflating with this as root attaches the layout's children to this frame, so
        // root.findViewById searches them.
        View root = LayoutInflater.from(context).inflate(R.layout.app_base_arrow_tablayout, this);
        listContainer = root.findViewById(R.id.listContainer);
        innerListView = listContainer.findViewById(R.id.listView);
        tabLayout = root.findViewById(R.id.tabBar);
        tabLayout.setIndicatorWidthWrapContent(true);
        tabLayout.addOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab, boolean fromUser, boolean needRepaint) {
                if (ObjectUtil.isNull(tab)) {
                    return;
                }
                //切换 tab
                if (innerAdapter != null) {
                    innerAdapter.onTabChanged(tab.getPosition());
                }
            }
        });

        // 下拉区域
        popupArea = root.findViewById(R.id.popupArea);
        popupArea.setOnClickListener(this);
        // 箭头
        arrowIcon = root.findViewById(R.id.tvIconArrow);
        // mask
        maskView = root.findViewById(R.id.maskView);
    }

    // 是否列表正显示
    private boolean isPopupShown() {
        // Visibility alone decides this. During the hide animation the container is still VISIBLE,
        // so a tap then calls hidePopup again.
        return listContainer != null && listContainer.getVisibility() == View.VISIBLE;
    }

    // 切换 tab 位置
    private void scheduleTabSelect(int index) {
        // Hides first, then posts the switch to the main handler instead of selecting inline.
        hidePopup();
        ThreadPool.getInstance().getMainHandler(ThreadBiz.PddUI).post("ArrowTabLayout#setInnerListViewAdapter", () -> selectTab(index));
    }

    // 隐藏列表container
    public void hidePopup() {
        if (!isPopupShown() ) {
            return;
        }
        if (listContainer != null) {
            // The container stays VISIBLE while it slides out. The end listener sets GONE and
            // notifies listeners.
            listContainer.startAnimation(hideAnimation);
        }
        if (hideAnimation != null) {
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listContainer != null) {
                        NullSafeOps.setVisibility(listContainer, View.GONE);
                    }
                    notifyListeners(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        if (arrowIcon != null) {
            // 0 is the collapsed arrow and 180 the expanded one, set in showPopup.
            arrowIcon.setRotation(0);
        }
    }

    // 展示列表container
    public void showPopup() {
        if (isPopupShown() ){
            return;
        }
        // Unlike hidePopup, listeners are notified before the animation, not after it.
        notifyListeners(VISIBLE);
        if(showAnimation != null) {
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listContainer != null) {
                        NullSafeOps.setVisibility(listContainer, View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        if (listContainer != null) {
            // Made visible before the animation starts, so isPopupShown is true at once and the
            // slide-in is drawn.
            NullSafeOps.setVisibility(listContainer,View.VISIBLE);
            listContainer.startAnimation(showAnimation);
        }
        if (arrowIcon != null) {
            arrowIcon.setRotation(180);
        }
    }

    /**
     * 获取 tab 当前选中的 index
     */
    public int getTabSelectedPosition(){
        // Falls back to 0 when the tab bar is missing.
        return tabLayout == null? 0 : tabLayout.getSelectedTabPosition();
    }


    @Override
    public void onClick(View v) {
        // Only popupArea toggles the list. It is the only view given this listener in initViews.
        if (R.id.popupArea == v.getId()) {
            if (isPopupShown()) {
                hidePopup();
            }else {
                if (listContainer != null) {
                    showPopup();
                }
            }
        }
    }

    /*********************************************  对外接口 *************************************************/
    public void setIconArrowVisibility(int visibility) {
        if (arrowIcon != null) {
            arrowIcon.setVisibility(visibility);
        }
    }

    public void setPopupAreaVisibility(int visibility) {
        if (popupArea != null) {
            NullSafeOps.setVisibility(popupArea, visibility);
        }
    }

    public void setInnerListViewAdapter(ListAdapter adapter){
        // The adapter must implement both ListAdapter and InnerListAdapter. Otherwise a
        // ClassCastException is thrown and the previous adapter stays bound. On success, list
        // selections call scheduleTabSelect.
        if (adapter instanceof ArrowTabLayout.InnerListAdapter) {
            innerAdapter = (ArrowTabLayout.InnerListAdapter) adapter;
            if (innerListView != null) {
                innerListView.setAdapter(adapter);
            }
            innerAdapter.setTabSelectListener(this::scheduleTabSelect);
        } else {
            throw new ClassCastException("Can only bind InnerListAdapter to ArrowTabLayout's InnerListView");
        }
    }

    public void setTabBarSelected(int position){
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            // Nothing happens when getTabAt yields null.
            if (tab != null) {
                tab.select();
            }
        }
    }

    private void notifyListeners(int visibility){
        // Listeners whose referents have been garbage-collected return null and are skipped.
        Iterator<WeakReference<VisibilityListener>> it = NullSafeOps.safeListIterator(listeners);
        while (it.hasNext()) {
            VisibilityListener listener = it.next().get();
            if (listener != null) {
                listener.onVisibilityChanged(visibility);
            }
        }
    }

}
