/*
 * Implements JavaScript-style string built-ins (charAt, lastIndexOf, substring, indexOf, match,
 * replace, padding, trimming, repeat and more) as static handlers for an expression interpreter.
 * Each handler receives an ExpressionContext, reads its arguments through OpDispatcher.getArg,
 * with index 0 as the receiver string, and pushes its result back through OpDispatcher's push
 * methods. Most handlers first push undefined when the receiver has type 7 or 10. Handlers convert
 * values with ValueHelper and cut strings through the null-tolerant SafeOperations and NullSafeOps
 * helpers. trimLeft, trimRight and clampIndex are shared helpers.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.text.TextUtils;

import com.valdanor.el.v8.bridge.ValueHelper;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.regexp.JsRegExp;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.regex.Matcher;

/**
 * Has only static members and no fields, so handlers keep no state between calls; everything they
 * need comes from the context passed in.
 */
public class StringFunctions {

    /**
     * The body is empty, so calling it only forces this class to be loaded and statically
     * initialized.
     */
    public static void init() {
    }

    /**
     * Pushes the one-character string at the given index, or an empty string when the index is out
     * of range; a receiver of type 7 yields undefined.
     */
    public static void charAt(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue indexArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        String value = ValueHelper.toStringValue(receiver);
        // The index goes through ToInt32 before the bounds check, so a fractional index such as
        // 1.7 becomes 1, and charAt("abc", 1.7) pushes "b".
        int idx = ValueHelper.toInt32(indexArg.toDouble());
        // Out-of-range indexes push "" rather than undefined: charAt("abc", 5) and charAt("abc",
        // -1) both push "".
        if (idx < 0 || idx >= NullSafeOps.safeStringLength(value)) {
            OpDispatcher.pushString("", context);
            return;
        }
        OpDispatcher.pushString(String.valueOf(value.charAt(idx)), context);
    }

    /**
     * Pushes the receiver converted by ValueHelper.toStringValue, or undefined when the receiver
     * has type 7 or 10.
     */
    public static void stringOf(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if ((receiver.type == 10) || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            if (OpDispatcher.getArg(0, context).type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            }
            OpDispatcher.pushString(ValueHelper.toStringValue(OpDispatcher.getArg(0, context)), context);
        }
    }

    /**
     * Pushes the last position of the search string at or before an optional start index, or -1
     * when it does not occur, as a long.
     */
    public static void lastIndexOf(ExpressionContext context) {
        JsValue input = OpDispatcher.getArg(0, context);
        JsValue searchArg = OpDispatcher.getArg(1, context);
        if (input.type == 10 || (input.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            if (OpDispatcher.getArgCount(context) > 2) {
                OpDispatcher.getArg(2, context);
            }
            JsValue receiver = OpDispatcher.getArg(0, context);
            JsValue searchValue = OpDispatcher.getArg(1, context);
            int argCount = OpDispatcher.getArgCount(context);
            if (receiver.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            }
            String value = ValueHelper.toStringValue(receiver);
            String searchString = ValueHelper.toStringValue(searchValue);
            // With no third argument the search starts at the end of the string, so every
            // occurrence is a candidate.
            int fromIndex = NullSafeOps.safeStringLength(value);
            if (argCount >= 3) {
                double from = OpDispatcher.getArg(2, context).toDouble();
                // NaN and values above Integer.MAX_VALUE both become Integer.MAX_VALUE, which
                // String.lastIndexOf treats as "search from the end"; negative values are then
                // raised to 0.
                if (Double.isNaN(from) || from > Integer.MAX_VALUE) {
                    from = Integer.MAX_VALUE;
                }
                fromIndex = (int) from;
                if (fromIndex < 0) {
                    fromIndex = 0;
                }
            }
            // String.lastIndexOf searches backwards from fromIndex: for "canal", "a" and fromIndex
            // 2 the result is 1, while without a fromIndex it is 3.
            int lastIndex = value.lastIndexOf(searchString, fromIndex);
            OpDispatcher.pushLong(lastIndex, context);
        }
    }

    /**
     * Pushes the receiver's string form passed through NullSafeOps.safeStringTrim; a receiver of
     * type 7 or 10 yields undefined.
     */
    public static void toLowerCase(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            if (OpDispatcher.getArg(0, context).type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            }
            OpDispatcher.pushString(NullSafeOps.safeStringTrim(ValueHelper.toStringValue(OpDispatcher.getArg(0, context))), context);
        }
    }

