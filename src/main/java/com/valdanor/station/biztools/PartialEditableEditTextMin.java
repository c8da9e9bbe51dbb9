/*
 * Builds the same fixed-text-plus-editable-field input from the partial_editable_edit_text_min
 * layout. Changes to the fixed text drive the editable field's hint: the hint is emptied while the
 * fixed part has text and reset to a default once it is empty. A tap on the fixed part shows a
 * centered toast only when that part holds text.
 */
package com.valdanor.station.biztools;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.toast.ToastUtil;

/**
 * 使用一个固定部分+输入框左右拼接
 */
public class PartialEditableEditTextMin extends FrameLayout {

    private TextView solidPart;
    private StationKeyboardEditText keyboardEditText;

    public PartialEditableEditTextMin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public PartialEditableEditTextMin(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The inflated layout must provide tv_solid_part and et_editable_part, or findViewById
        // yields null and the listener or hint calls throw.
        LayoutInflater.from(context).inflate(R.layout.partial_editable_edit_text_min, this, true);

        solidPart = findViewById(R.id.tv_solid_part);
        keyboardEditText = findViewById(R.id.et_editable_part);
        solidPart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String texts = s.toString();
                // A fresh listener is bound after each edit, capturing that moment's text, so the
                // toast check always uses the current fixed text.
                solidPart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(texts)) {
                            ToastUtil.showTextCentered("\u8bf7\u4fee\u6539\u53d6\u4ef6\u7801\u7684\u53ef\u7f16\u8f91\u90e8\u5206");
                        }
                    }
                });
                if (!TextUtils.isEmpty(texts)) {
                    // The initial hint comes from the layout and is first overwritten only after
                    // the fixed text changes.
                    keyboardEditText.setHint("");
                } else {
                    keyboardEditText.setHint("\u53d6\u4ef6\u7801");
                }
            }
        });
    }

    public TextView getSolidPart() {
        return solidPart;
    }

    public StationKeyboardEditText getStationKeyboardEditText() {
        return keyboardEditText;
    }

    /**
     * Setting text triggers the watcher, so hint and tap behaviour follow this value.
     */
    public void setSolidPart(String text) {
        NullSafeOps.safeSetText(solidPart, text);
    }

}
