package com.valdanor.pinduoduo.m2.a.ops;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.el.v8.bridge.ValueHelper;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.regexp.JsRegExp;
import com.valdanor.el.v8.regexp.RegexUtils;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.Locale;
import java.util.regex.Pattern;

public class StringFunctions {

    /**
     * Pushes the UTF-16 code unit at the index as a number, not as a one-character string, and NaN
     * for an index outside 0..length-1; for example, receiver "abc" with index 1 pushes 98.
     */
    public static void charAt(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue indexArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        receiver = OpDispatcher.getArg(0, context);
        indexArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
        } else {
            String str = ValueHelper.toStringValue(receiver);
            int index = indexArg.toInt();
            if (index < str.length() && index >= 0) {
                OpDispatcher.pushLong(str.charAt(index), context);
            } else {
                OpDispatcher.pushDouble(Double.NaN, context);
            }
        }
    }

    /**
     * Searches the receiver's string form for argument 1, starting at an optional argument 2, and
     * pushes the found position or -1.
     */
    public static void indexOf(ExpressionContext context) {
        JsValue target = OpDispatcher.getArg(0, context);
        JsValue searchArg = OpDispatcher.getArg(1, context);
        int count = OpDispatcher.getArgCount(context);
        if (target.type == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        String text = ValueHelper.toStringValue(target);
        // An empty receiver gives -1 at once, even when the search term is also empty.
        if (TextUtils.isEmpty(text)) {
            OpDispatcher.pushLong(-1, context);
            return;
        }
        // With only the receiver, the term stays empty, so the result is the start position, 0.
        String what = "";
        double index = 0;
        if (count >= 3) {
            index = OpDispatcher.getArg(2, context).toDouble();
            what = ValueHelper.toStringValue(searchArg);
        } else if (count >= 2) {
            what = ValueHelper.toStringValue(searchArg);
        }
        // A start past the length gives -1, while a start equal to the length can still match an
        // empty term, so "abc" searched for "" from 3 gives 3. A fractional start is truncated by
        // the cast, 1.9 becoming 1. NaN casts to 0. A negative start is treated as 0 by
        // String.indexOf.
        if (index > text.length()) {
            OpDispatcher.pushLong(-1, context);
        } else {
            OpDispatcher.pushLong(text.indexOf(what, (int) index), context);
        }
    }

    /**
     * Compares the receiver with argument 1 through ValueHelper.compareStrings and reduces the
     * result to exactly -1, 0 or 1.
     */
    public static void localeCompare(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue compareArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        if (OpDispatcher.getArgCount(context) > 2) {
            OpDispatcher.getArg(2, context);
        }
        receiver = OpDispatcher.getArg(0, context);
        compareArg = OpDispatcher.getArg(1, context);
        int count = OpDispatcher.getArgCount(context);
        if (count > 2) {
            OpDispatcher.getArg(2, context);
        }
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
        } else {
            // Any argument count other than two, including a third locale argument, gives -1
            // without comparing.
            if (count != 2) {
                OpDispatcher.pushLong(-1, context);
                return;
            }
            int result = ValueHelper.compareStrings(ValueHelper.toStringValue(receiver), ValueHelper.toStringValue(compareArg));
            if (result > 0) {
                OpDispatcher.pushLong(1, context);
            } else if (result < 0) {
                OpDispatcher.pushLong(-1, context);
            } else {
                OpDispatcher.pushLong(0, context);
            }
        }
    }

    /**
     * Lower-cases with String.toLowerCase(), which follows the JVM default locale.
     */
    public static void toLowerCase2(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        OpDispatcher.pushString(ValueHelper.toStringValue(receiver).toLowerCase(), context);
    }

    /**
     * Lower-cases with the default locale, or with a Locale built from argument 1's string form
     * when it is given, so locale-specific case rules take effect.
     */
    public static void toLowerCaseWithLocale(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        if (OpDispatcher.getArgCount(context) > 1) {
            OpDispatcher.getArg(1, context);
        }
        receiver = OpDispatcher.getArg(0, context);
        int count = OpDispatcher.getArgCount(context);
        JsValue localeArg = null;
        if (count > 1) {
            localeArg = OpDispatcher.getArg(1, context);
        }
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
        } else {
            String text = ValueHelper.toStringValue(receiver);
            Locale locale = Locale.getDefault();
            if (count >= 2) {
                // The whole string becomes the language part of the Locale, so a value such as
                // "tr-TR" is not split into language and country.
                locale = new Locale(ValueHelper.toStringValue(localeArg));
            }
            OpDispatcher.pushString(text.toLowerCase(locale), context);
        }
    }

    /**
     * Upper-cases with String.toUpperCase(), which follows the JVM default locale.
     */
    public static void toUpperCase2(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        OpDispatcher.pushString(ValueHelper.toStringValue(receiver).toUpperCase(), context);
    }

    /**
     * Upper-cases with the default locale, or with a Locale whose language is argument 1's string
     * form.
     */
    public static void toUpperCaseWithLocale(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        if (OpDispatcher.getArgCount(context) > 1) {
            OpDispatcher.getArg(1, context);
        }
        receiver = OpDispatcher.getArg(0, context);
        int count = OpDispatcher.getArgCount(context);
        JsValue localeArg = null;
        if (count > 1) {
            localeArg = OpDispatcher.getArg(1, context);
        }
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
        } else {
            String text = ValueHelper.toStringValue(receiver);
            Locale locale = Locale.getDefault();
            if (count >= 2) {
                locale = new Locale(ValueHelper.toStringValue(localeArg));
            }
            OpDispatcher.pushString(text.toUpperCase(locale), context);
        }
    }

    /**
     * Follows substring rules: both bounds are clamped to 0..length and swapped when start exceeds
     * end, so "hello" with (4, 1) gives "ell", and with only -2 gives "hello".
     */
    public static void substring(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue startArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        if (OpDispatcher.getArgCount(context) > 2) {
            OpDispatcher.getArg(2, context);
        }
        receiver = OpDispatcher.getArg(0, context);
        startArg = OpDispatcher.getArg(1, context);
        int count = OpDispatcher.getArgCount(context);
        JsValue endArg = null;
        if (count > 2) {
            endArg = OpDispatcher.getArg(2, context);
        }
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
        } else {
            String text = ValueHelper.toStringValue(receiver);
            int textLength = text.length();
            // Start begins at Integer.MAX_VALUE, so a start above the int range leaves it there,
            // it clamps to the length, and the result is empty or runs from end to the length.
            int start = Integer.MAX_VALUE;
            int end = textLength;
            if (count >= 3 && endArg.type != 7) {
                double value = endArg.toDouble();
                // NaN becomes 0, values above the int range cap at Integer.MAX_VALUE, and a
                // missing or type 7 end keeps the full length. Negative values, -Infinity
                // included, cast to negative ints that the clamp below turns into 0.
                end = Double.isNaN(value) ? 0 : value > (double) Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
            }
            if (count >= 2 && startArg.type != 7) {
                double value = startArg.toDouble();
                if (!Double.isNaN(value)) {
                    if (!(value > (double) Integer.MAX_VALUE)) {
                        start = (int) value;
                    }
                } else {
                    // A NaN start counts as 0.
                    start = 0;
                }
            } else {
                // A missing or type 7 start also counts as 0.
                start = 0;
            }
            start = Math.min(Math.max(start, 0), text.length());
            end = Math.min(Math.max(end, 0), text.length());
            // An empty receiver pushes an empty string whatever the bounds are.
            if (text.length() == 0) {
                OpDispatcher.pushString("", context);
            } else if (start > end) {
                OpDispatcher.pushString(text.substring(end, start), context);
            } else {
                OpDispatcher.pushString(text.substring(start, end), context);
            }
        }
    }

    /**
     * Pushes the code point that starts at the index, so a surrogate pair there yields the full
     * supplementary value. An index outside 0..length-1, or NaN, gives undefined rather than the
     * NaN charAt gives. A fractional index such as 1.7 is truncated to 1.
     */
    public static void codePointAt(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue indexArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        receiver = OpDispatcher.getArg(0, context);
        indexArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
        } else {
            String text = ValueHelper.toStringValue(receiver);
            double index = indexArg.toDouble();
            if (index < text.length() && index >= 0) {
                OpDispatcher.pushLong(text.codePointAt((int) index), context);
            } else {
                OpDispatcher.pushUndefined(context);
            }
        }
    }

    /**
     * Builds a string from the array argument, reading arrayPart up to arraySize, so argument 0
     * must be an array value.
     */
    public static void fromCharCodes(ExpressionContext context) {
        JsValue array = OpDispatcher.getArg(0, context);
        int count = array.arraySize;
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            // Masking to 16 bits wraps large numbers, so 65601 becomes 65 and gives "A". Every
            // masked value is a valid code point, so the String constructor accepts it.
            codes[i] = ((JsValue) array.arrayPart[i]).toInt() & 0xFFFF;
        }
        OpDispatcher.pushString(new String(codes, 0, codes.length), context);
    }

    /**
     * No argument gives an empty string. Otherwise the parent of the value returned by getArg is
     * set to the string prototype before that value is converted.
     */
    public static void stringify(ExpressionContext context) {
        if (OpDispatcher.getArgCount(context) == 0) {
            OpDispatcher.pushString("", context);
            return;
        }
        JsValue arg = OpDispatcher.getArg(0, context);
        arg.parent = context.getAccessor().getStringPrototype(context);
        OpDispatcher.pushString(ValueHelper.toStringValue(arg), context);
    }

    /**
     * Pushes the string prototype object taken from the context's accessor.
     */
    public static void pushFirstResult(ExpressionContext context) {
        OpDispatcher.pushValue(context.getAccessor().getStringPrototype(context), context);
    }

    /**
     * Pushes the String constructor taken from the context's accessor.
     */
    public static void pushSecondResult(ExpressionContext context) {
        OpDispatcher.pushValue(context.getAccessor().getStringCtor(context), context);
    }

    /**
     * Calls Java's toString on the raw payload rather than using ValueHelper's conversion, so the
     * payload must not be null.
     */
    public static void toJavaString(ExpressionContext context) {
        OpDispatcher.pushString(OpDispatcher.getArg(0, context).payload.toString(), context);
    }

    /**
     * Builds a string from whole code points, so a value above 0xFFFF, such as 65536, becomes a
     * two-unit surrogate pair.
     */
    public static void fromCodePoints(ExpressionContext context) {
        JsValue array = OpDispatcher.getArg(0, context);
        int count = array.arraySize;
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            int cop = ((JsValue) array.arrayPart[i]).toInt();
            if (Character.isValidCodePoint(cop)) {
                codes[i] = cop;
            } else {
                // A negative value or one above 0x10FFFF is reported through
                // ErrorReporter.throwNativeError with 1 and a message naming the value.
                ErrorReporter.throwNativeError(context, 1, "Invalid code point " + cop);
            }
        }
        OpDispatcher.pushString(new String(codes, 0, codes.length), context);
    }

    /**
     * Pushes the length, in UTF-16 code units, of the receiver's getStringValue rather than of
     * ValueHelper.toStringValue, so a surrogate pair counts as 2.
     */
    public static void length2(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        receiver = OpDispatcher.getArg(0, context);
        OpDispatcher.pushLong(receiver.getStringValue().length(), context);
    }

    /**
     * Splits the receiver by a JsRegExp's compiled pattern, or by the separator's string form run
     * through RegexUtils.escapeRegex, and pushes the pieces as an array cut to an optional limit.
     */
    public static void splitByPattern(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        int count = OpDispatcher.getArgCount(context);
        if (count > 1) {
            OpDispatcher.getArg(1, context);
            if (count > 2) {
                OpDispatcher.getArg(2, context);
            }
        }
        receiver = OpDispatcher.getArg(0, context);
        count = OpDispatcher.getArgCount(context);
        JsValue separatorArg = null;
        JsValue limitArg = null;
        if (count > 1) {
            separatorArg = OpDispatcher.getArg(1, context);
            if (count > 2) {
                limitArg = OpDispatcher.getArg(2, context);
            }
        }
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
        } else {
            String text = ValueHelper.toStringValue(receiver);
            int finalCount = 0;
            // With no separator, or one of type 7, the result is a one-element array holding the
            // whole string.
            if (count <= 1 || separatorArg.type == 7) {
                JsValue l = JsValue.newPresizedArrayWithPrototype(1, context);
                l.appendFast(new JsValue(text));
                OpDispatcher.pushValue(l, context);
            } else {
                Pattern pattern;
                if (separatorArg.payload instanceof JsRegExp) {
                    pattern = (((JsRegExp) separatorArg.payload).pattern);
                } else {
                    String separator = ValueHelper.toStringValue(separatorArg);
                    pattern = Pattern.compile(RegexUtils.escapeRegex(separator));
                }
                int inputLen = Integer.MAX_VALUE;
                // A missing or type 7 limit means no cap, and NaN gives 0 and so an empty array. A
                // negative limit leaves Integer.MAX_VALUE, which is also no cap. A fractional
                // limit truncates, so 2.9 keeps 2 pieces.
                if (count < 3 || limitArg.type == 7) {
                    inputLen = Integer.MAX_VALUE;
                } else {
                    double inputLenFloat = limitArg.toDouble();
                    if (Double.isNaN(inputLenFloat)) {
                        inputLen = 0;
                    } else if (inputLenFloat >= 0) {
                        inputLen = (int) inputLenFloat;
                    }
                }
                // An empty pattern splits into single UTF-16 units, so "abc" gives ["a","b","c"],
                // still capped by the limit.
                if (TextUtils.isEmpty(pattern.pattern())) {
                    int len = Math.min(text.length(), inputLen);
                    JsValue l = JsValue.newPresizedArrayWithPrototype(len, context);
                    while (finalCount < len) {
                        l.appendFast(new JsValue(String.valueOf(text.charAt(finalCount))));
                        finalCount++;
                    }
                    OpDispatcher.pushValue(l, context);
                } else {
                    // Passing Integer.MAX_VALUE keeps trailing empty strings, so "a,b," split by a
                    // pattern matching a comma gives ["a","b",""]. The cap is applied afterwards,
                    // so pieces past it are dropped rather than merged into the last one.
                    String[] parts = pattern.split(text, Integer.MAX_VALUE);
                    int len = Math.min(parts.length, inputLen);
                    JsValue l = JsValue.newPresizedArrayWithPrototype(len, context);
                    while (finalCount < len) {
                        l.appendFast(new JsValue(parts[finalCount]));
                        finalCount++;
                    }
                    OpDispatcher.pushValue(l, context);
                }
            }
        }
    }

    /**
     * Like the pattern split, except the separator is always taken as a string from getStringValue
     * and the work is done by String.split. An empty separator gets handling that depends on the
     * platform level.
     */
    public static void splitByString(ExpressionContext context, LegoContext legoContext) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 7 || receiver.type == 10) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        int count = OpDispatcher.getArgCount(context);
        if (count > 1) {
            OpDispatcher.getArg(1, context);
            if (count > 2) {
                OpDispatcher.getArg(2, context);
            }
        }
        receiver = OpDispatcher.getArg(0, context);
        count = OpDispatcher.getArgCount(context);
        JsValue separatorArg = null;
        JsValue limitArg = null;
        if (count > 1) {
            separatorArg = OpDispatcher.getArg(1, context);
            if (count > 2) {
                limitArg = OpDispatcher.getArg(2, context);
            }
        }
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
        } else {
            String text = ValueHelper.toStringValue(receiver);
            int finalCount = 0;
            // With no separator, or one of type 7, the result is a one-element array holding the
            // whole string.
            if (count <= 1 || separatorArg.type == 7) {
                JsValue l = JsValue.newPresizedArrayWithPrototype(1, context);
                l.appendFast(new JsValue(text));
                OpDispatcher.pushValue(l, context);
            } else {
                int inputLen = Integer.MAX_VALUE;
                // The limit follows the same rules as in the pattern split: missing, type 7 or
                // negative means no cap, NaN means 0, and fractions truncate.
                if (count < 3 || limitArg.type == 7) {
                    inputLen = Integer.MAX_VALUE;
                } else {
                    double inputLenFloat = limitArg.toDouble();
                    if (Double.isNaN(inputLenFloat)) {
                        inputLen = 0;
                    } else if (inputLenFloat >= 0) {
                        inputLen = (int) inputLenFloat;
                    }
                }
                String regex = RegexUtils.escapeRegex(separatorArg.getStringValue());
                // An empty escaped separator is split with limit 0, which discards trailing empty
                // strings. Any other separator uses Integer.MAX_VALUE, which keeps them.
                boolean isEmptyRegex = "".equals(regex);
                String[] parts = text.split(regex, isEmptyRegex ? 0 : Integer.MAX_VALUE);
                int len = parts.length;
                // Unless both the device and the target SDK are above 28, an empty separator skips the first element.
                boolean legacySplit = !(Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                        && LegoDependency.getHost().getApplication().getApplicationInfo().targetSdkVersion > 28);
                // The len > 0 guard stops the skip from moving finalCount past the number of
                // parts.
                if (legacySplit && isEmptyRegex && len > 0) {
                    finalCount = 1;
                }
                // The limit is applied after the skip is chosen, and the skipped element does not
                // count toward it.
                len = Math.min(len - finalCount, inputLen) + finalCount;
                JsValue l = JsValue.newPresizedArrayWithPrototype(len, context);
                while (finalCount < len) {
                    l.appendFast(new JsValue(parts[finalCount]));
                    finalCount++;
                }
                OpDispatcher.pushValue(l, context);
            }
        }
    }

    /**
     * Has an empty body, so calling it only makes the class load and initialise.
     */
    public static void warmUp() {
    }
}
