/*
 * Builds vlayout layout helpers for a list section from its resolved style. A section type code
 * picks a single-item, linear or staggered-column helper. Each builder copies span count, gaps,
 * margins and padding from the StyleState before returning the helper. A null StyleState is
 * allowed and skips all style copying, though the linear helper still has auto-expand turned off.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import com.alibaba.android.vlayout.layout.BaseLayoutHelper;
import com.alibaba.android.vlayout.layout.StaggeredGridLayoutHelper;
import com.valdanor.pinduoduo.lego.bundle.LinearHelper;
import com.valdanor.pinduoduo.lego.bundle.SingleHelper;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

public class LayoutHelperFactory {
  // maps a section type code to its layout helper; unknown codes give null
  public static BaseLayoutHelper createHelper(int type, StyleState styleState, LegoContext legoContext) {
    switch (type) {
      case 22:
        return createSingleHelper(styleState);
      case 19:
      case 21:
        return createLinearHelper(styleState);
      case 24:
        return createColumnHelper(styleState);
    }

    return null;
  }

  private static LinearHelper createLinearHelper(StyleState styleState) {
    LinearHelper layout = new LinearHelper(1);
    if (styleState != null) {
      if (styleState.spanCount > 0) {
        // Span count is capped at 16384, so a style asking for 20000 gets 16384. Zero or a
        // negative count keeps the helper's own count.
        layout.setSpanCount(Math.min(styleState.spanCount, 16384));
      }
      // A gap of Integer.MAX_VALUE becomes 0, and any other value is passed through unchanged.
      if (styleState.rowGap == Integer.MAX_VALUE) {
        layout.setVGap(0);
      } else {
        layout.setVGap(styleState.rowGap);
      }
      if (styleState.columnGap == Integer.MAX_VALUE) {
        layout.setHGap(0);
      } else {
        layout.setHGap(styleState.columnGap);
      }

      applyCommonStyle(layout, styleState);
    }

    // Auto-expand is turned off whether or not a style was given.
    layout.setAutoExpand(false);
    return layout;
  }

  private static SingleHelper createSingleHelper(StyleState styleState) {
    SingleHelper layout = new SingleHelper();
    applyCommonStyle(layout, styleState);
    if (styleState != null) {
      // The style's itemSize is narrowed by an int cast to give the item count.
      layout.setItemCount((int) styleState.itemSize);
    }
    return layout;
  }

  private static StaggeredGridLayoutHelper createColumnHelper(StyleState styleState) {
    StaggeredGridLayoutHelper layout = new StaggeredGridLayoutHelper();
    if (styleState != null) {
      if (styleState.spanCount > 0) {
        layout.setLane(styleState.spanCount);
      }
      // Same Integer.MAX_VALUE-to-zero rule as the linear helper.
      layout.setVGap(styleState.rowGap == Integer.MAX_VALUE ? 0 : styleState.rowGap);
      layout.setHGap(styleState.columnGap == Integer.MAX_VALUE ? 0 : styleState.columnGap);
      applyCommonStyle(layout, styleState);
    }

    return layout;
  }

  private static void applyCommonStyle(BaseLayoutHelper layout, StyleState styleState) {
    if (styleState == null) return;

    // Margins and padding are cast to int before being set.
    layout.setMarginLeft((int) styleState.marginLeft);
    layout.setMarginTop((int) styleState.marginTop);
    layout.setMarginRight((int) styleState.marginRight);
    layout.setMarginBottom((int) styleState.marginBottom);
    layout.setPaddingLeft((int) styleState.paddingLeft);
    layout.setPaddingTop((int) styleState.paddingTop);
    layout.setPaddingRight((int) styleState.paddingRight);
    layout.setPaddingBottom((int) styleState.paddingBottom);
    // Aspect ratio is applied only when the style lists property 16 among its set properties;
    // otherwise the helper keeps its own.
    if (styleState.setProps.contains(16)) {
      layout.setAspectRatio(styleState.aspectRatio);
    }
  }
}
