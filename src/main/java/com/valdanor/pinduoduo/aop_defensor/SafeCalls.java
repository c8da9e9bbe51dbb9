/*
 * Static helpers that run common SDK and JDK calls so that a null argument, a bad index or
 * malformed input does not throw. A few methods hold the guard themselves: colour parsing,
 * formatting, Collection size and iterator, String.contains and Object.equals. These report
 * through CrashDefensorHandler or the private report helper. Most others pass straight to
 * NullSafeOps, ValueParser, UnboxGuard or SafeOperations, and many names are aliases of one
 * another. Several overloads share a name (get, size, equals), so the static type of the first
 * argument picks which guard runs.
 */
package com.valdanor.pinduoduo.aop_defensor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  用于替换Android SDK 中可能抛异常的容易找到替代品的方法
 *
 * Also the null-tolerant guards for collections, strings, views and files that the callers use
 * under the names SafeCollectionUtils, SafeUtils, SafeUtil and SafePaintUtils: a null receiver or
 * a bad index does not throw; it is reported through NullSafeOps (and so CrashDefensorHandler) and
 * a neutral value comes back (0, false, null, "" or an empty iterator).
 */
public class SafeCalls {
    /**
     * {@link Color #parseColor(String)}
     * @return Returns the Color represented by the string
     */
    public static int parseColorSafely(String colorString){
        // Null and "" give TRANSPARENT with no report. Only text that Color.parseColor rejects is
        // reported.
        if(TextUtils.isEmpty(colorString)){
            return Color.TRANSPARENT;
        }
        // TRANSPARENT is 0, so a valid "#00000000" and a rejected "#12" both give 0.
        int color = Color.TRANSPARENT;
        try {
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            // The caught exception itself is passed on, so the report carries parseColor's own
            // message and stack.
            CrashDefensorHandler.reportCrash(104, "Color.parseColor() throw IllegalArgumentException", e);
        }
        return color;
    }

