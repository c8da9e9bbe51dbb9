/*
 * A compound input that shows fixed, read-only text beside an editable keyboard field, both
 * inflated from one layout. A watcher on the fixed text keeps the field's hint in step: the hint
 * is cleared while the fixed part has text and set to a default otherwise. Tapping non-empty fixed
 * text shows a centered toast, and tapping empty fixed text does nothing.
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
public class PartialEditableEditText extends FrameLayout {

    private TextView solidPart;
    private StationKeyboardEditText keyboardEditText;

    public PartialEditableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public PartialEditableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The layout must contain tv_solid_part and et_editable_part; if either is missing,
        // findViewById returns null and the calls below throw.
        LayoutInflater.from(context).inflate(R.layout.partial_editable_edit_text, this, true);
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
                final String text = s.toString();
                // The click listener is replaced on every text change so it captures the latest
                // text; an empty fixed part makes taps do nothing.
                solidPart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!TextUtils.isEmpty(text)) {
                            ToastUtil.showTextCentered("\u8bf7\u4fee\u6539\u53d6\u4ef6\u7801\u7684\u53ef\u7f16\u8f91\u90e8\u5206");
                        }
                    }
                });
                if (!TextUtils.isEmpty(text)) {
                    // Until the fixed text first changes, the hint is whatever the layout
                    // declares.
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
     * The text goes through the watcher above, so setting it here also updates the hint and the
     * click behaviour.
     */
    public void setSolidPart(String text) {
        NullSafeOps.safeSetText(solidPart, text);
    }
}
