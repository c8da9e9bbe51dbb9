/*
 * Turns a list of SquireEntity items into one SpannableStringBuilder, appending each entity's text
 * and then putting spans over just that appended range. Image entities get a SquireImageSpan whose
 * reserved gap replaces their text characters, text entities get colour, size and click spans, and
 * unknown types stay as plain text. Every span range is computed as the builder's current length
 * minus the entity text's length, so each span must be set right after its own append.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;

public class SquireTextBuilder {
    private static final String TAG = "SquireTextBuilder";

    /**
     * 通过数据 SquireEntity 生成实际的 SpannableStringBuilder
     */
    public static CharSequence fromEntities(List<SquireEntity> entities) {
        // A null or empty list gives null rather than an empty string.
        if (entities == null || entities.isEmpty()) {
            PLog.i(TAG,"translate entities is empty return null");
            return null;
        }
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        //此处遍历生成文案配置数据。textview + image 的组合就是由他而来
        for(SquireEntity entity : entities) {
            // Entities without text are skipped, so an image entity needs some placeholder text to
            // occupy a range for its span.
            if (entity == null || TextUtils.isEmpty(entity.getText())) {
                PLog.i(TAG,"translate squire entity is not valid ");
                continue;
            }
            // Appending before applySpan is required: with "ab" already present, appending "xyz"
            // makes the length 5 and the span covers 2 to 5.
            stringBuilder.append(entity.getText());
            applySpan(stringBuilder,entity);
        }
        return stringBuilder;
    }

    private static void applyStyle(SpannableStringBuilder stringBuilder,SquireEntity entity) {
        String text = entity.getText();
        int fontColor = entity.getFontColor();
        // Zero stands for not set, so a colour whose int value is 0 can never be applied.
        if (fontColor != 0) {
            stringBuilder.setSpan(new ForegroundColorSpan(fontColor), stringBuilder.length() - NullSafeOps.safeStringLength(text),
                    stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int bgColor = entity.getBgColor();
        if (bgColor != 0) {
            stringBuilder.setSpan(new BackgroundColorSpan(bgColor), stringBuilder.length() - NullSafeOps.safeStringLength(text),
                    stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int fontSize = entity.getFontSize();
        if (fontSize != 0) {
            // AbsoluteSizeSpan with a plain int takes the size in pixels.
            stringBuilder.setSpan(new AbsoluteSizeSpan(fontSize), stringBuilder.length() - NullSafeOps.safeStringLength(text),
                    stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        SquireListener listener = entity.listener;
        if (listener != null) {
            // Exclusive-exclusive flags keep these spans from growing over text appended later.
            stringBuilder.setSpan(new SquireLinkSpan(entity.getPressColor(), listener), stringBuilder.length() - NullSafeOps.safeStringLength(text),
                    stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 给生成的 stringbuilder 照着改变的 entity 来套一下switch case
     */
    private static void applySpan(SpannableStringBuilder stringBuilder, SquireEntity entity) {
        String text = entity.getText();
        switch (entity.getType()) {
            // Image entities get no colour, size or click span; their taps are handled through the
            // ImageView SquireTextView adds.
            case SquireType.TYPE_IMAGE:
                //给定标识图片大小的数据
                stringBuilder.setSpan(new SquireImageSpan(entity), stringBuilder.length() - NullSafeOps.safeStringLength(text), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case SquireType.TYPE_TEXT:
                //应用普通文本类的属性
                applyStyle(stringBuilder, entity);
                break;
            default:
                PLog.i(TAG,"processSpan type is not valid type is " + entity.getType());
                break;

        }
    }
}
