/*
 * Helpers for scrolling Lego scroll containers to a child view, by an offset or to a position.
 * They also find such a container above a component, dispatch a host event and escape regex
 * metacharacters. The three scroll methods post their work to the container, so measuring and
 * scrolling happen later on its UI thread rather than during the call. They act only when the
 * container is a LegoVerticalScrollerView or LegoHorizontalScrollView, moving along y or x
 * respectively, and do nothing for other ViewGroups. findScrollParent can supply the container
 * that scrollToView expects.
 */
package com.valdanor.el.v8.regexp;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.view.LegoHorizontalScrollView;
import com.valdanor.pinduoduo.lego.v8.view.LegoVerticalScrollerView;

public class RegexUtils {

    /**
     * 滚动到指定组件
     *
     * @param targetView        目标组件
     * @param scrollerView      滚动容器
     * @param animated          是否动画滚动
     * @param scrollAlignment   滚动对齐
     */
    public static void scrollToView(View targetView, ViewGroup scrollerView, boolean animated, String scrollAlignment) {
        // Nulls are rejected before posting, so the queued Runnable can use both views directly.
        if (scrollerView == null || targetView == null) {
            return;
        }
        scrollerView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollerView instanceof LegoVerticalScrollerView) {
                    int[] positionOfView = new int[2];
                    targetView.getLocationInWindow(positionOfView);
                    int[] positionOfScroll = new int[2];
                    scrollerView.getLocationInWindow(positionOfScroll);

                    // 滚动到指定组件的距离 = item在window的y - 滚动容器在window的y
                    int top = NullSafeOps.safeIntArrayGet(positionOfView, 1) - NullSafeOps.safeIntArrayGet(positionOfScroll, 1);

                    // Start, empty or null keeps the target's top at the container's top, while
                    // center and end shift the distance so that the target's middle or bottom
                    // lines up instead. E.g. with a distance of 300, a container 800 high and a
                    // target 100 high, center gives -50 and end gives -400. Any other value
                    // behaves like start.
                    if (NullSafeOps.safeStringEquals(scrollAlignment, "start") || (TextUtils.isEmpty(scrollAlignment))) {
                        // 起点对齐，默认起点对齐
                    } else if (NullSafeOps.safeStringEquals(scrollAlignment, "center")) {
                        /*
                         考虑scrollView的高度，居中对齐
                          */
                        top = top - scrollerView.getHeight() / 2 + targetView.getHeight() / 2;
                    } else if (NullSafeOps.safeStringEquals(scrollAlignment, "end")) {
                        /*
                         考虑scrollView的高度，终点对齐
                         */
                        top = top - scrollerView.getHeight() + targetView.getHeight();
                    }

                    if (animated) {
                        ((LegoVerticalScrollerView) scrollerView).smoothScrollBy(0, top);
                    } else {
                        // top is reassigned above, so an effectively final copy is needed for the
                        // inner Runnable.
                        int finalTop = top;
                        // The instant scroll waits another 16 ms and is followed by invalidate.
                        scrollerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollerView.scrollBy(0, finalTop);
                                scrollerView.invalidate();
                            }
                        }, 16);
                    }
                } else if (scrollerView instanceof LegoHorizontalScrollView) {
                    int[] positionOfView = new int[2];
                    targetView.getLocationInWindow(positionOfView);
                    int[] positionOfScroll = new int[2];
                    scrollerView.getLocationInWindow(positionOfScroll);

                    // 滚动到指定组件的距离 = item在window的x - 滚动容器在window的x
                    int left = NullSafeOps.safeIntArrayGet(positionOfView, 0) - NullSafeOps.safeIntArrayGet(positionOfScroll, 0);

                    // Empty is not tested here, but an empty, null or unknown value matches no
                    // branch, so it also keeps start alignment.
                    if (NullSafeOps.safeStringEquals(scrollAlignment, "start")) {
                        // 起点对齐，默认起点对齐
                    } else if (NullSafeOps.safeStringEquals(scrollAlignment, "center")) {
                        /*
                         考虑scrollView的宽度，居中对齐
                          */
                        left = left - scrollerView.getWidth() / 2 + targetView.getWidth() / 2;
                    } else if (NullSafeOps.safeStringEquals(scrollAlignment, "end")) {
                        /*
                         考虑scrollView的宽度，终点对齐
                         */
                        left = left - scrollerView.getWidth() + targetView.getWidth();
                    }

                    if (animated) {
                        ((LegoHorizontalScrollView) scrollerView).smoothScrollBy(left, 0);
                    } else {
                        // left is reassigned above, so the inner Runnable needs this effectively
                        // final copy.
                        int finalLeft = left;
                        scrollerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollerView.scrollBy(finalLeft, 0);
                                ((LegoHorizontalScrollView) scrollerView).smoothScrollBy(1, 0);
                                scrollerView.invalidate();
                            }
                        }, 16);
                    }
                }
            }
        });
    }

    /**
     * 获取滚动view的父view
     */
    public static ViewParent findScrollParent(BaseComponent component, LegoContext legoContext) {
        // Checks only the second and third ancestors of the component's view, never its direct
        // parent. Returns null if the direct parent is missing or not a View, or if neither
        // checked ancestor is one of the two Lego scroll types.
        ViewParent parent = component.getView().getParent();
        if (parent == null || !(parent instanceof View)) {
            return null;
        }
        parent = parent.getParent();
        if (parent == null) {
            return null;
        }
        if (parent instanceof LegoHorizontalScrollView || parent instanceof LegoVerticalScrollerView) {
            return parent;
        } else {
            parent = parent.getParent();
            if (parent != null && (parent instanceof LegoVerticalScrollerView || parent instanceof LegoHorizontalScrollView)) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Offsets are relative to the current scroll position; vertical containers ignore offsetX and
     * horizontal ones ignore offsetY.
     */
    public static void scrollBy(ViewGroup scrollerView, int offsetX, int offsetY, boolean animated) {
        scrollerView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollerView instanceof LegoVerticalScrollerView) {
                    if (animated) {
                        ((LegoVerticalScrollerView) scrollerView).smoothScrollBy(0, offsetY);
                    } else {
                        scrollerView.scrollBy(0, offsetY);
                    }
                } else if (scrollerView instanceof LegoHorizontalScrollView) {
                    if (animated) {
                        ((LegoHorizontalScrollView) scrollerView).smoothScrollBy(offsetX, 0);
                    } else {
                        scrollerView.scrollBy(offsetX, 0);
                    }
                }
            }
        });
    }

    /**
     * Scrolls to absolute positions: the vertical branch targets x = 0 and the horizontal branch
     * targets y = 0.
     */
    public static void scrollTo(ViewGroup scrollerView, int offsetX, int offsetY, boolean animated) {
        scrollerView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollerView instanceof LegoVerticalScrollerView) {
                    if (animated) {
                        ((LegoVerticalScrollerView) scrollerView).smoothScrollTo(0, offsetY);
                    } else {
                        scrollerView.scrollTo(0, offsetY);
                    }
                } else if (scrollerView instanceof LegoHorizontalScrollView) {
                    if (animated) {
                        ((LegoHorizontalScrollView) scrollerView).smoothScrollTo(offsetX, 0);
                    } else {
                        scrollerView.scrollTo(offsetX, 0);
                    }
                }
            }
        });
    }

    /**
     * Null or empty events are not sent to the host, and the result is true in every case.
     */
    public static boolean dispatch(LegoContext legoContext, String event) {
        if (!TextUtils.isEmpty(event)) {
            LegoDependency.getHost().dispatchEvent(legoContext, event);
        }
        return true;
    }

    /**
     * 特殊字符转义
     *
     * @param regex 待转义的正则表达式
     * @return 转义后的正则表达式
     */
    public static String escapeRegex(String regex) {
        // Null, empty and whitespace-only input is returned unchanged.
        if (!hasNonWhitespace(regex)) {
            return regex;
        }

        // The backslash must stay first, because escaping it after the others would double the
        // backslashes just added. E.g. a.b becomes a\.b, and a\b becomes a\\b.
        String[] specialCharsArr = {"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
        for (String item : specialCharsArr) {
            if (regex.contains(item)) {
                regex = regex.replace(item, "\\" + item);
            }
        }
        return regex;
    }

    /**
     * Returns true at the first character that Character.isWhitespace rejects; null, empty and
     * all-whitespace input, including tabs and newlines, give false.
     */
    public static boolean hasNonWhitespace(CharSequence str) {
        if (str == null) {
            return false;
        }

        int len = NullSafeOps.safeCharSequenceLength(str);
        for (int i = 0; i < len; ++i) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

}
