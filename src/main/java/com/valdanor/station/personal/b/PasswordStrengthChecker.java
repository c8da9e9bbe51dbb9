/*
 * Rates a password against three independent checks: length 8 to 20, allowed characters only, and
 * at least two character kinds. It shows a legal or illegal icon for each check in the matching
 * ImageView. The result is true when any one check passes. Empty input returns false before any
 * icon is changed.
 */
package com.valdanor.station.personal.b;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class PasswordStrengthChecker {
    /**
     * 评估密码强度并更新各项标记
     *
     * @param s        校验字符串
     * @param level1Iv 强度1的小标记view
     * @param level2Iv 强度2的小标记view
     * @param level3Iv 强度3的小标记view
     * @return 是否有任一项校验通过
     */
    public static boolean updateStrengthIcons(String s, ImageView level1Iv, ImageView level2Iv, ImageView level3Iv) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        boolean legal = false;

        // All three icons are loaded through the first view's context.
        Context context = level1Iv.getContext();
        if (isLengthValid(s)) {
            legal = true;
            level1Iv.setImageDrawable(context.getDrawable(R.drawable.legal_icon));
        } else {
            level1Iv.setImageDrawable(context.getDrawable(R.drawable.illegal_icon));
        }
        if (isCharsetValid(s)) {
            legal = true;
            level2Iv.setImageDrawable(context.getDrawable(R.drawable.legal_icon));
        } else {
            level2Iv.setImageDrawable(context.getDrawable(R.drawable.illegal_icon));
        }

        if (hasMixedTypes(s)) {
            legal = true;
            level3Iv.setImageDrawable(context.getDrawable(R.drawable.legal_icon));
        } else {
            level3Iv.setImageDrawable(context.getDrawable(R.drawable.illegal_icon));
        }
        return legal;
    }

    private static boolean isLengthValid(String s) {
        // Bounds are inclusive: 8 and 20 characters pass, 7 and 21 do not.
        return NullSafeOps.safeStringLength(s) >= 8 && NullSafeOps.safeStringLength(s) <= 20;
    }

    private static boolean isCharsetValid(String s) {
        char[] chars = NullSafeOps.safeStringToCharArray(s);
        // Spaces are rejected here because a space matches \W and would otherwise pass the loop
        // below.
        int i = s.indexOf(" ");
        if (i != -1) {
            return false;
        }

        for (int index = 0; index < chars.length; index++) {
            char c = NullSafeOps.safeCharAt(chars, index);
            String s1 = "" + c;
            // A character passes as a letter, a digit or a non-word symbol. Underscore is a word
            // character but neither letter nor digit, so "ab_12345" fails here.
            if (!Character.isLowerCase(c) && !Character.isUpperCase(c) && !Character.isDigit(c) && !s1.matches("\\W+")) {
                return false;
            }
        }

        return chars.length > 0;
    }

    /**
     * 任意两种类别都满足特征就返回true
     */
    private static boolean hasMixedTypes(String s) {
        char[] chars = NullSafeOps.safeStringToCharArray(s);
        boolean type1, type2, type3;
        type1 = type2 = type3 = false;
        int i = 0;

        for (int index = 0; index < chars.length; index++) {
            char c = NullSafeOps.safeCharAt(chars, index);
            String s1 = "" + c;
            // Kinds are letters, digits and non-word characters, each counted once, and the loop
            // returns as soon as two are seen. E.g. "abc1" returns true at '1', while "abcdef"
            // returns false.
            if (!type1 && (Character.isLowerCase(c) || Character.isUpperCase(c))) {
                type1 = true;
                i++;
            } else if (!type2 && Character.isDigit(c)) {
                type2 = true;
                i++;
            } else if (!type3 && s1.matches("\\W+")) {
                type3 = true;
                i++;
            }
            if (i >= 2) {
                return true;
            }
        }
        return false;
    }
}
