/*
 * Static string helpers for masking, trimming by display width, filtering characters, hex and UUID
 * formatting, and simple pattern checks. Most length and substring calls go through the
 * NullSafeOps and SafeOperations wrappers. The static flag phoneHashEnabled drives both
 * phoneHashValue and isPhoneHashed: with it off, values pass through unhashed and every string
 * counts as hashed.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private static boolean phoneHashEnabled = true;

    /**
     * Text between matches is copied unchanged, and each tag pair is replaced by its inner text.
     * The final append copies the tail after the last match, or the whole string if nothing
     * matched, so 'go <a href=x>here</a>!' gives 'go here!'. A tag spanning a line break does not
     * match, because '.' excludes newlines here.
     */
    public static String aTagToPlainText(String str) {
        // CASE_INSENSITIVE lets "<A ...>" tags match too. Reluctant quantifiers keep each match
        // to a single tag pair, so "<a>x</a> and <a>y</a>" becomes "x and y".
        Matcher matcher = Pattern.compile("<a.*?>(.*?)</a>", Pattern.CASE_INSENSITIVE).matcher(str);
        int lastEnd = 0;
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            sb.append(SafeOperations.safeSubstringRange(str, lastEnd, start));
            sb.append(matcher.group(1));
            lastEnd = end;
        }
        sb.append(SafeOperations.safeSubstringRange(str, lastEnd, NullSafeOps.safeStringLength(str)));
        return sb.toString();
    }

    /**
     * Non-null strings sort before null. If both are null the result is 1, not 0.
     */
    public static int compareString(String str, String other) {
        if (str == null) {
            return 1;
        }
        if (other == null) {
            return -1;
        }
        return str.compareTo(other);
    }

    public static boolean containsChinese(String str) {
        // The class spans the basic CJK ideographs from U+4E00 to U+9FA5.
        return Pattern.compile("[一-龥]").matcher(str).find();
    }

    public static boolean containsSpace(String str) {
        return str.contains(" ");
    }

    // ASCII characters count as one, all others as two.
    public static int counterChars(String str) {
        // The count is per UTF-16 unit, so 'ab中' gives 4, and a character outside the BMP counts
        // as four. NUL and DEL also count as two, because of the <= 0 and >= 127 tests.
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < NullSafeOps.safeStringLength(str); i++) {
            if (str.charAt(i) <= 0 || str.charAt(i) >= 127) {
                count += 2;
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Blank input gives an empty set. Otherwise ASCII letters and digits are kept until the first
     * CJK ideograph; that ideograph clears them, and from then on only ideographs are kept. The
     * kept text is always added, even when empty ('!!' gives {""}). When ideographs were found:
     * three of them also add the last two, so '你好吗' gives {'你好吗', '好吗'}; four or more also add the
     * first two and the last two, so 'ab你好世界' gives {'你好世界', '你好', '世界'}.
     */
    public static final Set<String> filterAsrString(String str) {
        HashSet variants = new HashSet();
        if (str == null || NullSafeOps.safeStringLength(NullSafeOps.safeStringTrim(str)) == 0) {
            return variants;
        }
        StringBuilder sb = new StringBuilder();
        boolean foundCjk = false;
        int i = 0;
        while (i < NullSafeOps.safeStringLength(str)) {
            int codePoint = str.codePointAt(i);
            i += Character.charCount(codePoint);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)) {
                if (!foundCjk) {
                    sb.setLength(0);
                    foundCjk = true;
                }
                sb.appendCodePoint(codePoint);
            } else if (!foundCjk && isLetterOrDigit(codePoint)) {
                sb.appendCodePoint(codePoint);
            }
        }
        String result = sb.toString();
        variants.add(result);
        if (foundCjk) {
            if (TextUtils.isEmpty(result) ||
                    NullSafeOps.safeStringLength(result) < 3) {
                return variants;
            }
            if (NullSafeOps.safeStringLength(result) == 3) {
                variants.add(SafeOperations.safeSubstring(result, 1));
            } else {
                variants.add(SafeOperations.safeSubstringRange(result, 0, 2));
                variants.add(SafeOperations.safeSubstringRange(result, NullSafeOps.safeStringLength(result) - 2, NullSafeOps.safeStringLength(result)));
            }
        }
        return variants;
    }

    public static String filterInvalidChar(String str) {
        // The $ anchor means only a run of disallowed characters at the very end is removed:
        // 'abc★★' becomes 'abc', while 'a★b' is unchanged. The repeated '^' inside the class is
        // literal, so '^' itself is allowed.
        return Pattern.compile("[^a-z^A-Z^0-9^一-龥~!@#$%^&()_+\"/?':.',\\x20]+$").matcher(str).replaceAll("");
    }

    public static final String filterStringCJK(String str) {
        // Blank or null input gives null. Otherwise CJK ideographs and ASCII letters and digits
        // are kept in order, so 'a 中-1' becomes 'a中1'.
        if (str == null || NullSafeOps.safeStringLength(NullSafeOps.safeStringTrim(str)) == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < NullSafeOps.safeStringLength(str)) {
            int codePoint = str.codePointAt(i);
            i += Character.charCount(codePoint);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block) || isLetterOrDigit(codePoint)) {
                sb.appendCodePoint(codePoint);
            }
        }
        return sb.toString();
    }

    public static final String filterUCS4(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // When the code point count equals the char count, there are no surrogate pairs and the
        // same instance is returned. The loop then drops every supplementary code point but keeps
        // lone surrogates.
        if (str.codePointCount(0, NullSafeOps.safeStringLength(str)) == NullSafeOps.safeStringLength(str)) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < NullSafeOps.safeStringLength(str)) {
            int codePoint = str.codePointAt(i);
            i += Character.charCount(codePoint);
            if (!(Character.isSupplementaryCodePoint(codePoint))) {
                sb.appendCodePoint(codePoint);
            }
        }
        return sb.toString();
    }

    public static String get32UUID() {
        // The four hyphens are stripped from the 36-character form, leaving 32 hex digits.
        return replaceAll(UUID.randomUUID().toString(), "-", "");
    }

    public static String get36UUID() {
        return UUID.randomUUID().toString();
    }

    public static CharSequence getMaxLengthStr(int maxLength, CharSequence charSequence) {
        if (charSequence == null) {
            return "";
        }
        // A non-positive limit means no truncation. Otherwise the result is maxLength chars plus
        // "...", so it is three longer than maxLength.
        if (maxLength <= 0 || NullSafeOps.safeCharSequenceLength(charSequence) <= maxLength) {
            return charSequence;
        }
        return SafeOperations.safeSubSequence(charSequence, 0, maxLength) + "...";
    }

    public static String getNonNullString(String str) {
        return str == null ? "" : str;
    }

    public static String getNonNullTrimString(String str) {
        return NullSafeOps.safeStringTrim(getNonNullString(str));
    }

    public static String getPercentString(float f) {
        // Multiplies by 100 and truncates toward zero, so 0.256 gives '25%'. Locale.US keeps ASCII
        // digits.
        return SafeCalls.formatLocaleSafely(Locale.US, "%d%%", (int) (f * 100.0f));
    }

    /**
     * Null or empty input gives '***'. A string no longer than i becomes all stars of the same
     * length. A string no longer than i + 4 becomes '****' followed by everything from index 4.
     * Longer strings keep all but their last eight chars, then '****', then the last four: i = 3
     * and '13812345678' give '138****5678'. Beyond choosing the case, i has no effect.
     */
    public static String getSecretNumber(String str, int i) {
        if (str == null || NullSafeOps.safeStringLength(str) == 0) {
            return "***";
        }
        if (NullSafeOps.safeStringLength(str) <= i) {
            StringBuilder sb = new StringBuilder();
            for (int index = 0; index < NullSafeOps.safeStringLength(str); index++) {
                sb.append("*");
            }
            return sb.toString();
        }
        int maskLimit = i + 4;
        if (NullSafeOps.safeStringLength(str) <= maskLimit) {
            return "****" + SafeOperations.safeSubstringRange(str, 4, NullSafeOps.safeStringLength(str));
        }
        return SafeOperations.safeSubstringRange(str, 0, NullSafeOps.safeStringLength(str) - 4 - 4) + "****" + SafeOperations.safeSubstringRange(str, NullSafeOps.safeStringLength(str) - 4, NullSafeOps.safeStringLength(str));
    }

    /**
     * Resolves the string against the application context held by PddActivityThread.
     */
    public static String getString(int resId) {
        return PddActivityThread.getApplication().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return PddActivityThread.getApplication().getString(resId, args);
    }

    public static String ifNullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static boolean isALetter(String str) {
        // matches() needs the whole input to be one non-letter char, so this is false only for a
        // single-character non-letter: 'ab' and '' give true, '1' gives false.
        return !Pattern.compile("[^a-zA-Z]").matcher(str).matches();
    }

    public static boolean isChineseChar(char c) {
        return Pattern.compile("[一-龥]").matcher(String.valueOf(c)).find();
    }

    public static boolean isDigital(String str) {
        // The * quantifier makes the empty string count as digital. Only ASCII digits match.
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    public static boolean isEmoji(char c) {
        boolean find = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[☀-⟿]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(String.valueOf(c)).find();
        // Also true for control chars, surrogate halves, private-use chars and U+FFFE/U+FFFF,
        // apart from NUL, tab, LF and CR.
        return c != 0 && c != '\t' && c != '\n' && c != '\r' && (c < ' ' || c > 55295) && (c < 57344 || c > 65533) || find;
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isEmptyOrNull(String str) {
        // The literal text 'null', in any case, also counts as empty.
        return TextUtils.isEmpty(str) || NullSafeOps.safeStringEqualsIgnoreCase("null", str);
    }

    public static boolean isEqualIgnoreBroadSense(String str, String other) {
        // Null and the empty string count as equal to each other. Otherwise this is plain
        // equality.
        if (isEmpty(str)) {
            return isEmpty(other);
        }
        return NullSafeOps.safeStringEquals(str, other);
    }

    public static boolean isLetterOrDigit(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9');
    }

    /**
     * This code point form is used by the loops that walk code points, and it has the same ASCII
     * ranges as the char overload.
     */
    private static boolean isLetterOrDigit(int codePoint) {
        return (65 <= codePoint && codePoint <= 90) || (97 <= codePoint && codePoint <= 122) || (48 <= codePoint && codePoint <= 57);
    }

    public static boolean isPhoneHashed(String str) {
        // When the flag is on, str must be non-null.
        return !phoneHashEnabled || str.startsWith("*#*");
    }

    public static boolean isSpace(char c) {
        return c == ' ';
    }

    public static boolean isValidEmail(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return Pattern.compile(".+@.+\\..+").matcher(str).matches();
    }

    public static boolean isValidPassword(String str) {
        // Requires 6 to 16 characters from the class, so spaces are rejected.
        return Pattern.compile("[a-zA-Z0-9`~!@#$%^&*()_+-={}|\\[\\]\\:\"\\\\;'<>?,./]{6,16}$").matcher(str).matches();
    }

    public static String makeATag(String href, String text) {
        return SafeCalls.formatSafely("<a href=\"%s\">%s</a>", href, text);
    }

    public static String makeMd5(String str) {
        return MD5Utils.digest(str);
    }

    public static String normalizeUrl(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        if (str.contains("://")) {
            return str;
        }
        return "http://" + str;
    }

    public static String opt(String str, String fallback) {
        // Both null and empty fall back.
        return TextUtils.isEmpty(str) ? fallback : str;
    }

    public static String phoneHashValue(String str) {
        // The input is wrapped in '*#*' and '#*#' markers before hashing.
        return phoneHashEnabled ? makeMd5("*#*" + str + "#*#") : str;
    }

    public static String removeBlanks(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        // Walking backwards means each deletion shifts only chars already visited. Other
        // whitespace, such as a non-breaking space, stays.
        for (int index = sb.length() - 1; index >= 0; index--) {
            if (' ' == sb.charAt(index) || '\n' == sb.charAt(index) || '\t' == sb.charAt(index) || '\r' == sb.charAt(index)) {
                sb.deleteCharAt(index);
            }
        }
        return sb.toString();
    }

    /**
     * Replacement is literal, not regex, and matches don't overlap: 'aaa' with target 'aa'
     * replaces once. A null or empty target returns str, and a null replacement deletes the
     * matches.
     */
    public static String replaceAll(String str, String target, String replacement) {
        if (str == null) {
            return null;
        }
        if (isEmpty(target)) {
            return str;
        }
        if (replacement == null) {
            replacement = "";
        }
        int length = NullSafeOps.safeStringLength(str);
        int targetLength = NullSafeOps.safeStringLength(target);
        int replacementLength = NullSafeOps.safeStringLength(replacement);
        // Pre-size the builder when the replacement changes the overall length.
        int capacity = length;
        // For 'a-b-c' with '-' replaced by '', count is 2 and capacity is 5 + 2 × (0 - 1) = 3.
        if (targetLength != replacementLength) {
            int searchFrom = 0;
            int count = 0;
            while (true) {
                int matchIndex = str.indexOf(target, searchFrom);
                if (matchIndex == -1) {
                    break;
                }
                count++;
                searchFrom = matchIndex + targetLength;
            }
            if (count == 0) {
                return str;
            }
            capacity += count * (replacementLength - targetLength);
        }
        // This scan is needed because the equal-length case skips the counting loop.
        int index = str.indexOf(target, 0);
        if (index == -1) {
            return str;
        }
        StringBuilder sb = new StringBuilder(capacity);
        int start = 0;
        while (index != -1) {
            sb.append(SafeOperations.safeSubstringRange(str, start, index));
            sb.append(replacement);
            start = index + targetLength;
            index = str.indexOf(target, start);
        }
        sb.append(SafeOperations.safeSubstringRange(str, start, length));
        return sb.toString();
    }

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, "");
    }

    /**
     * Each byte becomes two lowercase hex digits, and the separator goes only between bytes: {10,
     * -1} with ':' gives '0a:ff'. Masking with 255 turns -1 into 255.
     */
    public static String toHexString(byte[] bytes, String separator) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0 && !TextUtils.isEmpty(separator)) {
                sb.append(separator);
            }
            int unsignedByte = b & 255;
            if (unsignedByte < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(unsignedByte));
        }
        return sb.toString();
    }

    // Trims to the given width, where ASCII characters count as one and all others as two.
    public static String trimChars(String str, int maxWidth) {
        // The first exit applies when even all-wide chars would fit. Otherwise the full width is
        // summed, and the loop stops before the first char that would overflow: 'ab中文' with width
        // 4 gives 'ab中'. A negative width gives the empty string.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        if (NullSafeOps.safeStringLength(str) * 2 <= maxWidth) {
            return str;
        }
        int index = 0;
        int total = 0;
        for (int pos = 0; pos < NullSafeOps.safeStringLength(str); pos++) {
            if (str.charAt(pos) <= 0 || str.charAt(pos) >= 127) {
                total += 2;
            } else {
                total++;
            }
        }
        if (total <= maxWidth) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        int width = 0;
        while (true) {
            if (index >= NullSafeOps.safeStringLength(str)) {
                break;
            }
            char ch = str.charAt(index);
            if (ch <= 0 || ch >= 127) {
                width += 2;
            } else {
                width++;
            }
            if (width > maxWidth) {
                break;
            }
            sb.append(ch);
            index++;
        }
        return sb.toString();
    }

    public static String trimEnd(String str) {
        // Strips trailing chars at or below space, which includes control chars. If none are
        // stripped the same instance is returned, and an all-blank string gives the empty string.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        int end = NullSafeOps.safeStringLength(str) - 1;
        while (end >= 0 && str.charAt(end) <= ' ') {
            end--;
        }
        if (end == NullSafeOps.safeStringLength(str) - 1) {
            return str;
        }
        return SafeOperations.safeSubstringRange(str, 0, end + 1);
    }

    public static String trimStart(String str) {
        // Mirrors trimEnd from the front. The end index stays at the last char, so the whole tail
        // is kept.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        int start = 0;
        int end = NullSafeOps.safeStringLength(str) - 1;
        while (start <= end && str.charAt(start) <= ' ') {
            start++;
        }
        if (start == 0) {
            return str;
        }
        return SafeOperations.safeSubstringRange(str, start, end + 1);
    }

    public static String wrapperNull(String str, String defaultValue) {
        // Unlike opt, an empty string is returned as it is.
        return str != null ? str : defaultValue;
    }
}
