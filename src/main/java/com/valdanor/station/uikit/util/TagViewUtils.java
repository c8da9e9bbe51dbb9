/*
 * Fills a tag container with GradientTagTextView children built from BannerStyleEntity items. Each
 * fill clears the container first, skips null entries and creates views through createTagView.
 * fillTagViews can stop once the running text length passes 16 and can switch views into elder
 * mode, while addTagViewsWithMargins gives each child FlowLayout margins instead.
 */
package com.valdanor.station.uikit.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.ui.widget.FlowLayout;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.uikit.widgets.GradientTagTextView;

import java.util.Iterator;
import java.util.List;

public class TagViewUtils {
    // 方法1: 简单添加，不带长度限制
    public static void addTagViews(ViewGroup container, List<BannerStyleEntity> tags) {
        addTagViewsLimited(container, tags, false);
    }

    // 方法2: 可选按文字总长度（超过16）截断
    public static void addTagViewsLimited(ViewGroup container, List<BannerStyleEntity> tags, boolean limitLength) {
        fillTagViews(container, tags, limitLength, false);
    }

    public static void fillTagViews(ViewGroup container, List<BannerStyleEntity> tags, boolean limitLength, boolean needElderMode) {
        // A null container or list returns before removeAllViews, so the old children stay.
        if (container == null || tags == null) {
            return;
        }

        container.removeAllViews();

        // A tag's text length is added before the limit test, so the tag that pushes the total
        // past 16 is left out: texts of 6, 6 and 5 chars give totals 6, 12 and 17, and only the
        // first two tags are added.
        int totalLength = 0;
        Iterator<BannerStyleEntity> iterator = NullSafeOps.safeListIterator(tags);
        while (iterator.hasNext()) {
            BannerStyleEntity tag = iterator.next();
            if (tag == null) {
                continue;
            }
            // Empty or null text adds nothing to the total, so such tags are still added while the
            // limit holds.
            if(!TextUtils.isEmpty(tag.text)){
                totalLength += NullSafeOps.safeStringLength(tag.text);
            }
            if (limitLength && totalLength > 16) {
                break;
            }
            container.addView(createTagView(container.getContext(), tag, needElderMode));
        }
    }

    /**
     * 按传入的右/下margin创建
     */
    public static void addTagViewsWithMargins(ViewGroup container, List<BannerStyleEntity> tags,
                                              int marginRight, int marginBottom) {
        if (container == null || tags == null) {
            return;
        }

        container.removeAllViews();

        int size = NullSafeOps.safeListSize(tags);
        for(int i = 0; i < size; i++) {
            BannerStyleEntity tag = NullSafeOps.safeListGet(tags, i);
            if (tag == null) {
                continue;
            }
            // Each child gets its own wrap-content FlowLayoutParams carrying the given right and
            // bottom margins; elder mode is never turned on in this method.
            FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.rightMargin = marginRight;
            params.bottomMargin = marginBottom;
            container.addView(createTagView(container.getContext(), tag, false), params);
        }
    }

    public static GradientTagTextView createTagView(Context context, BannerStyleEntity tag, boolean needElderMode) {
        if (context == null || tag == null) {
            return null;
        }

        GradientTagTextView tagView = new GradientTagTextView(context);

        // Elder mode is only ever switched on here, never set to false.
        if(needElderMode) {
            tagView.setNeedElderMode(true);
        }

        // The view returned by bindEntity is what callers receive and add to the container.
        return tagView.bindEntity(tag);
    }
}
