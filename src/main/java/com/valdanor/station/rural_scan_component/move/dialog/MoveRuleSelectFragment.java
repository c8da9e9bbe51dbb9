/*
 * Dialog that lists pick-up code rules and reports the user's choice to one SelectListener.
 * setRules passes the rules and the current rule to a PickRuleAdapter, and the adapter holds the
 * selection state. Confirm reports whichever rule the adapter has selected. The title close action
 * and the cancel button both report null. Each exit path calls the listener, if one is set, before
 * dismissing.
 */
package com.valdanor.station.rural_scan_component.move.dialog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

/**
 * The adapter is built in the constructor, so setRules can be called before the view exists.
 */
public class MoveRuleSelectFragment extends StationBaseDialog {

    private PickRuleAdapter adapter;

    private View cancelButton;

    private View confirmButton;

    private RecyclerView ruleList;

    private SelectListener listener;

    public MoveRuleSelectFragment() {
        // 补丁已接管时直接返回
        if (EfixPatchProxy.dispatch(this, 1906).intercepted) {
            return;
        }
        adapter = new PickRuleAdapter();
    }

    /**
     * The adapter puts a keep-current entry with code -1 first and marks the entry whose code
     * matches currentRule.
     */
    public void setRules(List<PickCodeRule> rules, PickCodeRule currentRule) {
        adapter.setRules(rules, currentRule);
    }

    public void setOnSelectListener(SelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View rootView = layoutInflater.inflate(R.layout.rural_pick_up_code_rule_select_fragment, viewGroup, false);
        // The title action is a second cancel path and behaves the same as the cancel button.
        rootView.findViewById(R.id.tv_base_card_title_action).setOnClickListener(this::onCloseClick);
        cancelButton = rootView.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton = rootView.findViewById(R.id.btn_confirm_input);
        confirmButton.setOnClickListener(this::confirmSelection);
        ruleList = rootView.findViewById(R.id.rcv_rule_list);
        ruleList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        ruleList.setAdapter(adapter);
        return rootView;
    }

    private void onCloseClick(View view) {
        cancelSelection();
    }

    private void onCancelClick(View view) {
        cancelSelection();
    }

    /**
     * Null means no choice was made. This is different from choosing the keep-current entry, which
     * is a rule with code -1.
     */
    private void cancelSelection() {
        if (listener != null) {
            listener.onSelect(null);
        }
        dismiss();
    }

    private void confirmSelection(View view) {
        if (listener != null) {
            // This can still be null: if setRules got a null current rule and the user tapped
            // nothing, no entry is flagged.
            listener.onSelect(adapter.getSelectedRule());
        }
        dismiss();
    }

    /**
     * The callback receives the chosen rule, the code -1 entry for keep-current, or null on cancel
     * or when nothing is flagged.
     */
    public interface SelectListener {

        void onSelect(PickCodeRule selectedRule);
    }
}
