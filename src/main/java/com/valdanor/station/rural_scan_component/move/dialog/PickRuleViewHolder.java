/*
 * Shows one row of the pick-up rule list: the rule's label, plus a check icon whose selected state
 * mirrors isSelect. A tap is passed to the owning PickRuleAdapter, which updates the flags and
 * redraws every row.
 */
package com.valdanor.station.rural_scan_component.move.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;

public class PickRuleViewHolder extends RecyclerView.ViewHolder {

    private PickRuleAdapter adapter;

    private TextView ruleText;

    private ImageView checkIcon;

    public PickRuleViewHolder(View itemView, PickRuleAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        ruleText = itemView.findViewById(R.id.tv_pick_up_rule);
        checkIcon = itemView.findViewById(R.id.iv_checked_status);
    }

    /**
     * 点击取件码变更规则
     */
    private void onItemClick(PickCodeRule rule, View view) {
        // Tapping the row that is already selected does nothing, so the list is not refreshed for
        // no change.
        if (!rule.isSelect) {
            adapter.selectRule(rule);
        }
    }

    public void bind(PickCodeRule rule) {
        if (rule == null) {
            return;
        }
        checkIcon.setSelected(rule.isSelect);
        // The listener is replaced on each bind, so a recycled row acts on the rule it now shows.
        itemView.setOnClickListener(v -> onItemClick(rule, v));
        // Code -1 is the keep-current entry added by PickRuleAdapter.setRules and gets a fixed
        // label. Any other rule shows a change-to prefix before its ruleDesc.
        String ruleDesc = rule.ruleCode == -1 ? "不变更取件码" : "变更为 " + rule.ruleDesc;
        NullSafeOps.safeSetText(ruleText, ruleDesc);
    }
}
