/*
 * Builds a horizontal row of equally wide buttons from a list of button entities. Each button
 * takes its background, border and text colors from its entity, and its clicks go to a
 * caller-supplied callback plus optional event tracking. Each call to setButtons clears the row
 * and rebuilds it, so it can be called again whenever the data changes. Margins depend on the
 * total list size and on each button's position in it.
 */
package com.valdanor.station.station_package_common.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.label.LabelActionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LabelBottomLayout extends LinearLayout {

  /**
   * Horizontal orientation is what lets the zero-width, weight-1 buttons share the row's width.
   */
  public LabelBottomLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
  }

  private int getItemLayoutId() {
    return R.layout.station_btn_bottom_textview;
  }

  /**
   * The data object is not read here; it is handed back unchanged to the callback on each click.
   * The local map, when non-null, becomes the tracking parameters.
   */
  public <T> void setButtons(List<BasePackageEntity.BtnEntity> btnList, final T data, final LabelActionCallback<T> callback, @Nullable Map<String, String> local) {
    // Views are cleared before the empty check, so a null or empty list leaves an empty row rather
    // than the previous buttons.
    removeAllViews();
    if (btnList == null || NullSafeOps.safeListSize(btnList) == 0) {
      return;
    }
    // Iterates over a shallow copy, so changes to the caller's list after this point do not affect
    // the loop.
    List<BasePackageEntity.BtnEntity> btnEntityList = new ArrayList<>(btnList);

    final LayoutInflater inflater = LayoutInflater.from(getContext());
    // listSize also counts null entries that are skipped below. For example, a two-item list with
    // one null still gets the two-button margins for its single button.
    final int listSize = NullSafeOps.safeListSize(btnEntityList);
    for (int index = 0; index < listSize; index++) {
      final BasePackageEntity.BtnEntity btn = (BasePackageEntity.BtnEntity) NullSafeOps.safeListGet(btnEntityList, index);
      if (btn != null) {
        // attachToRoot is false so the view can be added later with the weighted params built
        // below.
        TextView btnView = (TextView) inflater.inflate(getItemLayoutId(), this, false);
        ViewBgUtil
                .setRoundedBackgroundWithStroke(btnView, ColorParser.parseColor(btn.bg_color), ColorParser.parseColor(btn.bg_color),
                        ScreenUtil.dip2px(4f), ScreenUtil.dip2px(1), ColorParser.parseColor(btn.border_color),
                        ColorParser.parseColor(btn.border_color));
        btnView.setTextColor(ColorParser.parseColor(btn.title_color));
        NullSafeOps.safeSetText(btnView, btn.title);

        btnView.setTag(btn.type);
        // Width 0 together with weight 1 (set below) gives every button an equal share of the
        // width left after margins.
        LinearLayout.LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        // 一个按钮两侧各24dp；两个按钮外侧24dp、内侧6dp；更多按钮时首尾外侧11.5dp，其余4dp。
        if (listSize == 1) {
          params.leftMargin = params.rightMargin = ScreenUtil.dip2px(24f);
        } else if (listSize == 2) {
          if (index == 0) {
            params.leftMargin = ScreenUtil.dip2px(24f);
            params.rightMargin = ScreenUtil.dip2px(6f);
          } else {
            params.leftMargin = ScreenUtil.dip2px(6f);
            params.rightMargin = ScreenUtil.dip2px(24f);
          }
        } else {
          if (index == 0) {
            params.leftMargin = ScreenUtil.dip2px(11.5f);
            params.rightMargin = ScreenUtil.dip2px(4f);
          } else if (index == listSize - 1) {
            params.leftMargin = ScreenUtil.dip2px(4f);
            params.rightMargin = ScreenUtil.dip2px(11.5f);
          } else {
            params.leftMargin = ScreenUtil.dip2px(4f);
            params.rightMargin = ScreenUtil.dip2px(4f);
          }
        }
        params.weight = 1;
        btnView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // The type comes from the entity captured for this button, not from the view tag.
            int type = btn.type;
            // The callback runs only when the hosting context is a FragmentActivity. Tracking
            // below still runs either way.
            if (getContext() instanceof FragmentActivity) {
              callback.onButtonClick(type, data);
            }
            // Tracking needs both the caller's map and the entity's own track_info.
            if (local != null && btn.track_info != null) {
              EventTracker.track(null, local, btn.track_info, true);
            }
          }
        });
        addView(btnView, params);
      }
    }
  }
}