    /**
     * 内部共同解析算法
     */
    public static int parseIntSafely(String s){
        // The four parse*Safely methods only forward to ValueParser, which decides the result for
        // null or malformed text.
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
        // A null format gives "" with no report, where String.format would throw.
        if(format == null){
            return "";
        }
        String result = "";
        try{
            // Any RuntimeException is caught. For example, formatSafely("%d", "x") raises
            // IllegalFormatConversionException inside String.format, which is reported, and "" is
            // returned.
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
        // Same guard as formatSafely. The locale is not checked and goes to String.format as
        // given.
        if(format == null){
            return "";
        }
        String result = "";
        try{
            result = String.format(locale, format, args);
        }catch (RuntimeException e){
            CrashDefensorHandler.reportCrash(104, "String.format(locale,format,args) throw IllegalArgumentException", e);
        }
        return result;
    }

    /**
     * {@link Paint#measureText(String)}; 0 for a null paint or text.
     */
    public static float measureTextSafely(Paint paint, String text){
        // Either argument null gives 0 with no report. measureText itself is not wrapped in a try.
        if(paint == null || text == null){
            return 0f;
        }
        return paint.measureText(text);
    }


    // ---- maps ----

    public static <K, V> V put(Map<K, V> map, K key, V value) {
        // This is the central map put. safePut, mapPut, safeMapPut, putValue, putEntry,
        // putMapSafely and putInMap all end here, so a change here changes them all.
        return (V) NullSafeOps.safeMapPut(map, key, value);
    }

    public static <K, V> V safePut(Map<K, V> map, K key, V value) {
        return put(map, key, value);
    }

    public static <K, V> V mapPut(Map<K, V> map, K key, V value) {
        return put(map, key, value);
    }

    public static <K, V> V safeMapPut(Map<K, V> map, K key, V value) {
        return put(map, key, value);
    }

    public static <K, V> V putValue(Map<K, V> map, K key, V value) {
        return put(map, key, value);
    }

    public static <K, V> V putEntry(Map<K, V> map, K key, V value) {
        return put(map, key, value);
    }

    /**
     * HashMap puts use a separate NullSafeOps method, reached by putHash, hashMapPut,
     * safeHashMapPut and putInHashMap.
     */
    public static <K, V> V putHash(HashMap<K, V> map, K key, V value) {
        return (V) NullSafeOps.safeHashMapPut(map, key, value);
    }

    public static <K, V> V hashMapPut(HashMap<K, V> map, K key, V value) {
        return (V) NullSafeOps.safeHashMapPut(map, key, value);
    }

    public static <K, V> V safeHashMapPut(HashMap<K, V> map, K key, V value) {
        return (V) NullSafeOps.safeHashMapPut(map, key, value);
    }

    /** ConcurrentHashMap takes no null key or value: such a put is reported and skipped. */
    public static <K, V> V putConcurrent(ConcurrentHashMap<K, V> map, K key, V value) {
        return (V) NullSafeOps.safeConcurrentMapPut(map, key, value);
    }

    public static <K, V> V getConcurrent(ConcurrentHashMap<K, V> map, Object key) {
        return NullSafeOps.safeConcurrentMapGet(map, key);
    }

    /**
     * This is the central map read, reached from mapGet, safeMapGet, getValue and getMapSafely.
     * get(List, int) and get(int[], int) are separate overloads picked by argument type.
     */
    public static <K, V> V get(Map<K, V> map, Object key) {
        return NullSafeOps.safeMapGet(map, key);
    }

    public static <K, V> V mapGet(Map<K, V> map, Object key) {
        return get(map, key);
    }

    public static <K, V> V safeMapGet(Map<K, V> map, Object key) {
        return get(map, key);
    }

    public static <K, V> V getValue(Map<K, V> map, Object key) {
        return get(map, key);
    }

    /**
     * A Map argument picks this overload. size(Collection) below is a different method that checks
     * null itself.
     */
    public static int size(Map map) {
        return NullSafeOps.safeMapSize(map);
    }

    public static int mapSize(Map map) {
        return NullSafeOps.safeMapSize(map);
    }

    // ---- lists and collections ----

    public static <E> E get(List<E> list, int index) {
        // listGet, getAt, safeListGet and getListSafely all reach this same NullSafeOps method.
        return NullSafeOps.safeListGet(list, index);
    }

    public static <E> E safeListGet(List<E> list, int index) {
        return NullSafeOps.safeListGet(list, index);
    }

    // ---- arrays: a null array or a bad index gives 0 ----

    public static int get(int[] array, int index) {
        // The int-array names and getArraySafely share this guard. Float and double arrays have
        // their own NullSafeOps methods.
        return NullSafeOps.safeIntArrayGet(array, index);
    }

    public static int arrayGet(int[] array, int index) {
        return NullSafeOps.safeIntArrayGet(array, index);
    }

    public static int intAt(int[] array, int index) {
        return NullSafeOps.safeIntArrayGet(array, index);
    }

    public static int getInt(int[] array, int index) {
        return NullSafeOps.safeIntArrayGet(array, index);
    }

    public static float floatAt(float[] array, int index) {
        return NullSafeOps.safeFloatArrayGet(array, index);
    }

    public static float safeFloatArrayGet(float[] array, int index) {
        return NullSafeOps.safeFloatArrayGet(array, index);
    }

    public static double getDouble(double[] array, int index) {
        return NullSafeOps.safeDoubleArrayGet(array, index);
    }

    public static <E> E listGet(List<E> list, int index) {
        return NullSafeOps.safeListGet(list, index);
    }

    public static <E> E getAt(List<E> list, int index) {
        return NullSafeOps.safeListGet(list, index);
    }

    public static <E> void add(List<E> list, int index, E element) {
        // Nothing is returned, so a caller cannot tell whether the element was inserted.
        NullSafeOps.safeListAdd(list, index, element);
    }

    public static int size(Collection collection) {
        // A List argument statically picks this overload, since no size(List) exists. This null
        // check then runs instead of NullSafeOps.safeListSize.
        if (collection != null) {
            return collection.size();
        }
        // A null collection is reported and counted as 0, so a loop bounded by it runs zero times.
        report("Collection.size()");
        return 0;
    }

    public static int listSize(List list) {
        return NullSafeOps.safeListSize(list);
    }

    public static int safeListSize(List list) {
        return NullSafeOps.safeListSize(list);
    }

    public static <E> Iterator<E> safeListIterator(List<E> list) {
        return NullSafeOps.safeListIterator(list);
    }

    public static <E> Iterator<E> iterator(Collection<E> collection) {
        // The guard is done here rather than in NullSafeOps. A null collection gets a report and
        // an empty iterator, so a hasNext loop ends at once.
        if (collection != null) {
            return collection.iterator();
        }
        report("Collection.iterator()");
        return Collections.<E>emptyIterator();
    }

    public static <E> Iterator<E> safeIterator(Collection<E> collection) {
        return iterator(collection);
    }

    // ---- strings and objects ----

    public static int length(CharSequence s) {
        // length, split, safeStringLength, trim and the string equality helpers leave their null
        // handling to NullSafeOps.
        return NullSafeOps.safeCharSequenceLength(s);
    }

    public static String[] split(String s, String regex) {
        return NullSafeOps.safeStringSplit(s, regex);
    }

    public static String[] safeStringSplit(String s, String regex) {
        return NullSafeOps.safeStringSplit(s, regex);
    }

    public static int safeStringLength(String s) {
        return NullSafeOps.safeStringLength(s);
    }

    public static String trim(String s) {
        return NullSafeOps.safeStringTrim(s);
    }

    public static boolean contains(String s, CharSequence part) {
        if (s != null) {
            // A non-null string with a null part returns false without a report. Only a null
            // receiver is reported.
            return part != null && s.contains(part);
        }
        report("String.contains()");
        return false;
    }

    /** "" for a null string (not reported): meant for values that may be absent. */
    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    /**
     * A String first argument binds to this overload rather than equals(Object, Object), so the
     * NullSafeOps string guard runs, not safeEquals.
     */
    public static boolean equals(String s, Object other) {
        return NullSafeOps.safeStringEquals(s, other);
    }

    public static boolean stringEquals(String s, Object other) {
        return NullSafeOps.safeStringEquals(s, other);
    }

    public static boolean safeStringEquals(String s, Object other) {
        return NullSafeOps.safeStringEquals(s, other);
    }

    public static boolean stringEqualsIgnoreCase(String s, String other) {
        // Unlike the equals variants, the second argument is typed String, matching
        // String.equalsIgnoreCase.
        return NullSafeOps.safeStringEqualsIgnoreCase(s, other);
    }

    public static boolean isEqual(String s, Object other) {
        return NullSafeOps.safeStringEquals(s, other);
    }

    /** Like Object.equals on the first argument: false, reported, when it is null. */
    public static boolean safeEquals(Object o, Object other) {
        if (o == null) {
            report("Object.equals()");
            return false;
        }
        return o.equals(other);
    }

    /** Both null counts as equal, as java.util.Objects.equals. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hashCode(Object o) {
        // hashCode, safeHashCode, objectHash, objectHashCode, hashCodeOf and safeObjectHashCode
        // all share this guard.
        return NullSafeOps.safeObjectHashCode(o);
    }

    public static int safeHashCode(Object o) {
        return NullSafeOps.safeObjectHashCode(o);
    }

    public static int objectHash(Object o) {
        return NullSafeOps.safeObjectHashCode(o);
    }

    public static int objectHashCode(Object o) {
        return NullSafeOps.safeObjectHashCode(o);
    }

    public static int hashCodeOf(Object o) {
        return NullSafeOps.safeObjectHashCode(o);
    }

    public static int identityHashCode(Object o) {
        // No guard is needed because System.identityHashCode(null) returns 0.
        return System.identityHashCode(o);
    }

    public static int stringHashCode(String s) {
        // String-typed hash names have their own NullSafeOps method, apart from the Object one
        // above.
        return NullSafeOps.safeStringHashCode(s);
    }

    public static int stringHash(String s) {
        return NullSafeOps.safeStringHashCode(s);
    }

    public static int hash(String s) {
        return NullSafeOps.safeStringHashCode(s);
    }

    public static int intValue(Integer n) {
        // Unboxing a null Integer would throw, so the value for null comes from UnboxGuard.
        return UnboxGuard.unboxInteger(n);
    }

    // ---- throwables ----

    public static String getMessage(Throwable t) {
        // getMessage takes any Throwable, while safeExceptionMessage takes only Exception. Each
        // has its own NullSafeOps method.
        return NullSafeOps.safeThrowableMessage(t);
    }

    public static String safeExceptionMessage(Exception e) {
        return NullSafeOps.safeExceptionMessage(e);
    }

    public static String getStackTraceString(Throwable t) {
        // Log.getStackTraceString returns "" for a null throwable, so these four names need no
        // guard of their own.
        return Log.getStackTraceString(t);
    }

    public static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static String stackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static String describe(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static String throwableToString(Throwable t) {
        // Null gives "" with no report. Otherwise this is Throwable.toString: the class name plus
        // any message.
        return t == null ? "" : t.toString();
    }

    // ---- views, context, files ----

    public static void setText(TextView view, CharSequence text) {
        // The view, context, preferences and file helpers only forward, and their null handling
        // lives in NullSafeOps.
        NullSafeOps.safeSetText(view, text);
    }

    public static void setVisibility(View view, int visibility) {
        NullSafeOps.safeSetViewVisibility(view, visibility);
    }

    public static void setImageVisibility(android.widget.ImageView view, int visibility) {
        NullSafeOps.safeSetImageVisibility(view, visibility);
    }

    public static File getFilesDir(Context context) {
        return NullSafeOps.safeGetFilesDir(context);
    }

    public static String getPackageName(Context context) {
        return NullSafeOps.safeGetPackageName(context);
    }

    public static Object getSystemService(Context context, String name) {
        return NullSafeOps.safeGetSystemService(context, name);
    }

    public static boolean exists(File file) {
        return NullSafeOps.safeFileExists(file);
    }

    public static boolean fileExists(File file) {
        return NullSafeOps.safeFileExists(file);
    }

    private static void report(String call) {
        // For example, report("Collection.size()") gives "Collection.size() throw
        // NullPointerException". The new NullPointerException is passed along, never thrown, and
        // its recorded stack starts in this method.
        String msg = call + " throw NullPointerException";
        CrashDefensorHandler.reportCrash(101, msg, new NullPointerException(msg));
    }

    // ---- the same guards under the names some callers use ----

    public static String format(String format, Object... args) {
        // format and str go through formatSafely, so a null format gives "" and a failing one is
        // reported.
        return formatSafely(format, args);
    }

    public static String str(String format, Object... args) {
        return formatSafely(format, args);
    }

    public static int parseInt(String s) {
        return parseIntSafely(s);
    }

    public static boolean safeParseBoolean(String s) {
        return parseBooleanSafely(s);
    }

    public static boolean safeParseBooleanSafely(String s) {
        return parseBooleanSafely(s);
    }

    public static <K, V> V getMapSafely(Map<K, V> map, Object key) {
        return get(map, key);
    }

    public static <K, V> V putMapSafely(Map<K, V> map, K key, V value) {
        return put(map, key, value);
    }

    public static <E> E getListSafely(List<E> list, int index) {
        return NullSafeOps.safeListGet(list, index);
    }

    public static int sizeOfList(List list) {
        return NullSafeOps.safeListSize(list);
    }

    public static <E> Iterator<E> iteratorOfList(List<E> list) {
        return NullSafeOps.safeListIterator(list);
    }

    public static int getArraySafely(int[] array, int index) {
        return NullSafeOps.safeIntArrayGet(array, index);
    }

    public static void setImageViewVisibility(android.widget.ImageView view, int visibility) {
        NullSafeOps.safeSetImageVisibility(view, visibility);
    }

    public static int parseColor(String colorString) {
        return parseColorSafely(colorString);
    }

    public static int parse(String colorString) {
        return parseColorSafely(colorString);
    }

    /** The colour, or fallback when the text is empty or no colour. */
    public static int parseColorOrDefault(String colorString, int fallback) {
        // Empty text and rejected text both give the caller's fallback, so a parsed 0 stays
        // distinct from failure.
        if (TextUtils.isEmpty(colorString)) {
            return fallback;
        }
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            CrashDefensorHandler.reportCrash(104, "Color.parseColor() throw IllegalArgumentException", e);
            return fallback;
        }
    }

