/*
 * A selectable tab item that inflates a title and an indicator divider into itself. It reads its
 * selected and unselected text colors, indicator color, text and initial selection from XML
 * attributes. Selecting it changes the title color and shows the colored divider. setSelect and
 * setText return early while titleView is null, and the constructor sets titleView before their
 * first calls.
 */
package com.valdanor.station.station_package_common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;

public class PackageTabItemView extends LinearLayout {

  private TextView titleView;
  private View divider;
  private int selectedTextColor;
  private int unselectedTextColor;
  private int indicatorColor;
  private String text;
  private boolean selected;

  public PackageTabItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PackageTabItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    LayoutInflater inflater = LayoutInflater.from(context);
    // With attachToRoot true, inflate returns this view itself, so the params below force this tab
    // item to wrap its content.
    View rootView = inflater.inflate(R.layout.rural_package_tab_item, this, true);
    ViewGroup.LayoutParams params = rootView.getLayoutParams();
    // Params are null when the view has not yet been placed in a parent, so a fresh set is
    // created.
    if (params == null) {
      params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    rootView.setLayoutParams(params);

    titleView = (TextView) rootView.findViewById(R.id.tv_tab_title);
    divider = rootView.findViewById(R.id.v_divider);
    // Attributes are read by index within the PackageTabItemView styleable. The fallback colors
    // and false apply when the XML omits an attribute.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PackageTabItemView);
    selectedTextColor = typedArray.getColor(2, SafeCalls.parseColorSafely("#FF333333"));
    unselectedTextColor = typedArray.getColor(4, SafeCalls.parseColorSafely("#FF333333"));
    indicatorColor = typedArray.getColor(0, SafeCalls.parseColorSafely("#FFE02E24"));
    text = typedArray.getString(3);
    selected = typedArray.getBoolean(1, false);
    setText(text);
    setSelect(selected);
    // Recycled only after every value has been read; the TypedArray must not be used after this.
    typedArray.recycle();
  }

  /**
   * The indicator color is applied only when selecting. When deselecting, the divider becomes
   * INVISIBLE rather than GONE, so it keeps its space and the title does not shift.
   */
  public void setSelect(boolean isSelected) {
    if (titleView == null) {
      return;
    }
    selected = isSelected;
    if (selected) {
      titleView.setTextColor(selectedTextColor);
      NullSafeOps.safeSetVisibility(divider, View.VISIBLE);
      divider.setBackgroundColor(indicatorColor);
    } else {
      titleView.setTextColor(unselectedTextColor);
      NullSafeOps.safeSetVisibility(divider, View.INVISIBLE);
    }
  }

  public void setText(String text) {
    if (titleView == null) {
      return;
    }
    NullSafeOps.safeSetText(titleView, text);
  }

}
