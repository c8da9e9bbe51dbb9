/*
 * Renders one pick-code rule row in a RecyclerView list and collects the values typed for it. bind
 * clears and rebuilds the row's title labels, its setting options and, only for the selected rule,
 * one EditText per input, sizing each column with measureLabelWidth so each label lines up with
 * its input. Typing writes back into the rule's RuleInput objects. fetchStartValue posts the
 * current code parts to the server and puts the returned start value into the edit text of the
 * inputType 1 input. The holder shares state with its PickCodeRuleAdapter: clicks on an unselected
 * row go to selectRule, and setEnabled turns the adapter off while a start-value request is
 * pending.
 */
package com.valdanor.station.rural_scan_component.scanIn.dialog;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.TextMeasureUtils;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only the fixed container references found in the constructor. Every dynamic child view is
 * recreated in bind, so bind must run for each item the holder shows.
 */
public class PickUpRuleViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "PickUpRuleViewHolder";

    /**
     * Edit text of the last inputType 1 input built by bind. It is null when the rule is not
     * selected or has no such input, and fetchStartValue then does nothing.
     */
    private EditText pickCodeEditText;
    /**
     * Adapter that owns the rule list; it receives selection changes and is disabled and
     * re-enabled around start-value requests.
     */
    private PickCodeRuleAdapter callback;
    private LinearLayout titleContainer;
    private LinearLayout inputContainer;
    private ConstraintLayout settingContainer;
    private LinearLayout optionContainer;
    private View divider;
    private TextView hintView;
    private ImageView checkIcon;

    public PickUpRuleViewHolder(View itemView, PickCodeRuleAdapter callback) {
        super(itemView);
        this.callback = callback;
        titleContainer = itemView.findViewById(R.id.container_title);
        inputContainer = itemView.findViewById(R.id.container_input);
        settingContainer = itemView.findViewById(R.id.container_setting);
        optionContainer = itemView.findViewById(R.id.container_option);
        divider = itemView.findViewById(R.id.v_split_line);
        hintView = itemView.findViewById(R.id.tv_setting_hint);
        checkIcon = itemView.findViewById(R.id.iv_check);
    }

    /**
     * Width shared by a label and its edit text, so both columns line up. It is the widest of the
     * description, the current value and, for editable inputs, the placeholder hint. For example,
     * desc 40px, value 60px and hint 48px give 60.
     */
    private float measureLabelWidth(TextView labelView, PickCodeRule.RuleInput ruleInput) {
        float descWidth = TextMeasureUtils.measureStringWidth(labelView, ruleInput.desc);
        float valueWidth = TextMeasureUtils.measureStringWidth(labelView, ruleInput.currentValue);
        if (ruleInput.canEdit) {
            // An editable input with no value shows this hint, so the column must fit it too.
            float hintWidth = TextMeasureUtils.measureStringWidth(labelView, "请输入");
            return Math.max(Math.max(descWidth, valueWidth), hintWidth);
        } else {
            return Math.max(descWidth, valueWidth);
        }
    }

    /**
     * Builds the code-part list from the rule's inputs and asks the server for a start value.
     */
    private void fetchStartValue(PickCodeRule rule) {
        // Without an inputType 1 edit text there is nowhere to show the result, so no request is
        // sent.
        if (pickCodeEditText == null) {
            return;
        }
        List<String> codePartList = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(rule.inputs);
        while (iterator.hasNext()) {
            PickCodeRule.RuleInput input = (PickCodeRule.RuleInput) iterator.next();
            if (input == null) {
                continue;
            }
            // An inputType 0 value is required. Any other inputType except 1 is left out of the
            // list, and null inputs are skipped.
            if (input.inputType == 0) {
                if (!TextUtils.isEmpty(input.currentValue)) {
                    codePartList.add(input.currentValue);
                } else {
                    // An empty inputType 0 value aborts before any request. For example, inputs
                    // [type 0 "", type 1 "7"] send nothing, while [type 0 "A", type 1 ""] send
                    // ["A", ""].
                    return;
                }
            } else if (input.inputType == 1) {
                // The inputType 1 value is added as it is, even when empty or null.
                codePartList.add(input.currentValue);
            }
        }
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "sequence_rule", rule.ruleCode);
        NullSafeOps.safeMapPut(params, "pick_code_part_list", codePartList);
        // Disables the adapter until one of the two callbacks below runs.
        callback.setEnabled(false);
        RequestUtil.postJsonMap("/logistics/codelivery/action/pick_start_value", null, params, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onSuccess(int statusCode, JsonResultEntity response) {
                super.onSuccess(statusCode, response);
                // The adapter is re-enabled before the response is checked, so a null or
                // unsuccessful response still leaves it enabled.
                callback.setEnabled(true);
                if (response == null) {
                    PLog.e(TAG, "response is null");
                    return;
                }
                if (response.success && response.result != null) {
                    String startValue = JsonHelper.optString(response.result, "startValue");
                    if (pickCodeEditText != null && !TextUtils.isEmpty(startValue)) {
                        // setText fires this edit text's watcher, which stores the value in the
                        // inputType 1 input's currentValue under the dash rule. It sends no new
                        // request, because only inputType 0 edits call fetchStartValue.
                        pickCodeEditText.setText(startValue);
                    }
                } else {
                    PLog.e(TAG, "response invalid: " + response);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                // On failure the adapter is only re-enabled, and the edit text keeps its text.
                callback.setEnabled(true);
            }
        });
    }

    /**
     * Clicking the row that is already selected does nothing; only an unselected rule is passed to
     * the adapter.
     */
    private void onRuleClick(PickCodeRule rule, View ignore) {
        if (!rule.isSelect) {
            callback.selectRule(rule);
        }
    }

    /**
     * Rebuilds the whole row for this rule, because a recycled holder still holds the views of its
     * previous item.
     */
    public void bind(PickCodeRule rule) {
        if (rule == null) {
            return;
        }
        // Cleared so that fetchStartValue only targets an edit text created in this bind.
        pickCodeEditText = null;
        checkIcon.setSelected(rule.isSelect);
        // The listener is replaced on every bind so that it captures the current rule.
        this.itemView.setOnClickListener(v -> onRuleClick(rule, v));
        titleContainer.removeAllViews();
        inputContainer.removeAllViews();
        optionContainer.removeAllViews();
        hintView.setVisibility(View.GONE);
        // For ruleCode -1 the input, setting and divider views are hidden whatever the selection.
        // The label loop below still runs.
        if (rule.ruleCode == -1) {
            inputContainer.setVisibility(View.GONE);
            settingContainer.setVisibility(View.GONE);
            NullSafeOps.safeSetVisibility(divider, View.GONE);
        } else {
            NullSafeOps.safeSetVisibility(divider, rule.isSelect ? View.VISIBLE : View.GONE);
            inputContainer.setVisibility(rule.isSelect ? View.VISIBLE : View.GONE);
            // The settings block appears only for the selected rule, and only when it has
            // settingInfo.
            settingContainer.setVisibility((rule.isSelect && (rule.settingInfo != null)) ? View.VISIBLE : View.GONE);
            if (rule.isSelect && rule.settingInfo != null) {
                if (rule.settingInfo.options != null) {
                    // Collects the option check images so the shared click listener can clear all
                    // of them.
                    List<View> optionViews = new ArrayList<>();
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Single choice: every option image is cleared, then only the clicked
                            // one is set.
                            Iterator viewIterator = NullSafeOps.safeListIterator(optionViews);
                            while (viewIterator.hasNext()) {
                                ((View) viewIterator.next()).setSelected(false);
                            }
                            view.setSelected(true);
                            // The tag is the option.code set on the image. Matching uses equals,
                            // so an option with a null code always ends up unselected. For
                            // example, clicking code 2 sets selected true only on the option whose
                            // code is 2.
                            Integer code = (Integer) view.getTag();
                            Iterator optionIterator = NullSafeOps.safeListIterator(rule.settingInfo.options);
                            while (optionIterator.hasNext()) {
                                PickCodeRule.SettingOption option = (PickCodeRule.SettingOption) optionIterator.next();
                                if (option != null) {
                                    option.selected = (option.code != null && option.code.equals(code));
                                }
                            }
                        }
                    };
                    Iterator optionIterator = NullSafeOps.safeListIterator(rule.settingInfo.options);
                    while (optionIterator.hasNext()) {
                        PickCodeRule.SettingOption option = (PickCodeRule.SettingOption) optionIterator.next();
                        if (option != null) {
                            // Each non-null option adds a 16dp check image and a text label to
                            // optionContainer, in list order.
                            ImageView imageView = new ImageView(this.itemView.getContext());
                            imageView.setBackgroundResource(R.drawable.selector_check);
                            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(ScreenUtil.dip2px(16), ScreenUtil.dip2px(16));
                            imageLayout.gravity = Gravity.CENTER_VERTICAL;
                            imageLayout.leftMargin = ScreenUtil.dip2px(6);
                            imageLayout.topMargin = ScreenUtil.dip2px(1);
                            optionContainer.addView(imageView, imageLayout);
                            optionViews.add(imageView);
                            imageView.setTag(option.code);
                            imageView.setOnClickListener(onClickListener);
                            // Initial check state comes from the model, so a previously chosen
                            // option stays checked after a rebind.
                            if (option.selected) {
                                imageView.setSelected(true);
                            }
                            TextView textView = new TextView(this.itemView.getContext());
                            NullSafeOps.safeSetText(textView, option.description);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            textView.setTextColor(0xff333333);
                            textView.setGravity(Gravity.CENTER);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the text runs the image's click, so both views go
                                    // through the same selection logic.
                                    imageView.performClick();
                                }
                            });
                            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            textLayout.gravity = Gravity.CENTER_VERTICAL;
                            textLayout.leftMargin = ScreenUtil.dip2px(2);
                            optionContainer.addView(textView, textLayout);
                        }
                    }
                }
                // On narrow screens the options move below the hint text
                if (ScreenUtil.getDisplayWidth(settingContainer.getContext()) < 1000) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) optionContainer.getLayoutParams();
                    layoutParams.topMargin = ScreenUtil.dip2px(4);
                    layoutParams.topToBottom = R.id.tv_setting_hint;
                    // -1 unsets the right-of and top-to-top constraints, and 0 is the parent id.
                    // The container is therefore placed under the hint and against the parent's
                    // left edge, 4dp below it.
                    layoutParams.leftToRight = -1;
                    layoutParams.topToTop = -1;
                    layoutParams.leftToLeft = 0;
                    optionContainer.setLayoutParams(layoutParams);
                }
                // The hint stays hidden, as set at the top of bind, unless the setting has a
                // non-empty title.
                if (!TextUtils.isEmpty(rule.settingInfo.title)) {
                    NullSafeOps.safeSetText(hintView, rule.settingInfo.title);
                    hintView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Inputs that are null or have an empty desc get neither a label nor an edit text.
        Iterator inputIterator = NullSafeOps.safeListIterator(rule.inputs);
        while (inputIterator.hasNext()) {
            PickCodeRule.RuleInput input = (PickCodeRule.RuleInput) inputIterator.next();
            if (input == null || TextUtils.isEmpty(input.desc)) {
                continue;
            }
            TextView labelView = new TextView(this.itemView.getContext());
            NullSafeOps.safeSetText(labelView, input.desc);
            labelView.setTextColor(0xff000000);
            labelView.setGravity(Gravity.CENTER);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            float labelWidth = measureLabelWidth(labelView, input);
            // A separator goes in only when a label is already present, so n labels get n-1
            // separators. The input row below follows the same rule.
            if (titleContainer.getChildCount() > 0) {
                titleContainer.addView(LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.rural_split_line, titleContainer, false));
            }
            titleContainer.addView(labelView, new LinearLayout.LayoutParams((int) labelWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            if (rule.isSelect) {
                if (inputContainer.getChildCount() > 0) {
                    inputContainer.addView(LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.rural_split_line, inputContainer, false));
                }
                EditText editText = (EditText) LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.rural_pick_up_code_edit_text, inputContainer, false);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // These initial text writes happen before the watcher is attached, so they do not
                // change currentValue or trigger a request.
                if (!TextUtils.isEmpty(input.currentValue)) {
                    editText.setText(input.currentValue);
                    IntentSender.setSelectionSafe(editText, NullSafeOps.safeStringLength(input.currentValue));
                }
                if (input.canEdit) {
                    if (TextUtils.isEmpty((input.currentValue))) {
                        editText.setHint("请输入");
                    }
                } else {
                    // A read-only input with no value shows its description as text. When it has a
                    // value, that value is shown as a hint and the text is left empty.
                    if (TextUtils.isEmpty(input.currentValue)) {
                        editText.setText(input.desc);
                    } else {
                        editText.setHint(input.currentValue);
                        editText.setText("");
                    }
                }
                // When several inputs have inputType 1, the last one becomes the target of
                // fetchStartValue.
                if (input.inputType == 1) {
                    pickCodeEditText = editText;
                }
                editText.setTextColor(0xff000000);
                editText.setEnabled(input.canEdit);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Non-empty text is stored unless it contains "-", which is accepted only
                        // for ruleCode 9 or 11. For example, typing "A-1" under rule 5 shows a
                        // toast and currentValue keeps its old value, although the field still
                        // shows "A-1". A stored inputType 0 value starts a new start-value
                        // request.
                        if (!TextUtils.isEmpty(s.toString())) {
                            if (!s.toString().contains("-") || rule.ruleCode == 9 || rule.ruleCode == 11) {
                                input.currentValue = s.toString();
                                if (input.inputType == 0) {
                                    fetchStartValue(rule);
                                }
                            } else {
                                ToastUtil.showShort("请不要输入-");
                            }
                        } else {
                            // Cleared text is stored as "", which fetchStartValue treats as
                            // missing for inputType 0.
                            input.currentValue = "";
                        }
                    }
                });
                inputContainer.addView(editText, new LinearLayout.LayoutParams((int) labelWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        // Runs after all edit texts exist, so pickCodeEditText is set if the rule has an inputType
        // 1 input.
        if (rule.isSelect) {
            fetchStartValue(rule);
        }
    }
}
