/*
 * Native regular-expression support built on java.util.regex. construct compiles a pattern and
 * pushes the Pattern as user data; exec and matchAll accept only a first argument whose payload is
 * a Pattern and search a subject from a given offset. They return tables or arrays of start, end
 * and capture strings. isRegExp and test classify a value through its match symbol. replace
 * expands a "$" substitution template for one match from the captures and named captures passed
 * in, and parseIndex turns its digit references into numbers.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.text.TextUtils;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.m2.value.JsOperations;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpFunctions {

    public static void construct(final ExpressionContext context) {
        final int argCount = OpDispatcher.getArgCount(context);
        // Fewer than two arguments (pattern and flags) yield undefined without compiling anything.
        if (argCount < 2) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        String pattern = OpDispatcher.getArg(0, context).getStringValue();
        // An empty pattern becomes an empty non-capturing group, which compiles and matches the
        // empty string at any position.
        if (NullSafeOps.safeStringLength(pattern) == 0) {
            pattern = "(?:)";
        }

        final String flags = OpDispatcher.getArg(1, context).getStringValue();

        // only the i, m and s flags are supported
        int intFlags = 0;
        // Any other flag letter is accepted but changes nothing, e.g. "gi" sets CASE_INSENSITIVE
        // only.
        if (!TextUtils.isEmpty(flags)) {
            if (flags.contains("i")) {
                intFlags |= Pattern.CASE_INSENSITIVE;
            }
            if (flags.contains("m")) {
                intFlags |= Pattern.MULTILINE;
            }
            if (flags.contains("s")) {
                intFlags |= Pattern.DOTALL;
            }
        }
        try {
            final Pattern patternObj = Pattern.compile(pattern, intFlags);
            OpDispatcher.pushUserData(patternObj, context);
        }catch (Exception e) {
            // A syntax error lands here; the native error is raised and undefined is still pushed,
            // so every path pushes exactly one value.
            ErrorReporter.throwNativeError(context, 3, "Invalid regular expression");
            OpDispatcher.pushUndefined(context);
        }
    }

    public static void exec(final ExpressionContext context) {
        // Needs pattern, subject and start offset.
        if (OpDispatcher.getArgCount(context) < 3) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        Object patternObj = OpDispatcher.getArg(0, context).payload;
        String subject = OpDispatcher.getArg(1, context).getStringValue();
        int offset = OpDispatcher.getArg(2, context).toInt();
        // An offset equal to the subject length is allowed, so an empty pattern can still match at
        // the very end.
        if (!(patternObj instanceof Pattern) || offset > NullSafeOps.safeStringLength(subject)) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        final Matcher matcher = ((Pattern) patternObj).matcher(subject);
        // find(offset) resets the matcher and scans from offset, so the match may start later;
        // e.g. pattern a(b)? on "xab" from 0 gives index 1, endIndex 3 and captures ["ab", "b"].
        if (matcher.find(offset)) {
            final JsValue capturesTab = JsValue.newPresizedArrayWithPrototype(matcher.groupCount() + 1, context);
            // Slot 0 holds the whole match and slot k holds group k, giving groupCount()+1
            // entries.
            for (int i = 0; i < matcher.groupCount() + 1; i++) {
                capturesTab.appendFast(new JsValue(matcher.group(i)));
            }
            HashMap<Object, JsValue> resultMap = new HashMap<Object, JsValue>();
            NullSafeOps.safeMapPut(resultMap, "index", new JsValue(matcher.start()));
            NullSafeOps.safeMapPut(resultMap, "endIndex", new JsValue(matcher.end()));
            NullSafeOps.safeMapPut(resultMap, "captures", capturesTab);
            OpDispatcher.pushTable(resultMap, context);
        } else {
            OpDispatcher.pushUndefined(context);
        }
    }

    public static void matchAll(final ExpressionContext context) {
        if (OpDispatcher.getArgCount(context) < 3) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        Object patternObj = OpDispatcher.getArg(0, context).payload;
        String subject = OpDispatcher.getArg(1, context).getStringValue();
        int offset = OpDispatcher.getArg(2, context).toInt();

        if (!(patternObj instanceof Pattern) || offset > NullSafeOps.safeStringLength(subject)) {
            OpDispatcher.pushUndefined(context);
            return;
        }

        final Matcher matcher = ((Pattern) patternObj).matcher(subject);
        // The first match is found from offset; each later find() resumes where the previous match
        // ended and steps past an empty match, so the loop ends.
        if (matcher.find(offset)) {
            final JsValue results = JsValue.newArray(context);
            addMatchResult(results, matcher);
            while (matcher.find()) {
                addMatchResult(results, matcher);
            }
            // Pushes an array of per-match entries, or undefined when nothing matches at or after
            // offset.
            OpDispatcher.pushValue(results, context);
        } else {
            OpDispatcher.pushUndefined(context);
        }

    }

    /**
     * Appends one entry for the matcher's current match, so it must be called only after a
     * successful find(); the entry is a three-slot array value holding start, end and the group
     * strings, built by setting its fields directly.
     */
    public static void addMatchResult(final JsValue result, Matcher matcher) {
        final JsValue[] captures = new JsValue[matcher.groupCount() + 1];
        for (int i = 0; i < matcher.groupCount() + 1; i++) {
            captures[i] = new JsValue(matcher.group(i));
        }
        final JsValue captureItem = new JsValue();
        final JsValue[] captureArray = new JsValue[3];
        captureArray[0] = new JsValue(matcher.start());
        captureArray[1] = new JsValue(matcher.end());
        captureArray[2] = new JsValue(captures);
        captureItem.type = 5;
        captureItem.subtype = 21;
        captureItem.arrayPart = captureArray;
        // arraySize must agree with the three slots filled above.
        captureItem.arraySize = 3;
        captureItem.parent = null;
        result.append3(captureItem);
    }

    public static boolean isRegExp(ExpressionContext context, JsValue obj) {
        // A present but falsy match property yields false even when [[RegExpMatcher]] exists,
        // because the symbol lookup is checked first.
        if (!obj.isObjectType()) {
            return false;
        }
        // If obj has a "match" property, return ToBoolean of its value. Otherwise, return true if it has a [[RegExpMatcher]] property and false if it does not.
        JsValue matchSymbol = context.extension.getSymbolConstructor().getNamed(context, "match");
        JsValue o = obj.normalizeKey(context, matchSymbol);
        if (o != null) {
            return JsOperations.toBoolean(context, o);
        } else {
            o = obj.getNamed(context, "[[RegExpMatcher]]");
            return o != null;
        }
    }

    public static void test(ExpressionContext context) {
        // Not a string match: with no argument the answer is false, otherwise it is isRegExp of
        // the first argument.
        if (OpDispatcher.getArgCount(context) < 1) {
            OpDispatcher.pushBoolean(false, context);
            return;
        }
        JsValue obj = OpDispatcher.getArg(0, context);
        OpDispatcher.pushBoolean(isRegExp(context, obj), context);
    }

    /**
     * Expands the template in argument 5 for one match: matchStr was found at position in input,
     * captures holds group 1 in slot 0, and namedCaptures supplies $<name> values. A pending "$"
     * sequence is kept in skippedBuffer until it resolves or is written out literally.
     */
    public static void replace(final ExpressionContext context) {
        final String matchStr = OpDispatcher.getArg(0, context).getStringValue();
        final String input = OpDispatcher.getArg(1, context).getStringValue();
        final int position = OpDispatcher.getArg(2, context).toInt();
        final JsValue captures = OpDispatcher.getArg(3, context);
        final JsValue namedCaptures = OpDispatcher.getArg(4, context);
        final String replacement = OpDispatcher.getArg(5, context).getStringValue();
        final int inputSize = NullSafeOps.safeStringLength(input);
        final int matchSize = NullSafeOps.safeStringLength(matchStr);
        // First index after the match; e.g. input "abcdef" with match "cd" at position 2 gives
        // tailPos 4, so $` yields "ab" and $' yields "ef".
        final int tailPos = position + matchSize;
        final int captureSize = captures.arraySize;
        final StringBuilder sb = new StringBuilder();
        // Splitting on the empty string gives one entry per character, and the loop reads each
        // entry as a single character.
        final String[] replacementChars = NullSafeOps.safeStringSplit(replacement, "");
        String skippedBuffer = "";
        for (int i = 0; i < replacementChars.length; i++) {
            final String currChar = replacementChars[i];
            if (NullSafeOps.safeStringLength(skippedBuffer) > 0) {
                // Once the buffer starts with "$<", every character up to ">" is collected as the
                // group name.
                final boolean isNamed = skippedBuffer.startsWith("$<");
                if (isNamed) {
                    if (NullSafeOps.safeStringEquals(currChar, ">")) {
                        // The name drops the leading "$<", e.g. "$<year" gives "year", while the
                        // buffer gains ">" so a literal write-out reads "$<year>".
                        final String name = SafeOperations.safeSubstring(skippedBuffer, 2);
                        skippedBuffer = skippedBuffer + ">";
                        // if namedCaptures is undefined or null, then we should keep the original string.
                        // in other cases, i.e. if namedCaptures is an object, we may resolve the name.
                        if (namedCaptures.type == 6) {
                            final JsValue o = (JsValue) NullSafeOps.safeMapGet(namedCaptures.getTableMap(), name);
                            // A missing name or a value of type 7 contributes nothing.
                            if (o != null && o.type != 7) {
                                sb.append(JsOperations.toStr(context, o));
                            } else {
                                sb.append("");
                            }
                        } else {
                            sb.append(skippedBuffer);
                        }
                    } else {
                        // If the template ends before ">" arrives, the unfinished "$<..." text is
                        // flushed literally, so no characters are lost.
                        if (i + 1 < replacementChars.length) {
                            skippedBuffer = skippedBuffer + currChar;
                        } else {
                            skippedBuffer = skippedBuffer + currChar;
                            sb.append(skippedBuffer);
                        }
                        continue;
                    }
                } else if(NullSafeOps.safeStringEquals(currChar,"$")){
                    sb.append(currChar);
                }else if(NullSafeOps.safeStringEquals(currChar, "&")){
                    sb.append(matchStr);
                } else if(NullSafeOps.safeStringEquals(currChar, "<")) {
                    skippedBuffer = skippedBuffer + currChar;
                    // A <> in a substitution template means that named capture groups are being referenced.
                    if (namedCaptures.type != 7 && i + 1 < replacementChars.length) {
                        continue;
                    }
                    sb.append(skippedBuffer);
                }else if(NullSafeOps.safeStringEquals(currChar, "`")) {
                    // "$`" emits the text before the match; "$'" emits text only when the match
                    // ends before the input ends, so it gives nothing for a match at the very end.
                    if (position > 0) {
                        sb.append(SafeOperations.safeSubstringRange(input, 0, position));
                    }
                } else if (NullSafeOps.safeStringEquals(currChar, "'")) {
                    if (tailPos < inputSize) {
                        sb.append(SafeOperations.safeSubstring(input, tailPos));
                    }
                } else {
                    int currentCharCode = currChar.codePointAt(0);
                    int nextCharCode = replacementChars.length == i + 1 ? 0 : replacementChars[i + 1].codePointAt(0);
                    // A second digit is taken greedily, e.g. "$01" with captures ["x", "y"] reads
                    // index 1 and emits "x".
                    if ((48 <= currentCharCode && currentCharCode <= 57)) { // [0-9]
                        skippedBuffer = skippedBuffer + currChar;
                        if (48 <= nextCharCode && nextCharCode <= 57) { // [0-9]
                            i++;
                            skippedBuffer = skippedBuffer + replacementChars[i];
                            final long referenceCaptureIndex = parseIndex(SafeOperations.safeSubstringRange(skippedBuffer, 1, 3));
                            // Index 0 or beyond the capture count writes the reference literally,
                            // e.g. "$12" with three captures emits "$12".
                            if (referenceCaptureIndex == 0 || referenceCaptureIndex > captureSize) {
                                sb.append(skippedBuffer);
                                skippedBuffer = "";
                                continue;
                            }
                            if (captures.arraySize >= referenceCaptureIndex) {
                                final JsValue capture = (JsValue) captures.arrayPart[(int) referenceCaptureIndex - 1];
                                // Only captures of type 2 are emitted; any other type adds
                                // nothing.
                                if (capture.type == 2) {
                                    sb.append(capture.getStringValue());
                                }
                            }
                            skippedBuffer = "";
                            continue;
                        }
                        // "$0" is not a capture reference and stays literal.
                        if (NullSafeOps.safeStringEquals(skippedBuffer, "$0")) {
                            sb.append(skippedBuffer);
                            skippedBuffer = "";
                            continue;
                        }
                        final long referenceCaptureIndex = parseIndex(SafeOperations.safeSubstringRange(skippedBuffer, 1, 2));
                        // Here the index is 1 to 9, so only a count above the captures applies;
                        // e.g. "$5" with two captures emits "$5", and the lookup below is skipped
                        // because arraySize is below 5.
                        if (referenceCaptureIndex == 0 || referenceCaptureIndex > captureSize) {
                            sb.append(skippedBuffer);
                        }
                        if (captures.arraySize >= referenceCaptureIndex) {
                            final JsValue capture = (JsValue) captures.arrayPart[(int) referenceCaptureIndex - 1];
                            if (capture.type == 2) {
                                sb.append(capture.getStringValue());
                            }
                        }
                        skippedBuffer = "";
                        continue;
                    }
                    // Any other character after "$" is kept with it, e.g. "$x" stays "$x".
                    sb.append(skippedBuffer + currChar);
                }
                // Each resolved sequence clears the buffer, so the next "$" starts fresh.
                skippedBuffer = "";
            } else if (NullSafeOps.safeStringEquals(currChar, "$") && i < replacementChars.length - 1) {
                skippedBuffer = skippedBuffer + currChar;
            } else {
                sb.append(currChar);
            }
        }
        OpDispatcher.pushString(sb.toString(), context);
        return;
    }

    private static long parseIndex(String value) {
        // A "0x" or "0X" prefixed string is read as hexadecimal and anything else goes to
        // SafeCalls.parseLongSafely; replace passes only one or two digit characters here.
        if (NullSafeOps.safeStringLength(value) >= 2 && value.charAt(0) == '0' && (value.charAt(1) == 'x' || value.charAt(1) == 'X')) {
            return Long.parseLong(SafeOperations.safeSubstring(value,2), 16);
        }
        return SafeCalls.parseLongSafely(value);
    }
}
