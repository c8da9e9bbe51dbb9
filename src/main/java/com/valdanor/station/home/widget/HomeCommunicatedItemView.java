/*
 * A compound item with two labels: a tag label and a content label. The tag label's first text
 * comes from the text attribute of the HomeCardItemView styleable. setData later replaces both
 * texts, passing each label through SafeInvoker.runIfNotNull before binding it.
 */
package com.valdanor.station.home.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.station.home.R;

public class HomeCommunicatedItemView extends LinearLayout {

    TextView contentView;
    TextView tagView;


    public HomeCommunicatedItemView(Context context) {
        super(context);
        initViews(context, null);
    }

    public HomeCommunicatedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public HomeCommunicatedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_home_communicated_item, this, true);
        contentView = findViewById(R.id.target_content);
        tagView = findViewById(R.id.target_tag);
        // attrs is null when the view is built with the one-argument constructor, so no XML text
        // is supplied then.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HomeCardItemView);
        String tagText = typedArray.getString(R.styleable.HomeCardItemView_text);
        tagView.setText(tagText);

        // The TypedArray is fully read before this point and must be recycled after use.
        typedArray.recycle();
    }


    /**
     * tag goes to the tag label and text to the content label; the card passes the name first and
     * the count second.
     */
    public void setData(String tag, String text) {
        SafeInvoker.runIfNotNull(contentView, view -> bindText(text, view));
        SafeInvoker.runIfNotNull(tagView, view -> bindTextView(tag, view));
    }

    private static void bindTextView(String tag, TextView view) {
        view.setText(tag);
    }

    private static void bindText(String text, TextView view) {
        view.setText(text);
    }
}
