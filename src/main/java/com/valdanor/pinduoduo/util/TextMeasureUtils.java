/*
 * Estimates the drawn width of a TextView's text by summing cached per-character widths instead of
 * measuring the whole string. Widths live in static tables indexed by the floored text size (0 to
 * 59) and are filled lazily from the view's Paint on first use, with zero meaning not yet
 * measured. Text sizes of 60 or more, and any string containing a character outside the cached
 * classes, fall back to a single Paint.measureText call on the full text.
 */
package com.valdanor.pinduoduo.util;

import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.station.R;

public class TextMeasureUtils {

    /**
     * 测量 TextView 内文本长度
     */
    public static float measureTextViewWidth(TextView tv) {
        return measureStringWidth(tv, tv.getText().toString());
    }

    /**
     * 测量 String 字幕串长度
     */
    public static float measureStringWidth(TextView tv, String text) {
        if (text == null) {
            return 0f;
        }
        // Flooring makes, e.g., 14.7px and 14.2px share slot 14; the tables are shared by all
        // TextViews, so the first view measured at a size supplies the width used for the others.
        int textSize = (int) Math.floor(tv.getTextSize());
        // The tables hold 60 slots, indexes 0 to 59, so larger sizes cannot be cached.
        if (textSize > 59) /* 超出预存数组大小 */ {
            return tv.getPaint().measureText(text);
        }

        int length = text.codePointCount(0, NullSafeOps.safeStringLength(text));     //支持 unicode 字符计数
        float res = 0.f;
        char[] charArray = NullSafeOps.safeStringToCharArray(text);      //支持 unicode 字符拆分

        for (int i = 0; i < length; i++) {
            int ch = Character.codePointAt(charArray, i);

            // Every character in this CJK range is charged one shared width, taken from measuring
            // a string resource.
            if (0x4E00 <= ch && ch <= 0x9FA5) {            //汉字
                if (NullSafeOps.safeFloatArrayGet(chineseWidths, textSize) == 0) {
                    chineseWidths[textSize] = tv.getPaint().measureText(StringUtil.getString(R.string.utils_me));
                }
                res += NullSafeOps.safeFloatArrayGet(chineseWidths, textSize);
            } else if (48 <= ch && ch <= 57) {      //数字
                // Every digit is charged the width of "4".
                if (NullSafeOps.safeFloatArrayGet(digitWidths, textSize) == 0) {
                    digitWidths[textSize] = tv.getPaint().measureText("4");
                }
                res += NullSafeOps.safeFloatArrayGet(digitWidths, textSize);
            } else if (97 <= ch && ch <= 122) {     //小写字母
                // Letters are cached per letter, indexed by their offset from 'a'.
                if (NullSafeOps.safeFloatArrayGet(lowerWidths[ch-97], textSize) == 0) {
                    lowerWidths[ch - 97][textSize] = tv.getPaint().measureText(String.valueOf((char) ch));
                }
                res += NullSafeOps.safeFloatArrayGet(lowerWidths[ch - 97], textSize);
            } else if (65 <= ch && ch <= 90) {     //大写字母
                if (NullSafeOps.safeFloatArrayGet(upperWidths[ch-65], textSize) == 0) {
                    upperWidths[ch - 65][textSize] = tv.getPaint().measureText(String.valueOf((char) ch));
                }
                res += NullSafeOps.safeFloatArrayGet(upperWidths[ch - 65], textSize);
            } else if (ch == '.') {
                if (NullSafeOps.safeFloatArrayGet(dotWidths, textSize) == 0) {
                    dotWidths[textSize] = tv.getPaint().measureText(String.valueOf((char) ch));
                }
                res += NullSafeOps.safeFloatArrayGet(dotWidths, textSize);
            } else if (ch == '…') {
                if (NullSafeOps.safeFloatArrayGet(ellipsisWidths, textSize) == 0) {
                    ellipsisWidths[textSize] = tv.getPaint().measureText(String.valueOf((char) (ch)));
                }
                res += NullSafeOps.safeFloatArrayGet(ellipsisWidths, textSize);
            } else if (ch == '¥') {
                if (NullSafeOps.safeFloatArrayGet(yenWidths, textSize) == 0) {
                    yenWidths[textSize] = tv.getPaint().measureText(String.valueOf((char) (ch)));
                }
                res += NullSafeOps.safeFloatArrayGet(yenWidths, textSize);
            } else if (ch == '+') {
                if (NullSafeOps.safeFloatArrayGet(plusWidths, textSize) == 0) {
                    plusWidths[textSize] = tv.getPaint().measureText(String.valueOf((char) (ch)));
                }
                res += NullSafeOps.safeFloatArrayGet(plusWidths, textSize);
            } else {        //其它字符
                // Any other character abandons the partial sum and measures the whole string at
                // once; e.g. "ab" at size 14 sums two cached widths, while "a b" returns
                // measureText("a b") because of the space.
                return tv.getPaint().measureText(text);
            }
        }

        // Empty text never enters the loop and yields 0.
        return res;
    }


    // 预分配，各字号下中文宽度
    private static float[] chineseWidths = new float[60];

    // 预分配，各字号下数字宽度
    private static float[] digitWidths = new float[60];

    // 预分配，各字号下小写字母宽度
    private static float[][] lowerWidths = new float[26][60];

    // 预分配，各字号下大写字母宽度
    private static float[][] upperWidths = new float[26][60];

    // 预分配，各字号下句号宽度
    private static float[] dotWidths = new float[60];

    // 预分配，各字号下省略号宽度
    private static float[] ellipsisWidths = new float[60];

    // 预分配，各字号人民币货币符号宽度
    private static float[] yenWidths = new float[60];

    // 预分配，各字号正号宽度
    private static float[] plusWidths = new float[60];
}
