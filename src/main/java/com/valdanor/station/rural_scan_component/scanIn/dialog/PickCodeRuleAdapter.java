/*
 * Holds the pick-code rules shown in a RecyclerView and tracks the chosen one through each rule's
 * isSelect flag. setRules copies the incoming rules, marks the one matching an earlier choice and
 * carries over its entered values and settings. selectRule moves the flag to a tapped rule, and
 * getSelectedRule reads it back. Each holder receives this adapter, and an enabled flag is kept
 * for the owning dialog to check.
 */
package com.valdanor.station.rural_scan_component.scanIn.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PickCodeRuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PickCodeRule> rules;

    private boolean enabled;

    /**
     * When the dispatch reports the call handled, the constructor returns at once and skips the
     * field setup below; getItemCount, onBindViewHolder and onCreateViewHolder use the same
     * check-and-return pattern.
     */
    public PickCodeRuleAdapter() {
        // hotfix patch hook
        if (EfixPatchProxy.dispatch(this, 2027).handled) {
            return;
        }
        rules = new ArrayList<>();
        enabled = true;
    }

    public void setRules(List<PickCodeRule> rules, PickCodeRule selectRule) {
        // Copies into the adapter's own list, so changes to the caller's list don't alter what is
        // shown; rules must not be null, and the rule objects themselves are shared, so flags and
        // values set here are visible to the caller.
        this.rules.clear();
        this.rules.addAll(rules);

        if (selectRule != null) {
            Iterator iterator = NullSafeOps.iterateList(this.rules);
            while (iterator.hasNext()) {
                PickCodeRule pickCodeRule = (PickCodeRule) iterator.next();
                // Only the first rule with a matching ruleCode is marked; the break below stops
                // the scan there.
                if (pickCodeRule != null && pickCodeRule.ruleCode == selectRule.ruleCode) {
                    pickCodeRule.isSelect = true;

                    // Values are copied by position and only when both lists are the same size,
                    // e.g. two inputs on each side copy index 0 to 0 and 1 to 1; a size mismatch
                    // keeps the rule's own values.
                    if (pickCodeRule.inputs != null && selectRule.inputs != null && NullSafeOps.safeListSize(pickCodeRule.inputs) == NullSafeOps.safeListSize(selectRule.inputs)) {
                        for (int i=0; i < NullSafeOps.safeListSize(pickCodeRule.inputs); i++) {
                            PickCodeRule.RuleInput inputRule = NullSafeOps.safeListGet(pickCodeRule.inputs, i);
                            PickCodeRule.RuleInput inputData = NullSafeOps.safeListGet(selectRule.inputs, i);
                            if (inputRule == null || inputData == null)
                                continue;
                            inputRule.currentValue = inputData.currentValue;
                        }
                    }

                    if (selectRule.settingInfo != null) {
                        // A JSON round trip gives this rule its own SettingInfo object instead of
                        // sharing the one held by selectRule.
                        pickCodeRule.settingInfo = JSONFormatUtils.fromJson(JSONFormatUtils.toJson(selectRule.settingInfo), PickCodeRule.SettingInfo.class);
                    }
                    break;
                }
            }
        }

        // Runs even when selectRule is null so the new list is drawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 2033);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(rules) ;
    }

    /**
     * Returns the first flagged rule, or null when none is flagged, which the dialog treats as
     * nothing to save.
     */
    public PickCodeRule getSelectedRule() {
        Iterator iterator = NullSafeOps.iterateList(rules);
        while (iterator.hasNext()) {
            PickCodeRule rule = (PickCodeRule) iterator.next();
            if (rule != null && rule.isSelect) {
                return rule;
            }
        }
        return null;
    }

    /**
     * rule must be non-null; if it is not an element of the list, every listed rule ends up
     * unselected.
     */
    public void selectRule(PickCodeRule rule) {
        Iterator iterator = NullSafeOps.iterateList(rules);
        while (iterator.hasNext()) {
            PickCodeRule ruleItem = (PickCodeRule) iterator.next();
            if (ruleItem != null) {
                ruleItem.isSelect = false;
            }
        }
        rule.isSelect = true;
        notifyDataSetChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.dispatchWithTwoArgs(holder, position, this, 2031).handled) {
            return;
        }
        // Positions outside the list are ignored instead of throwing.
        if (position < 0 || position >= NullSafeOps.safeListSize(rules)) {
            return;
        }
        if (holder instanceof PickUpRuleViewHolder) {
            ((PickUpRuleViewHolder) holder).bind(NullSafeOps.safeListGet(rules, position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
        PatchResult patchResult = EfixPatchProxy.dispatchWithTwoArgs(group, i, this, 2029);
        if (patchResult.handled) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        View view = LayoutInflater.from(group.getContext()).inflate(R.layout.rural_pick_up_rule_item, group, false);
        // Passing this lets each holder reach the adapter that owns the rules.
        return new PickUpRuleViewHolder(view, this);
    }
}
