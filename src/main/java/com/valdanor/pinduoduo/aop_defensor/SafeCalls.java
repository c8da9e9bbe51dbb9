package com.valdanor.pinduoduo.aop_defensor;

import android.graphics.Color;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

import java.util.Locale;

/**
 *  用于替换Android SDK 中可能抛异常的容易找到替代品的方法
 */
public class SafeCalls {
    /**
     * {@link Color #parseColor(String)}
     * @return Returns the Color represented by the string
     */
    public static int parseColorSafely(String colorString){
        // Null or empty input returns TRANSPARENT without reporting.
        if(TextUtils.isEmpty(colorString)){
            return Color.TRANSPARENT;
        }
        int color = Color.TRANSPARENT;
        try {
            // On a bad string such as "#12" parseColor throws, which is reported with code 104,
            // and TRANSPARENT (0) is returned.
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            CrashDefensorHandler.reportCrash(104, "Color.parseColor() throw IllegalArgumentException", e);
        }
        return color;
    }

    /**
     * 内部共同解析算法
     */
    public static int parseIntSafely(String s){
        return ValueParser.parseInt(s);
    }

    /**
     * 内部共同解析算法
     */
    public static long parseLongSafely(String s){
        return ValueParser.parseLong(s);
    }


    /**
     * 内部共同解析算法
     */
    public static float parseFloatSafely(String s){
        return ValueParser.parseFloat(s);
    }

    /**
     * 内部共同解析算法
     */
    public static boolean parseBooleanSafely(String s){
        return ValueParser.parseBoolean(s);
    }


    /**
     * {@link String #format(String,Object...)}
     * @param format
     *     A format string
     * @param args
     *     Arguments referenced by the format specifiers in the format string.  If
     *     there are more arguments than format specifiers, the extra arguments
     *     are ignored.  The maximum number of arguments is limited by the
     *     maximum dimension of a Java array as defined by
     *     <cite>The Java&trade; Virtual Machine Specification</cite>.
     * @return 转换过的字符串
     */
    public static String formatSafely(String format, Object ... args){
        // A null format returns "" without reporting.
        if(format == null){
            return "";
        }
        String result = "";
        try{
            result = String.format(format, args);
        }catch (RuntimeException e){
            CrashDefensorHandler.reportCrash(104, "String.format(format,args) throw IllegalArgumentException", e);
        }
        return result;
    }

    /**
     * {@link String #format(Locale,String,Object...)}
     * @param locale
     *     the {@linkplain java.util.Locale locale} to apply during
     *     formatting.  If {@code locale} is {@code null} then no localization
     *     is applied.
     * @param format
     *     A format string
     * @param args
     *     Arguments referenced by the format specifiers in the format string.  If
     *     there are more arguments than format specifiers, the extra arguments
     *     are ignored.  The maximum number of arguments is limited by the
     *     maximum dimension of a Java array as defined by
     *     <cite>The Java&trade; Virtual Machine Specification</cite>.
     * @return 转换过的字符串
     */
    public static String formatLocaleSafely(Locale locale ,String format, Object ... args){
        if(format == null){
            return "";
        }
        String result = "";
        try{
            // A null locale means no localization is applied; any RuntimeException gives "" after
            // reporting.
            result = String.format(locale, format, args);
        }catch (RuntimeException e){
            CrashDefensorHandler.reportCrash(104, "String.format(locale,format,args) throw IllegalArgumentException", e);
        }
        return result;
    }


}