    public static boolean parseBoolean(String s) {
        return parseBooleanSafely(s);
    }

    public static String substring(String s, int beginIndex, int endIndex) {
        // The whole of s comes back when begin is negative, end passes the length, or end is
        // before begin. For example, substring("abc", 2, 1) is reported and gives "abc", and a
        // null s gives "".
        return SafeOperations.safeSubstringRange(s, beginIndex, endIndex);
    }

    public static String substring(String s, int beginIndex) {
        // substring("abc", 5) has 5 > length 3, so it is reported and "abc" comes back. A begin
        // equal to the length gives "".
        return SafeOperations.safeSubstring(s, beginIndex);
    }

    public static String substringFrom(String s, int beginIndex) {
        return SafeOperations.safeSubstring(s, beginIndex);
    }

    public static <K, V> V putInMap(Map<K, V> map, K key, V value) {
        return put(map, key, value);
    }

    public static <K, V> V putInHashMap(HashMap<K, V> map, K key, V value) {
        // This goes through hashMapPut, not put, so the HashMap-specific guard runs.
        return hashMapPut(map, key, value);
    }

    public static int safeMapSize(Map map) {
        return NullSafeOps.safeMapSize(map);
    }

    /**
     * Raw types here: the value comes back as Object, unlike the generic getConcurrent.
     */
    public static Object safeConcurrentMapGet(ConcurrentHashMap map, Object key) {
        return NullSafeOps.safeConcurrentMapGet(map, key);
    }

    public static int safeObjectHashCode(Object o) {
        return NullSafeOps.safeObjectHashCode(o);
    }

    public static int identityHash(Object o) {
        return System.identityHashCode(o);
    }

    /** As Object.equals on the first: false, reported, when it is null. */
    public static boolean equals(Object o, Object other) {
        // Only a first argument not statically typed String reaches this overload. A String binds
        // to equals(String, Object).
        return safeEquals(o, other);
    }

    public static void safeSetText(TextView view, CharSequence text) {
        NullSafeOps.safeSetText(view, text);
    }

    public static void safeSetVisibility(View view, int visibility) {
        NullSafeOps.safeSetViewVisibility(view, visibility);
    }

    public static String getString(android.content.SharedPreferences prefs, String key, String defaultValue) {
        // The default is passed through, and the result for null preferences or key is decided in
        // NullSafeOps.
        return NullSafeOps.safeGetSharedString(prefs, key, defaultValue);
    }

    public static int lastIndexOf(String s, String part) {
        return NullSafeOps.safeStringLastIndexOf(s, part);
    }
}
