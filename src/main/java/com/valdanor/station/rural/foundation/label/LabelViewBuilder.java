/*
 * Turns lists of RuralLabelDtoEntity into RuralGradientTagTextView children of a given ViewGroup.
 * fillLabels walks the list and adds one bound tag view for each non-null label. addLabels is the
 * variant that always clears the group first.
 */
package com.valdanor.station.rural.foundation.label;

import android.content.Context;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;

public class LabelViewBuilder {


    /**
     * 列表标签
     */
    public static void addLabels(final ViewGroup labelLayout, final List<RuralLabelDtoEntity> labels) {
        fillLabels(labelLayout, labels, true);
    }

    /**
     * Passing removeAllViews as false appends after the existing children. A null layout or a null
     * list does nothing and leaves the group untouched.
     */
    public static void fillLabels(final ViewGroup labelLayout, final List<RuralLabelDtoEntity> labels, boolean removeAllViews) {
        if (labelLayout == null || labels == null) {
            return;
        }
        if (removeAllViews) {
            labelLayout.removeAllViews();
        }

        Iterator iterator = NullSafeOps.safeListIterator(labels);
        while (iterator.hasNext()) {
            RuralLabelDtoEntity label = (RuralLabelDtoEntity) iterator.next();
            if (label == null) {
                continue;
            }
            labelLayout.addView(createLabel(labelLayout.getContext(), label));
        }
    }

    /**
     * 单个标签
     */
    public static RuralGradientTagTextView createLabel(final Context context, RuralLabelDtoEntity label) {
        // Returns null for a null context or label; fillLabels has already skipped null labels
        // before calling this.
        if (context == null || label == null) {
            return null;
        }

        return new RuralGradientTagTextView(context)
                .bind(label);
    }
}
