/*
 * Holds the pick-up code rules shown in the rule dialog and tracks the selection through each
 * rule's isSelect flag. setRules rebuilds the list with a keep-current entry (code -1) first,
 * clears every flag, then marks the first entry matching the current rule and copies its input
 * values. selectRule and getSelectedRule use the same flags, so after either setRules or
 * selectRule at most one list entry is flagged. PickRuleViewHolder binds the rows and calls back
 * into selectRule on a tap.
 */
package com.valdanor.station.rural_scan_component.move.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;

import java.util.ArrayList;
import java.util.List;

public class PickRuleAdapter extends RecyclerView.Adapter {

    /**
     * The list belongs to the adapter, but its PickCodeRule objects are the caller's. Setting
     * isSelect or input values here changes them for the caller too.
     */
    private List<PickCodeRule> rules;

    public PickRuleAdapter() {
        // 补丁已接管时直接返回
        if (EfixPatchProxy.dispatch(this, 1905).intercepted) {
            return;
        }
        rules = new ArrayList<>();
    }

    /**
     * The rules argument must be non-null because addAll reads it. Its entries may be null; every
     * loop below skips null entries.
     */
    public void setRules(List<PickCodeRule> rules, PickCodeRule selectedRule) {
        this.rules.clear();
        // 首项：不变更取件码
        PickCodeRule unChanged = new PickCodeRule(-1);
        this.rules.add(unChanged);
        this.rules.addAll(rules);
        // Flags are reset on every entry, including ones left over from an earlier selection, so
        // only the match below ends up selected.
        for (PickCodeRule r : this.rules) {
            if (r != null) {
                r.isSelect = false;
            }
        }
        if (selectedRule != null) {
            for (PickCodeRule rule : this.rules) {
                // Matching uses ruleCode only, so a passed rule that is a different object with
                // the same code still selects the list entry.
                if (rule != null && rule.ruleCode == selectedRule.ruleCode) {
                    rule.isSelect = true;
                    // Values are copied only when both input lists exist and have the same size.
                    // For example, 2 inputs against 2 copies indexes 0 and 1; 2 against 3 copies
                    // nothing and the entry keeps its own values.
                    if (rule.inputs != null && selectedRule.inputs != null && NullSafeOps.safeListSize(rule.inputs) == NullSafeOps.safeListSize(selectedRule.inputs)) {
                        for (int i = 0; i < NullSafeOps.safeListSize(rule.inputs); i++) {
                            PickCodeRule.RuleInput curInput = NullSafeOps.safeListGet(rule.inputs, i);
                            PickCodeRule.RuleInput selectInput = NullSafeOps.safeListGet(selectedRule.inputs, i);
                            if (curInput != null && selectInput != null) {
                                curInput.currentValue = selectInput.currentValue;
                            }
                        }
                    }
                    // The loop stops at the first match, so with duplicate codes only the earliest
                    // entry is selected.
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 1923);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(rules);
    }

    /**
     * Scans in list order and returns the first flagged entry, or null if none is flagged.
     */
    public PickCodeRule getSelectedRule() {
        for (PickCodeRule rule : rules) {
            if (rule != null && rule.isSelect) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Called from PickRuleViewHolder with the tapped list entry. It clears every flag, sets this
     * one, then refreshes all rows so the old check mark clears.
     */
    public void selectRule(PickCodeRule rule) {
        for (PickCodeRule r : rules) {
            if (r != null) {
                r.isSelect = false;
            }
        }
        rule.isSelect = true;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        PatchResult patchResult = EfixPatchProxy.dispatchWithTwoArgs(viewGroup, type, this, 1908);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rural_move_pick_up_rule_item, viewGroup, false);
        return new PickRuleViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.dispatchWithTwoArgs(holder, position, this, 1914).intercepted) {
            return;
        }
        // Positions outside the list are ignored, and the holder keeps whatever it showed before.
        if (position < 0 || position >= NullSafeOps.safeListSize(rules)) {
            return;
        }
        if (holder instanceof PickRuleViewHolder) {
            PickCodeRule rule = NullSafeOps.safeListGet(rules, position);
            ((PickRuleViewHolder) holder).bind(rule);
        }
    }
}
