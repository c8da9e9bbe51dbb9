/*
 * Renders one filter option as a label whose text, selected state and size follow the entity.
 */
package com.valdanor.station.rural.foundation.Filter;

import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

public class FilterViewHolder extends BaseViewHolder {
  private TextView descView;

  public FilterViewHolder(View itemView) {
    super(itemView);
    descView = itemView.findViewById(R.id.item_tv);
  }

  public void bindEntity(RuralFilterStringEntity entity) {
    String desc = entity.getDesc();
    NullSafeOps.safeSetText(descView, desc);
    descView.setSelected(entity.isSelect());
    // Labels longer than six characters use 12sp, others 13sp; seven characters give 12.
    descView.setTextSize(NullSafeOps.safeStringLength(desc) > 6 ? 12.0F : 13.0F);
  }

  @Override
  public void bindData(Object data) {
    bindEntity((RuralFilterStringEntity) data);
  }
}
