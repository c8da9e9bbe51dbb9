/*
 * FrameLayout that wraps a TextView, styled through a FlexibleTextRender, and overlays ImageViews
 * where SquireImageSpan gaps sit in the laid-out text. setText stores the text, clears old image
 * views, marks positions as pending and hands the text to the inner TextView. On the next
 * onMeasure, once the TextView has a Layout, calculatePosition finds each image span's line and x
 * offset and adds an ImageView there, loaded with Glide. It also enables link movement when
 * clickable spans exist, so SquireLinkSpan taps reach their listeners.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.amui.flexibleview.render.FlexibleTextRender;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;

import java.util.List;

/**
 *
 * 主要负责渲染替换span的 SquireImageSpan
 */
public class SquireTextView extends FrameLayout {
    private static final String TAG = "SquireTextView";

    private TextView textView;

    private com.valdanor.pinduoduo.amui.flexibleview.render.FlexibleTextRender render;

    /**
     * Last text passed to setText; its length bounds the span lookups in calculatePosition.
     */
    private CharSequence text;

    /**
     * Set by setText and cleared by the next onMeasure, so images are placed once per new text.
     */
    private boolean positionPending;

    public SquireTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquireTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The same attributes configure both the inner TextView and its render.
        textView = new TextView(context, attrs);
        render = new FlexibleTextRender(context, textView, attrs);

        /*
         *  新增的是真实的 textView, textView 组合了一个 FlexibleTextRender 的自定义控件
         */

        addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * 除了第一个文本view，移除所有图片view。
     */
    private void removeImageViews() {
        int size = getChildCount();
        // Walks from the last child down to index 1, keeping child 0 (the TextView); going
        // backwards means a removal does not shift children still to be checked.
        for (int i = size; i > 1; i--) {
            View childAt = getChildAt(i - 1);
            PLog.i(TAG,"child View is " + childAt);
            if (childAt instanceof ImageView) {
                removeViewAt(i - 1);
            }
        }
    }

    private void calculatePosition() {
        Layout layout = textView.getLayout();
        CharSequence contentText = textView.getText();
        if (!(contentText instanceof Spanned)) {
            PLog.i(TAG,"calculatePosition contentText is not spanned return");
            return;
        }

        Spanned text = (Spanned) contentText;

        // The range comes from the stored text's length; a null stored text gives length 0.
        ClickableSpan[] clickableSpans = text.getSpans(0, NullSafeOps.safeCharSequenceLength(this.text), ClickableSpan.class);
        if (clickableSpans != null && clickableSpans.length > 0) {
            PLog.i(TAG,"calculatePosition setMovementMethod");
            // Without LinkMovementMethod the TextView would not pass taps to ClickableSpans.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        SquireImageSpan[] spans= text.getSpans(0,NullSafeOps.safeCharSequenceLength(this.text), SquireImageSpan.class);
        if (spans == null || spans.length == 0) {
            PLog.i(TAG,"calculatePosition span is empty return");
            return;
        }

        for (SquireImageSpan span : spans) {
            if (span == null) {
                continue;
            }

            int start = text.getSpanStart(span);
            PLog.i(TAG,"calculatePosition SquireSpan start is " + start);

            // Maps the span's start offset to its line and x position in the current Layout, which
            // exists only after measuring.
            int line = layout.getLineForOffset(start);

            float horizontal = layout.getPrimaryHorizontal(start);

            int top = layout.getLineTop(line);

            PLog.i(TAG,"calculatePosition SquireSpan lineForOffset is " + line + ", horizontal is " + horizontal + ", lineTop is " + top);

            addImageView(span, (int) horizontal, top);
        }
    }

    private void addImageView(final SquireImageSpan span, int x, int y) {

        PLog.i(TAG,"addImageView");

        ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundColor(SafeCalls.parseColorSafely("#00000000"));
        MarginLayoutParams lp = new MarginLayoutParams(ScreenUtil.dip2px(span.getWidth()), ScreenUtil.dip2px(span.getHeight()));
        // Offsets are relative to the text layout, so the TextView's total padding is added: x
        // 120, padding 8 and margin 4 give a left margin of 132.
        lp.leftMargin = x + textView.getTotalPaddingLeft() + span.getMarginLeft();
        // The image is aligned with the top of its line, not with the baseline.
        lp.topMargin = y + textView.getTotalPaddingTop();

        // Image taps call the same listener as the span, since the span itself is not clickable.
        if (span.getListener() != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    span.getListener().onPress();
                }
            });
        }

        PLog.i(TAG,"image span glide url is " + span.getUrl());
        GlideUtils.with(getContext()).load(span.getUrl()).build().into(imageView);
        addView(imageView, lp);
    }

    public Layout getLayout() {
        return textView.getLayout();
    }

    public int getMaxLines() {
        return textView.getMaxLines();
    }

    public com.valdanor.pinduoduo.amui.flexibleview.render.FlexibleRender getRender() {
        return getTextRender();
    }

    public com.valdanor.pinduoduo.amui.flexibleview.render.FlexibleTextRender getTextRender() {
        return render;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public float getTextSize() {
        return textView.getTextSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        PLog.i(TAG,"=========== onMeasure ===================");
        // The flag is cleared before positioning, so later measures for the same text do not add
        // duplicate image views.
        if (positionPending) {
            positionPending = false;
            PLog.i(TAG,"=========== onMeasure ===================  calculate Position");
            calculatePosition();
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * 设置行数
     */
    public void setMaxLines(int lines) {
        textView.setMaxLines(lines);
    }

    /**
     * Old image views are removed before new text is set, so only the new spans get images once
     * positions are recalculated.
     */
    public final void setText(CharSequence text) {
        this.text = text;
        removeImageViews();
        positionPending = true;
        NullSafeOps.safeSetText(textView, text);
    }

    /**
     * 执行SquireEntity的数据
     */
    public void setText(List<SquireEntity> dataList) {
        // An empty or null list yields null text and no images.
        CharSequence charSequence = SquireTextBuilder.fromEntities(dataList);
        setText(charSequence);
    }
}
