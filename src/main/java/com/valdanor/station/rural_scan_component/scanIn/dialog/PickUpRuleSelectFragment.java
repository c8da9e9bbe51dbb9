/*
 * Shows pick-code rules in a dialog and saves the chosen one to the server. The owner passes rules
 * in through setRules, which goes to the adapter made in the constructor, so it can be called
 * before the view exists. initView then attaches the list, wires close and cancel to dismiss, and
 * wires confirm to saveRule. saveRule checks the selected rule's required inputs and posts it. On
 * success it writes the returned regex onto the rule, hands the rule to the registered listener
 * and closes the dialog.
 */
package com.valdanor.station.rural_scan_component.scanIn.dialog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPickCodeSaveResponse;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PickUpRuleSelectFragment extends StationBaseDialog {

    private PickCodeRuleAdapter adapter;
    private View confirmView;
    private View cancelView;
    private RecyclerView ruleList;
    private OnRuleSelectListener ruleSelectListener;

    public PickUpRuleSelectFragment() {
        // hotfix patch hook
        if (EfixPatchProxy.dispatch(this, 2015).handled) {
            return;
        }
        adapter = new PickCodeRuleAdapter();
    }


    private void saveRule(View v) {

        // A disabled adapter makes confirm do nothing, and the dialog stays open.
        if (!adapter.isEnabled()) {
            return;
        }

        PickCodeRule selectRule = adapter.getSelectedRule();
        // With no rule selected there is nothing to save, so the dialog just closes.
        if (selectRule == null) {
            dismiss();
            return;
        }

        // 验证输入参数
        if (selectRule.inputs != null && NullSafeOps.safeListSize(selectRule.inputs) > 0) {
            Iterator iterator = NullSafeOps.iterateList(selectRule.inputs);
            while (iterator.hasNext()) {
                PickCodeRule.RuleInput input = (PickCodeRule.RuleInput) iterator.next();
                // Inputs with inputType 1 must hold a value; the first empty one shows a toast
                // asking for the starting code and stops before any request is sent.
                if (input != null && input.inputType == 1) {
                    if (TextUtils.isEmpty(input.currentValue)) {
                        ToastUtil.showToast("请先输入起始编码");
                        return;
                    }
                }
            }
        }

        // The request body carries the rule code and its pick-code parts, plus the extra setting
        // code only when getSettingCode is non-null.
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "sequence_rule", selectRule.ruleCode);
        NullSafeOps.safeMapPut(params, "pick_code_part_list", selectRule.getPickCodeList());
        Integer extraSettingCode = selectRule.getSettingCode();
        if (extraSettingCode != null) {
            NullSafeOps.safeMapPut(params, "seq_extra_setting_code", extraSettingCode);
        }
        RequestUtil.postJsonMap("/logistics/codelivery/setting/pick_code/setting/save", null, params, new JsonCallback<ScanInPickCodeSaveResponse>() {
            @Override
            public void onSuccess(int responseCode, ScanInPickCodeSaveResponse response) {
                super.onSuccess(responseCode, response);
                // A null response returns quietly and leaves the dialog open.
                if (response == null) {
                    return;
                }

                //处理提示类型
               GlobalToastUtils.show(response,getActivity());

                if (ruleSelectListener != null && response.success) {
                    // The selected rule is read again when the response arrives, and the server's
                    // regex is copied onto it before the listener gets it.
                    PickCodeRule rule = adapter.getSelectedRule();
                    if (rule != null && response.result != null) {
                        rule.ruleRegex = response.result.ruleRegex;
                    }
                    ruleSelectListener.onSelect(rule);

                    dismiss();
                } else {
                    // Any response that does not take the success branch shows the server's error
                    // message.
                    ToastUtil.showToast(response.errorMsg);
                }
            }

            @Override
            public void onFailure(int responseCode, String response) {
                // Failures get only the base callback's handling, and the dialog stays open.
                super.onFailure(responseCode, response);

            }
        });

    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Forwards straight to the adapter, so the rules show as soon as the list is attached.
     */
    public void setRules(List<PickCodeRule> rules, PickCodeRule selectRule) {
        adapter.setRules(rules, selectRule);
    }


    @Override
    public View initView(LayoutInflater inflater, ViewGroup group) {
        View view = inflater.inflate(R.layout.rural_pick_up_code_rule_select_fragment, group, false);

        View closeView = view.findViewById(R.id.close_iv);
        closeView.setOnClickListener(this::onCloseClick);

        cancelView = view.findViewById(R.id.cancel_tv);
        cancelView.setOnClickListener(this::onCancelClick);

        confirmView = view.findViewById(R.id.confirm_tv);
        // Only confirm triggers a save; close and cancel dismiss without any request.
        confirmView.setOnClickListener(this::saveRule);

        ruleList = view.findViewById(R.id.rule_lv);
        ruleList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        ruleList.setAdapter(adapter);

        return view;
    }


    public interface OnRuleSelectListener {
        void onSelect(PickCodeRule selectedRule);
    }

    /**
     * The listener is read only when a save response arrives, so setting it any time before then
     * is enough.
     */
    public void setOnRuleSelectListener(OnRuleSelectListener listener) {
        this.ruleSelectListener = listener;
    }
}
