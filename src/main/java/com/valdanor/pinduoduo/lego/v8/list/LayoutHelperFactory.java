package com.valdanor.pinduoduo.lego.v8.list;

import com.alibaba.android.vlayout.a.b_2;
import com.alibaba.android.vlayout.a.n;
import com.valdanor.pinduoduo.lego.bundle.LinearHelper;
import com.valdanor.pinduoduo.lego.bundle.SingleHelper;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

public class LayoutHelperFactory {
  // maps a section type code to its layout helper; unknown codes give null
  public static b_2 createHelper(int type, StyleState styleState, LegoContext legoContext) {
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
      // The span count is capped at 16384 and ignored when not positive, leaving the default of 1.
      if (styleState.spanCount > 0) {
        layout.B(Math.min(styleState.spanCount, 16384));
      }
      // Integer.MAX_VALUE marks an unset gap and is turned into 0.
      if (styleState.rowGap == Integer.MAX_VALUE) {
        layout.C(0);
      } else {
        layout.C(styleState.rowGap);
      }
      if (styleState.columnGap == Integer.MAX_VALUE) {
        layout.E(0);
      } else {
        layout.E(styleState.columnGap);
      }

      applyCommonStyle(layout, styleState);
    }

    layout.A(false);
    return layout;
  }

  private static SingleHelper createSingleHelper(StyleState styleState) {
    SingleHelper layout = new SingleHelper();
    applyCommonStyle(layout, styleState);
    // itemSize is cast to int, so fractions are dropped.
    layout.B((int) styleState.itemSize);
    return layout;
  }

  private static n createColumnHelper(StyleState styleState) {
    n layout = new n();
    if (styleState != null) {
      if (styleState.spanCount > 0) {
        layout.C(styleState.spanCount);
      }
      layout.B(styleState.rowGap);
      layout.A(styleState.columnGap);
      applyCommonStyle(layout, styleState);
    }

    return layout;
  }

  private static void applyCommonStyle(b_2 layout, StyleState styleState) {
    if (styleState == null) return;

    layout.ar((int) styleState.marginLeft);
    layout.at((int) styleState.marginTop);
    layout.as((int) styleState.marginRight);
    layout.au((int) styleState.marginBottom);
    layout.av((int) styleState.paddingLeft);
    layout.ax((int) styleState.paddingTop);
    layout.aw((int) styleState.paddingRight);
    layout.ay((int) styleState.paddingBottom);
    // Aspect ratio applies only when prop 16 was set explicitly, so an unset default is not forced
    // on the layout.
    if (styleState.setProps.has(16)) {
      layout.O(styleState.aspectRatio);
    }
  }
}
