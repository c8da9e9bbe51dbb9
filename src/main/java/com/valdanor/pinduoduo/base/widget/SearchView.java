/*
 * A LinearLayout that wraps an EditText and passes user actions to a single OnSearchListener. A
 * click on one view id sends the current text to onSearch, and a click on another clears the field
 * and calls onClear. Gaining focus also sends the text to onSearch. The setters restyle the input
 * or resize its container, and setText also passes the new text's length to
 * IntentSender.setSelectionSafe.
 */
package com.valdanor.pinduoduo.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.biztools.utils.IntentSender;

/**
 * 搜索输入控件
 *
 */
public class SearchView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {
    private View containerView;
    protected EditText etInput;
    protected OnSearchListener onDeleteListener;
    protected SearchViewListener searchViewListener;

    protected SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText getEtInput() {
        return etInput;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // This id sends the text to onSearch only when a listener is set and the text is non-null;
        // otherwise the click does nothing.
        if (id == 2131363192) {
            if (onDeleteListener != null && etInput.getText() != null) {
                onDeleteListener.onSearch(etInput.getText().toString());
                return;
            }
            return;
        }
        if (id == 2131363196) {
            // The field is cleared even when no listener is set; onClear runs only if one is.
            etInput.setText("");
            if (onDeleteListener != null) {
                onDeleteListener.onClear();
                return;
            }
            return;
        }
    }

    @Override
    public void onFocusChange(View paramView, boolean paramBoolean) {
        // Only gaining focus (paramBoolean true) triggers onSearch, with the text as it is at that
        // moment; losing focus does nothing.
        if (paramBoolean && onDeleteListener != null) {
            onDeleteListener.onSearch(etInput.getText().toString());
        }
    }

    public void setBackColor(int paramInt) {
        etInput.setBackgroundColor(paramInt);
    }

    public void setBackRes(int paramInt) {
        etInput.setBackgroundResource(paramInt);
    }

    public void setHeight(int paramInt) {
        // This resizes containerView, not the EditText. It writes the height into the view's
        // existing LayoutParams and sets them back so that a new layout pass is requested, so
        // containerView must already have LayoutParams.
        ViewGroup.LayoutParams localLayoutParams = containerView.getLayoutParams();
        localLayoutParams.height = paramInt;
        containerView.setLayoutParams(localLayoutParams);
    }

    public void setHint(String paramString) {
        etInput.setHint(paramString);
    }

    public void setOnDeleteListener(OnSearchListener paramOnSearchListener) {
        onDeleteListener = paramOnSearchListener;
    }

    /**
     * Takes a CharSequence, so styled text can serve as the hint, where setHint accepts only a
     * String.
     */
    public void setRichHint(CharSequence paramCharSequence) {
        etInput.setHint(paramCharSequence);
    }

    public void setSearchViewListener(SearchViewListener paramSearchViewListener) {
        searchViewListener = paramSearchViewListener;
    }

    public void setText(CharSequence paramCharSequence) {
        etInput.setText(paramCharSequence);
        IntentSender.setSelectionSafe(etInput, NullSafeOps.safeCharSequenceLength(paramCharSequence));
    }

    public interface SearchViewListener {
    }

    public interface OnSearchListener {
        void onSearch(String text);

        void onClear();
    }

}