    /**
     * Pushes the part of the receiver between a start and an optional end index, each resolved by
     * clampIndex; a reversed or empty range yields "".
     */
    public static void substring(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            int firstCount = OpDispatcher.getArgCount(context);
            if (firstCount > 1) {
                OpDispatcher.getArg(1, context);
                if (firstCount > 2) {
                    OpDispatcher.getArg(2, context);
                }
            }
            JsValue stringArg = OpDispatcher.getArg(0, context);
            int argCount = OpDispatcher.getArgCount(context);
            JsValue startArg = argCount > 1 ? OpDispatcher.getArg(1, context) : null;
            JsValue endArg = argCount > 2 ? OpDispatcher.getArg(2, context) : null;
            if (stringArg.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            }
            String s = ValueHelper.toStringValue(stringArg);
            int intStart = 0;
            int length = NullSafeOps.safeStringLength(s);
            int clampedEnd = NullSafeOps.safeStringLength(s);
            // A start with no end keeps the end at the full length, and with no start at all the
            // whole string is returned.
            if (argCount >= 3) {
                // clampIndex counts negative indexes back from the end: for "hello" with start 1
                // and end -1, start is 1 and end is 4, so "ell" is pushed.
                intStart = clampIndex(startArg.toDouble(), length);
                clampedEnd = clampIndex(endArg.toDouble(), length);
            } else if (argCount >= 2) {
                intStart = clampIndex(startArg.toDouble(), length);
            }
            int start = intStart;
            int end = clampedEnd;
            // start is not swapped with end, so any range where start is not below end, such as
            // (4, 1), pushes an empty string.
            if (start >= end) {
                OpDispatcher.pushString("", context);
            } else {
                OpDispatcher.pushString(SafeOperations.safeSubstringRange(s, start, end), context);
            }
        }
    }

    /**
     * Pushes the index of the first match of a string or regular expression in the receiver, or -1
     * when there is none.
     */
    public static void indexOf2(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue searchArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            JsValue stringArg = OpDispatcher.getArg(0, context);
            JsValue searchValue = OpDispatcher.getArg(1, context);
            if (stringArg.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                String s = ValueHelper.toStringValue(stringArg);
                String pattern = "";
                if (OpDispatcher.getArgCount(context) >= 2) {
                    // A regular-expression argument is run with Matcher.find from the beginning of
                    // the string, and its lastIndex is not read.
                    if (searchValue.payload instanceof JsRegExp) {
                        JsRegExp regExp = (JsRegExp) searchValue.payload;
                        final Matcher matcher = regExp.pattern.matcher(s);
                        if (matcher.find()) {
                            OpDispatcher.pushLong(matcher.start(), context);
                        } else {
                            OpDispatcher.pushLong(-1, context);
                        }
                        return;
                    }
                    pattern = ValueHelper.toStringValue(searchValue);
                }
                // With fewer than two arguments the pattern stays "", and indexOf("") is always 0:
                // "abc" alone pushes 0.
                OpDispatcher.pushLong(s.indexOf(pattern), context);
            }
        }
    }

    /**
     * Pushes an array of matched text for a string or regular expression, or undefined when
     * nothing matches or no pattern is given.
     */
    public static void match(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue patternArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            int argCount = OpDispatcher.getArgCount(context);
            if (receiver.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                String input = ValueHelper.toStringValue(receiver);
                JsValue matches = JsValue.newArray(context);
                if (argCount >= 2) {
                    if (patternArg.payload instanceof JsRegExp) {
                        JsRegExp regExp = (JsRegExp) patternArg.payload;
                        final Matcher matcher = regExp.pattern.matcher(input);
                        // A global regex collects every whole match text and no capture groups:
                        // "a1b22" with /\d+/g yields ["1", "22"].
                        if (regExp.global) {
                            int start = 0;
                            // Matcher.find(int) resets the matcher and throws
                            // IndexOutOfBoundsException past the input length, so the loop stops
                            // once start moves beyond the string.
                            while (start <= input.length() && matcher.find(start)) {
                                matches.append3(new JsValue(SafeOperations.safeSubstringRange(input, matcher.start(), matcher.end())));
                                // An empty match must advance by one, otherwise the search repeats forever
                                start = matcher.end() > matcher.start() ? matcher.end() : matcher.end() + 1;
                            }
                        } else {
                            // A non-global regex makes one search from its lastIndex and collects
                            // group 0 followed by each capture group, so /(a)(b)/ on "xab" yields
                            // ["ab", "a", "b"].
                            if (matcher.find(regExp.lastIndex)) {
                                for (int gi = 0; gi < matcher.groupCount() + 1; ++gi) {
                                    matches.append3(new JsValue(matcher.group(gi)));
                                }
                            }
                        }
                        // An array that stayed empty falls through to the final pushUndefined,
                        // matching the "no match" result.
                        if (matches.arraySize != 0) {
                            OpDispatcher.pushValue(matches, context);
                            return;
                        }
                    } else {
                        // A non-regex pattern is compared as plain text, not compiled, so "a.c" on
                        // "abc" does not match, while on "xa.cy" it yields ["a.c"].
                        String pattern = ValueHelper.toStringValue(patternArg);
                        if (input.contains(pattern)) {
                            matches.append3(new JsValue(pattern));
                            OpDispatcher.pushValue(matches, context);
                            return;
                        }
                    }
                }
                OpDispatcher.pushUndefined(context);
            }
        }
    }

    /**
     * Pushes the receiver with the first occurrence of a string, or the matches of a regular
     * expression, replaced by the replacement text.
     */
    public static void replace2(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue searchArg = OpDispatcher.getArg(1, context);
        JsValue replacementArg = OpDispatcher.getArg(2, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            JsValue str = OpDispatcher.getArg(0, context);
            JsValue target = OpDispatcher.getArg(1, context);
            JsValue replacement = OpDispatcher.getArg(2, context);
            if (str.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                int argCount = OpDispatcher.getArgCount(context);
                String input = ValueHelper.toStringValue(str);
                // With exactly two arguments the replacement stays the literal text "undefined",
                // so replace("ab", "a") pushes "undefinedb".
                String replace = "undefined";
                // With no search argument the receiver's string is pushed unchanged.
                if (argCount <= 1) {
                    OpDispatcher.pushString(input, context);
                    return;
                } else {
                    if (argCount >= 3) {
                        replace = ValueHelper.toStringValue(replacement);
                    }
                    if (target.payload instanceof JsRegExp) {
                        JsRegExp regExp = (JsRegExp) target.payload;
                        final Matcher matcher = regExp.pattern.matcher(input);
                        // The regex path uses Java Matcher replacement syntax, where "$" group
                        // references and backslashes in the replacement text are interpreted by
                        // Matcher.
                        String res = regExp.global ? matcher.replaceAll(replace) : matcher.replaceFirst(replace);
                        OpDispatcher.pushString(res, context);
                        return;
                    } else {
                        String searchString = ValueHelper.toStringValue(target);
                        // The search finds only the first occurrence; when it is absent the input
                        // is pushed unchanged.
                        int start = input.indexOf(searchString);
                        if (start < 0) {
                            OpDispatcher.pushString(input, context);
                        } else {
                            // Only the prefix up to the end of the first match is rewritten, so
                            // later copies survive: "a-b-c" with "-" and "+" becomes "a+" plus
                            // "b-c", giving "a+b-c".
                            String result = SafeOperations.safeSubstringRange(input, 0, start + NullSafeOps.safeStringLength(searchString)).replace(searchString, replace) + SafeOperations.safeSubstring(input, start + NullSafeOps.safeStringLength(searchString));
                            OpDispatcher.pushString(result, context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the concatenation of all arguments, with the receiver first; a receiver of type 7 or
     * 10 yields undefined.
     */
    public static void concat(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            if (OpDispatcher.getArg(0, context).type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            }
            StringBuilder sb = new StringBuilder();
            int argCount = OpDispatcher.getArgCount(context);
            for (int i = 0; i < argCount; ++i) {
                // Each argument, the receiver included, is appended through JsValue.toString
                // rather than ValueHelper.toStringValue.
                sb.append(OpDispatcher.getArg(i, context).toString());
            }
            OpDispatcher.pushString(sb.toString(), context);
        }
    }

    /**
     * Pushes the receiver with leading whitespace and control characters removed, using trimLeft.
     */
    public static void trimStart(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            if (OpDispatcher.getArg(0, context).type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            }
            String input = ValueHelper.toStringValue(OpDispatcher.getArg(0, context));
            OpDispatcher.pushString(trimLeft(input), context);
        }
    }

    /**
     * Pushes the receiver with trailing whitespace and control characters removed, using
     * trimRight.
     */
    public static void trimEnd(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            if (OpDispatcher.getArg(0, context).type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            }
            String input = ValueHelper.toStringValue(OpDispatcher.getArg(0, context));
            OpDispatcher.pushString(trimRight(input), context);
        }
    }

    /**
     * Returns null and "" as given; otherwise drops leading characters until it reaches the first
     * one above the space character.
     */
    public static String trimLeft(String s) {
        if (s == null || NullSafeOps.safeStringLength(s) == 0) {
            return s;
        }
        int length = NullSafeOps.safeStringLength(s);
        int i = 0;
        // Every char code up to 0x20 counts as blank, so tabs, newlines and other control
        // characters are removed too, but a non-breaking space (0xA0) is not.
        while (i < length && s.charAt(i) <= ' ') {
            ++i;
        }
        String res = s;
        if (i > 0) {
            res = SafeOperations.safeSubstringRange(s, i, length);
        }
        return res;
    }

    /**
     * Returns null and "" as given; otherwise drops trailing characters whose code is at most
     * 0x20.
     */
    public static String trimRight(String s) {
        if (s == null || NullSafeOps.safeStringLength(s) == 0) {
            return s;
        }
        int i;
        // The empty loop walks i back over blank chars: for "  ab\t" it stops at i = 4, so "  ab"
        // is returned.
        for (i = NullSafeOps.safeStringLength(s); i > 0 && s.charAt(i - 1) <= ' '; --i) {
        }
        if (i < NullSafeOps.safeStringLength(s)) {
            s = SafeOperations.safeSubstringRange(s, 0, i);
        }
        return s;
    }

    /**
     * Pushes a string built from one UTF-16 unit per argument; with no arguments an empty string
     * is pushed.
     */
    public static void fromCharCode(ExpressionContext context) {
        int argCount = OpDispatcher.getArgCount(context);
        int[] res = new int[argCount];
        for (int i = 0; i < argCount; ++i) {
            JsValue arg = OpDispatcher.getArg(i, context);
            int c = arg.toInt();
            // Only the low 16 bits are kept, so 65601 (0x10041) becomes 0x41 and produces "A".
            res[i] = c & 0x0000FFFF;
        }
        // This String constructor reads code points, but after masking every value fits in one
        // char.
        String resStr = new String(res, 0, argCount);
        OpDispatcher.pushString(resStr, context);
    }

    /**
     * Pushes a string built from one code point per argument, raising a native error for
     * non-integer or out-of-range values.
     */
    public static void fromCodePoint(ExpressionContext context) {
        int argCount = OpDispatcher.getArgCount(context);
        int[] res = new int[argCount];
        for (int i = 0; i < argCount; ++i) {
            JsValue arg = OpDispatcher.getArg(i, context);
            // A fractional value such as 65.5 is reported with its string form in the message.
            if (!arg.isIntegerValue()) {
                ErrorReporter.throwNativeError(context, 1, "Invalid code point " + arg.toString());
            }
            int codePoint = arg.toInt();
            if (codePoint < 0 || codePoint > 0x10FFFF) {
                ErrorReporter.throwNativeError(context, 1, "Invalid code point " + codePoint);
            }
            // Values that fail Character.isValidCodePoint become 0, because the String(int[], int,
            // int) constructor throws IllegalArgumentException on them.
            if (!Character.isValidCodePoint(codePoint)) {
                codePoint = 0;
            }
            res[i] = codePoint;
        }
        String resStr = new String(res, 0, argCount);
        OpDispatcher.pushString(resStr, context);
    }

    /**
     * Pushes whether the search string occurs in the receiver at or after an optional position,
     * rejecting regular-expression search values.
     */
    public static void includes(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue searchArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 10 || (receiver.type == 7)) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            JsValue positionArg = OpDispatcher.getArgCount(context) > 2 ? OpDispatcher.getArg(2, context) : null;
            JsValue str = OpDispatcher.getArg(0, context);
            JsValue target = OpDispatcher.getArg(1, context);
            int argCount = OpDispatcher.getArgCount(context);
            // RegExpFunctions.isRegExp decides the rejection, and the native error is raised with
            // code 4.
            if (RegExpFunctions.isRegExp(context, target)) {
                ErrorReporter.throwNativeError(context, 4, "First argument to String.prototype.includes must not be a regular expression");
            }
            JsValue startIndex = null;
            if (argCount > 2)
                startIndex = OpDispatcher.getArg(2, context);
            if (str.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                String input = ValueHelper.toStringValue(str);
                String tar = "";
                if (argCount > 1)
                    tar = ValueHelper.toStringValue(target);
                // An empty or missing search string always matches, even when the position lies
                // past the end.
                if (TextUtils.isEmpty(tar)) {
                    OpDispatcher.pushBoolean(true, context);
                    return;
                }
                double dStartIndex = 0d;
                if (argCount > 2)
                    dStartIndex = startIndex.toDouble();
                // A negative position counts as 0, and a position past the end pushes false at
                // once.
                dStartIndex = Math.max(dStartIndex, 0);
                if (dStartIndex > NullSafeOps.safeStringLength(input)) {
                    OpDispatcher.pushBoolean(false, context);
                    return;
                } else {
                    // The position is truncated to an int before slicing: "hello", "lo" and 3.9
                    // search "lo" from index 3 and push true.
                    String suffix = SafeOperations.safeSubstring(input, (int) dStartIndex);
                    int index = suffix.indexOf(tar);
                    if (index >= 0) {
                        OpDispatcher.pushBoolean(true, context);
                    } else {
                        OpDispatcher.pushBoolean(false, context);
                    }
                }
            }
        }
    }


    /**
     * Pushes whether the receiver, cut at an optional end position, ends with the search string,
     * rejecting regular-expression search values.
     */
    public static void endsWith2(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue searchArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            JsValue positionArg = OpDispatcher.getArgCount(context) > 2 ? OpDispatcher.getArg(2, context) : null;
            JsValue str = OpDispatcher.getArg(0, context);
            JsValue searchTarget = OpDispatcher.getArg(1, context);
            if (RegExpFunctions.isRegExp(context, searchTarget)) {
                ErrorReporter.throwNativeError(context, 4, "First argument to String.prototype.endsWith must not be a regular expression");
            }
            int argCount = OpDispatcher.getArgCount(context);
            JsValue pos = argCount > 2 ? OpDispatcher.getArg(2, context) : null;
            if (str.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                String input = ValueHelper.toStringValue(str);
                int endPosition = NullSafeOps.safeStringLength(input);
                String tar = null;
                if (argCount > 1)
                    tar = ValueHelper.toStringValue(searchTarget);
                if (TextUtils.isEmpty(tar)) {
                    OpDispatcher.pushBoolean(true, context);
                    return;
                }
                // NaN counts as 0, huge values as Integer.MAX_VALUE, and the result is clamped to
                // [0, length]; a position of type 7 keeps the full length.
                if (argCount > 2) {
                    int dStartIndex = endPosition;
                    if (pos.type != 7) {
                        double lastPosition = pos.toDouble();
                        if (Double.isNaN(lastPosition)) {
                            dStartIndex = 0;
                        } else if (lastPosition > Integer.MAX_VALUE) {
                            dStartIndex = Integer.MAX_VALUE;
                        } else {
                            dStartIndex = (int) lastPosition;
                        }
                    }
                    dStartIndex = Math.max(dStartIndex, 0);
                    endPosition = Math.min(dStartIndex, NullSafeOps.safeStringLength(input));
                }
                // "hello", "ell" and 4 test the prefix "hell", so true is pushed; with no position
                // the whole "hello" is tested and false is pushed.
                String prefix = SafeOperations.safeSubstringRange(input, 0, endPosition);
                if (prefix.endsWith(tar))
                    OpDispatcher.pushBoolean(true, context);
                else {
                    OpDispatcher.pushBoolean(false, context);
                }
            }
        }
    }


    /**
     * Pushes the receiver extended on the right with repeats of a pad string, space by default, up
     * to a target length.
     */
    public static void padEnd(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue lengthArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 10 || (receiver.type == 7)) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            JsValue padArg = OpDispatcher.getArgCount(context) > 2 ? OpDispatcher.getArg(2, context) : null;
            JsValue str = OpDispatcher.getArg(0, context);
            JsValue targetLength = OpDispatcher.getArg(1, context);
            int argCount = OpDispatcher.getArgCount(context);
            JsValue targetPad = null;
            if (argCount > 2)
                targetPad = OpDispatcher.getArg(2, context);
            if (str.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                String input = ValueHelper.toStringValue(str);
                int padLength = 0;
                if (argCount > 1) {
                    double dataLength = targetLength.toDouble();
                    // A target length at or below the current length, or NaN, pushes the input
                    // unchanged.
                    if (dataLength <= NullSafeOps.safeStringLength(input) || Double.isNaN(dataLength)) {
                        OpDispatcher.pushString(input, context);
                        return;
                    }
                    padLength = (int) dataLength - NullSafeOps.safeStringLength(input);
                }
                String pad = " ";
                if (argCount > 2) {
                    if (targetPad.type != 7) {
                        pad = ValueHelper.toStringValue(targetPad);
                    }
                }
                // An empty pad string cannot fill the gap, so the input is pushed unchanged rather
                // than looping.
                if (padLength <= 0 || NullSafeOps.safeStringLength(pad) == 0) {
                    OpDispatcher.pushString(input, context);
                    return;
                }
                StringBuilder builder = new StringBuilder("");
                // The pad is appended until the builder reaches padLength, then cut: "ab" to 5
                // with "xy" gives padLength 3, builder "xyxy", and the result "abxyx".
                for (int i = 0; builder.length() < padLength && i < padLength; ++i) {
                    builder.append(pad);
                }
                OpDispatcher.pushString(input + builder.substring(0, padLength), context);
            }
        }
    }

    /**
     * Pushes the receiver extended on the left with repeats of a pad string, space by default, up
     * to a target length.
     */
    public static void padStart(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue lengthArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 10 || (receiver.type == 7)) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            JsValue padArg = OpDispatcher.getArgCount(context) > 2 ? OpDispatcher.getArg(2, context) : null;
            JsValue str = OpDispatcher.getArg(0, context);
            JsValue targetLength = OpDispatcher.getArg(1, context);
            int argCount = OpDispatcher.getArgCount(context);
            JsValue targetPad = null;
            if (argCount > 2)
                targetPad = OpDispatcher.getArg(2, context);
            if (str.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                String input = ValueHelper.toStringValue(str);
                int padLength = 0;
                if (argCount > 1) {
                    double dataLength = targetLength.toDouble();
                    if (dataLength <= NullSafeOps.safeStringLength(input) || Double.isNaN(dataLength)) {
                        OpDispatcher.pushString(input, context);
                        return;
                    }
                    padLength = (int) dataLength - NullSafeOps.safeStringLength(input);
                }
                String pad = " ";
                if (argCount > 2) {
                    if (targetPad.type != 7) {
                        pad = ValueHelper.toStringValue(targetPad);
                    }
                }
                if (padLength <= 0 || NullSafeOps.safeStringLength(pad) == 0) {
                    OpDispatcher.pushString(input, context);
                    return;
                }
                StringBuilder builder = new StringBuilder("");
                for (int i = 0; builder.length() < padLength && i < padLength; ++i) {
                    builder.append(pad);
                }
                // The cut padding goes before the input: "5" to length 3 with "0" pushes "005".
                OpDispatcher.pushString(builder.substring(0, padLength) + input, context);
            }
        }
    }

    /**
     * Pushes the receiver repeated a given number of times, raising a native error with code 1 for
     * a negative or positively infinite count.
     */
    public static void repeat(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue countArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 10 || (receiver.type) == 7) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            JsValue str = OpDispatcher.getArg(0, context);
            JsValue count = OpDispatcher.getArg(1, context);
            if (str.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                String input = ValueHelper.toStringValue(str);
                int intCount = 0;
                if (OpDispatcher.getArgCount(context) > 1) {
                    intCount = count.toInt();
                    // The infinity test reads doubleValue only when the count has type 3, besides
                    // the negative check on its toInt result.
                    if (intCount < 0 || (count.type == 3 && count.doubleValue == Double.POSITIVE_INFINITY)) {
                        ErrorReporter.throwNativeError(context, 1, "Invalid count value");
                    }
                }
                // An empty receiver pushes "" regardless of the count.
                if (TextUtils.isEmpty(input)) {
                    OpDispatcher.pushString("", context);
                    return;
                }
                StringBuilder builder = new StringBuilder("");
                // A count of 0, or a missing count argument, leaves the builder empty, so "" is
                // pushed.
                for (int i = 0; i < intCount; ++i) {
                    builder.append(input);
                }
                OpDispatcher.pushString(builder.toString(), context);
            }
        }
    }

    /**
     * Pushes whether the search string occurs in the receiver at an optional start position,
     * rejecting regular-expression search values.
     */
    public static void startsWith(ExpressionContext context) {
        JsValue receiver = OpDispatcher.getArg(0, context);
        JsValue searchArg = OpDispatcher.getArg(1, context);
        if (receiver.type == 10 || (receiver.type == 7)) {
            OpDispatcher.pushUndefined(context);
            return;
        } else {
            JsValue positionArg = OpDispatcher.getArgCount(context) > 2 ? OpDispatcher.getArg(2, context) : null;
            JsValue str = OpDispatcher.getArg(0, context);
            JsValue searchTarget = OpDispatcher.getArg(1, context);
            if (RegExpFunctions.isRegExp(context, searchTarget)) {
                ErrorReporter.throwNativeError(context, 4, "First argument to String.prototype.startsWith must not be a regular expression");
            }
            int argCount = OpDispatcher.getArgCount(context);
            JsValue pos = argCount > 2 ? OpDispatcher.getArg(2, context) : null;
            if (str.type == 7) {
                OpDispatcher.pushUndefined(context);
                return;
            } else {
                String input = ValueHelper.toStringValue(str);
                String tar = null;
                if (argCount > 1)
                    tar = ValueHelper.toStringValue(searchTarget);
                if (TextUtils.isEmpty(tar)) {
                    OpDispatcher.pushBoolean(true, context);
                    return;
                } else {
                    // The position defaults to 0; NaN and negative values keep 0, and other values
                    // are truncated, so 1.9 becomes 1.
                    int dStartIndex = 0;
                    if (argCount > 2) {
                        if (pos.type != 7) {
                            double lastPosition = pos.toDouble();
                            if (Double.isNaN(lastPosition)) {
                                dStartIndex = 0;
                            } else if (lastPosition >= 0.0d) {
                                dStartIndex = (int) lastPosition;
                            }
                        }
                    }
                    if (null == tar) {
                        OpDispatcher.pushBoolean(false, context);
                        return;
                    } else if (input.startsWith(tar, dStartIndex)) {
                        OpDispatcher.pushBoolean(true, context);
                    } else {
                        OpDispatcher.pushBoolean(false, context);
                    }
                    return;
                }
            }
        }
    }

    // Resolves a possibly negative index against the length, clamped to [0, len].
    private static int clampIndex(double idx, int len) {
        // NaN resolves to 0, as the start of the string.
        if (Double.isNaN(idx)) return 0;
        if (idx < 0) {
            // A negative index is counted back from the end: -2 with length 5 gives 3, and -10
            // gives 0 after the floor at zero.
            return Math.max((int) (idx + len), 0);
        } else {
            // A non-negative index is capped at the length: 7 with length 5 gives 5, and 2.8
            // truncates to 2.
            return (int) Math.min(Math.min(Integer.MAX_VALUE, idx), len);
        }
    }

}
