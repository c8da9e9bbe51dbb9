/*
 * Static guards sit between callers and common Java and Android calls, so that a null receiver, an
 * out-of-range index or certain exceptions are reported instead of crashing the app. Each guard
 * checks its input and runs the real call when the input is usable. Otherwise it passes a code, a
 * message and a throwable (freshly built or caught) to CrashDefensorHandler.reportCrash, then
 * returns a neutral value such as 0, -1, false, null, "" or an empty iterator. The codes follow
 * the code paths: 101 goes with null receivers and caught NullPointerExceptions, 102 with bad
 * indices, 106 with inflation, 109 with stack overflows and 120 with failed setText calls. The
 * only shared state is a lazily computed switch that decides whether setText failures are
 * swallowed or rethrown. The lower half is a set of aliases that forward either to these guards or
 * to SafeCalls and SafeOperations.
 */
package com.valdanor.pinduoduo.aop_defensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every member is static and nothing is instantiated. Callers get a neutral value instead of an
 * exception. A returned 0, null or empty value can therefore mean real data or a reported failure,
 * and only the report tells them apart.
 */
public class NullSafeOps {
    /**
     * Null until shouldCatchSetText first runs, then fixed for the life of the process. It is
     * volatile so the value written under the lock is visible to later readers.
     */
    private static volatile Boolean catchSetTextEnabled;

    /**
     * A null string returns 0, the same as "", so the caller cannot tell them apart from the
     * result.
     */
    public static int safeStringLength(String str) {
        if (str != null) {
            return str.length();
        }
        CrashDefensorHandler.reportCrash(101, "String.length() throw NullPointerException", new NullPointerException("String.length() throw NullPointerException"));
        return 0;
    }

    /**
     * Only the context is checked. Errors thrown by View.inflate with a valid context still
     * propagate. A null context is reported under code 106 with a plain Exception, and null is
     * returned, so callers still need a null check.
     */
    public static View safeViewInflate(Context context, int resource, ViewGroup root) {
        if (context != null) {
            return View.inflate(context, resource, root);
        }
        CrashDefensorHandler.reportCrash(106, "View.inflate(Context context, int resource, ViewGroup root) throw npe, due to context is null", new Exception("View.inflate(Context context, int resource, ViewGroup root) throw npe, due to context is null"));
        return null;
    }

    /**
     * A null string returns "" after the report, so chained calls such as isEmpty() or length() on
     * the result keep working.
     */
    public static String safeStringTrim(String str) {
        if (str != null) {
            return str.trim();
        }
        CrashDefensorHandler.reportCrash(101, "String.trim() throw NullPointerException", new NullPointerException("String.trim() throw NullPointerException"));
        return "";
    }

    /**
     * Splitting "" yields a one-element array holding "", not a zero-length array. For example,
     * safeStringSplit(null, ",") gives {""} with length 1, so a loop over the result runs once
     * with an empty token.
     */
    public static String[] safeStringSplit(String str, String regex) {
        if (str != null) {
            return str.split(regex);
        }
        CrashDefensorHandler.reportCrash(101, "String.split(regex) throw NullPointerException", new NullPointerException("String.split(regex) throw NullPointerException"));
        return "".split(regex);
    }

    /**
     * A null string returns 0, which is also "".hashCode(), so null and empty strings collide.
     */
    public static int safeStringHashCode(String str) {
        if (str != null) {
            return str.hashCode();
        }
        CrashDefensorHandler.reportCrash(101, "String.hashCode() throw NullPointerException", new NullPointerException("String.hashCode() throw NullPointerException"));
        return 0;
    }

    /**
     * There are two separate guards here. A null TextView is always reported and skipped. A
     * failure inside setText itself is either reported under code 120 or rethrown, as
     * shouldCatchSetText decides.
     */
    public static void safeSetText(TextView textView, CharSequence charSequence) {
        if (textView == null) {
            CrashDefensorHandler.reportCrash(101, "TextView.setText(CharSequence text) throw npe, due to textView is null", new NullPointerException("TextView.setText(CharSequence text) throw npe, due to textView is null"));
            return;
        }
        // The catch covers Throwable, Errors included, so the switch governs every failure raised
        // by setText, not only exceptions.
        try {
            textView.setText(charSequence);
        } catch (Throwable th) {
            if (shouldCatchSetText()) {
                CrashDefensorHandler.reportCrash(120, th.getMessage(), th);
            } else {
                // With the switch off, the original throwable propagates unchanged and nothing is
                // reported, so the caller sees exactly what setText threw.
                throw th;
            }
        }
    }

    /**
     * A null context returns null, the same value getSystemService gives for an unknown service
     * name, so one null check on the result covers both cases.
     */
    public static Object safeGetSystemService(Context context, String name) {
        if (context != null) {
            return context.getSystemService(name);
        }
        CrashDefensorHandler.reportCrash(101, "Context.getSystemService(String name) throw npe, due to context is null", new NullPointerException("Context.getSystemService(String name) throw npe, due to context is null"));
        return null;
    }

    /**
     * A null preferences object returns defValue, so to the caller it reads like a missing key.
     */
    public static String safeGetSharedString(SharedPreferences sharedPreferences, String key, String defValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(key, defValue);
        }
        CrashDefensorHandler.reportCrash(101, "SharedPreferences.getString(String key, String defVal) throw npe, due to sp is null", new NullPointerException("SharedPreferences.getString(String key, String defVal) throw npe, due to sp is null"));
        return defValue;
    }

    /**
     * Only a null receiver is reported. A null argument is an ordinary false with no report. A
     * non-String argument also gives false through String.equals; for example,
     * safeStringEquals("1", 1) is false.
     */
    public static boolean safeStringEquals(String str, Object other) {
        if (str == null) {
            CrashDefensorHandler.reportCrash(101, "Object.equals(Object str) throw npe", new NullPointerException("Object.equals(Object str) throw npe"));
            return false;
        } else if (other == null) {
            return false;
        } else {
            return str.equals(other);
        }
    }

    /**
     * A null other is passed straight to equalsIgnoreCase, which returns false for it without a
     * report; only a null receiver is reported.
     */
    public static boolean safeStringEqualsIgnoreCase(String str, String other) {
        if (str != null) {
            return str.equalsIgnoreCase(other);
        }
        CrashDefensorHandler.reportCrash(101, "String.equalsIgnoreCase(String str) throw npe", new NullPointerException("String.equalsIgnoreCase(String str) throw npe"));
        return false;
    }

    /**
     * A null view is reported and nothing else happens. The visibility value is passed on without
     * any check.
     */
    public static void safeSetViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
            return;
        }
        CrashDefensorHandler.reportCrash(101, "View.setVisibility(int visible) throw npe, due to view is null", new NullPointerException("View.setVisibility(int visible) throw npe, due to view is null"));
    }

    /**
     * Same as safeSetViewVisibility except that the report message names ImageView, so reports
     * show which guard was hit.
     */
    public static void safeSetImageVisibility(ImageView imageView, int visibility) {
        if (imageView != null) {
            imageView.setVisibility(visibility);
            return;
        }
        CrashDefensorHandler.reportCrash(101, "ImageView.setVisibility(int visible) throw npe, due to ImageView is null", new NullPointerException("ImageView.setVisibility(int visible) throw npe, due to ImageView is null"));
    }

    /**
     * The fallback iterator is empty on every release. Collections.emptyIterator exists only from
     * KitKat on, so older releases get the iterator of a new empty ArrayList. A loop over the
     * result runs zero times.
     */
    public static <E> Iterator<E> safeListIterator(List<E> list) {
        if (list != null) {
            return list.iterator();
        }
        CrashDefensorHandler.reportCrash(101, "List.iterator() throw npe, due to list is null", new NullPointerException("List.iterator() throw npe, due to list is null"));
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Collections.emptyIterator() : new ArrayList().iterator();
    }

    /**
     * Same logic as safeListIterator for an ArrayList receiver; only the report text differs.
     */
    public static <E> Iterator<E> safeArrayListIterator(ArrayList<E> arrayList) {
        if (arrayList != null) {
            return arrayList.iterator();
        }
        CrashDefensorHandler.reportCrash(101, "ArrayList.iterator() throw npe, due to list is null", new NullPointerException("ArrayList.iterator() throw npe, due to list is null"));
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Collections.emptyIterator() : new ArrayList().iterator();
    }

    // Lazily decides whether setText failures are reported instead of rethrown.
    private static synchronized boolean shouldCatchSetText() {
        // The result is the flag lookup ORed with "not a public release". Every non-public build
        // therefore catches, and a public release catches only when the flag reads true. Because
        // the method is synchronized and tests for null first, the value is computed once, and
        // later flag changes in the same process have no effect. Example: a public release with
        // the flag false stores false, so safeSetText rethrows.
        if (catchSetTextEnabled == null) {
            catchSetTextEnabled = Boolean.valueOf(CrashDefensorHandler.getFlag("ab_catch_setText_6450", false) || !AppBuildConfig.isPublicRelease());
        }
        return catchSetTextEnabled.booleanValue();
    }

    /**
     * Writes the full stack trace of a caught throwable to the app logger under a fixed tag. Only
     * the map put and get guards call it, and they call it before reporting.
     */
    private static void logStackTrace(Throwable th) {
        Logger.e("Pdd.NullPointerCrashHandler", Log.getStackTraceString(th));
    }

    /**
     * Unlike the typed put guards below, this one catches every Exception, for example
     * UnsupportedOperationException from an unmodifiable map. It reports the caught exception
     * itself, with its message appended to the text. Null comes back both on failure and when the
     * key had no earlier value, so null does not signal an error.
     */
    public static Object safeMapPut(Map map, Object key, Object value) {
        if (map != null) {
            try {
                return map.put(key, value);
            } catch (Exception e) {
                logStackTrace(e);
                CrashDefensorHandler.reportCrash(101, "Map.put() throw NullPointerException due to" + e.getMessage(), e);
            }
        } else {
            CrashDefensorHandler.reportCrash(101, "Map.put() throw NullPointerException due to map is null", new NullPointerException("Map.put() throw NullPointerException due to map is null"));
        }
        return null;
    }

    /**
     * ConcurrentHashMap rejects null keys and values with a NullPointerException, and that is what
     * this catch handles. The report carries a freshly built exception, so the original stack
     * trace reaches only the log through logStackTrace.
     */
    public static Object safeConcurrentMapPut(ConcurrentHashMap concurrentHashMap, Object key, Object value) {
        if (concurrentHashMap != null) {
            try {
                return concurrentHashMap.put(key, value);
            } catch (NullPointerException e) {
                logStackTrace(e);
                CrashDefensorHandler.reportCrash(101, "ConcurrentHashMap.put() throw NullPointerException due to key/value is null", new NullPointerException("ConcurrentHashMap.put() throw NullPointerException due to key/value is null"));
            }
        } else {
            CrashDefensorHandler.reportCrash(101, "ConcurrentHashMap.put() throw NullPointerException due to map is null", new NullPointerException("ConcurrentHashMap.put() throw NullPointerException due to map is null"));
        }
        return null;
    }

    /**
     * Only NullPointerException is caught; any other exception from put propagates. As in the
     * concurrent variant, the report gets a new exception and the caught one is only logged.
     */
    public static Object safeHashMapPut(HashMap hashMap, Object key, Object value) {
        if (hashMap != null) {
            try {
                return hashMap.put(key, value);
            } catch (NullPointerException e) {
                logStackTrace(e);
                CrashDefensorHandler.reportCrash(101, "HashMap.put() throw NullPointerException due to key/value is null", new NullPointerException("HashMap.put() throw NullPointerException due to key/value is null"));
            }
        } else {
            CrashDefensorHandler.reportCrash(101, "HashMap.put() throw NullPointerException due to map is null", new NullPointerException("HashMap.put() throw NullPointerException due to map is null"));
        }
        return null;
    }

    /**
     * A null result can mean a missing key, a stored null, a null map or a caught
     * NullPointerException. Only the last two are reported.
     */
    public static Object safeHashMapGet(HashMap hashMap, Object key) {
        if (hashMap != null) {
            try {
                return hashMap.get(key);
            } catch (NullPointerException e) {
                logStackTrace(e);
                CrashDefensorHandler.reportCrash(101, "HashMap.get() throw NullPointerException due to key/value is null", new NullPointerException("HashMap.get() throw NullPointerException due to key/value is null"));
            }
        } else {
            CrashDefensorHandler.reportCrash(101, "HashMap.get() throw NullPointerException due to map is null", new NullPointerException("HashMap.get() throw NullPointerException due to map is null"));
        }
        return null;
    }

    /**
     * The bounds are tested before get runs, so the list never throws here and nothing needs
     * catching. Example: for a list of size 3, index 3 or -1 fails the test, is reported under
     * code 102 with "List.get(3) size 3" and returns null. A stored null element returns null too.
     */
    public static <E> E safeListGet(List<E> list, int index) {
        if (list == null || index < 0 || index >= list.size()) {
            // The null test must come first because the other branch calls list.size() to build
            // its message.
            if (list == null) {
                CrashDefensorHandler.reportCrash(101, "List.get(i) throw NullPointerException", new NullPointerException("List.get(i) throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "List.get(i) throw IndexOutOfBoundsException", new IndexOutOfBoundsException("List.get(" + index + ") size " + list.size() + " throw IndexOutOfBoundsException"));
            }
            return null;
        }
        return list.get(index);
    }

    /**
     * Same checks as safeListGet for an ArrayList receiver; only the report text differs.
     */
    public static <E> E safeArrayListGet(ArrayList<E> arrayList, int index) {
        if (arrayList == null || index < 0 || index >= arrayList.size()) {
            if (arrayList == null) {
                CrashDefensorHandler.reportCrash(101, "ArrayList.get(i) throw NullPointerException", new NullPointerException("ArrayList.get(i) throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "ArrayList.get(i) throw IndexOutOfBoundsException", new IndexOutOfBoundsException("ArrayList.get(" + index + ") size " + arrayList.size() + " throw IndexOutOfBoundsException"));
            }
            return null;
        }
        return arrayList.get(index);
    }

    /**
     * Same checks for a LinkedList. The bounds test is cheap, but get on a LinkedList walks nodes,
     * so the fetch costs time in proportion to the index.
     */
    public static <E> E safeLinkedListGet(LinkedList<E> linkedList, int index) {
        if (linkedList == null || index < 0 || index >= linkedList.size()) {
            if (linkedList == null) {
                CrashDefensorHandler.reportCrash(101, "LinkedList.get(i) throw NullPointerException", new NullPointerException("LinkedList.get(i) throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "LinkedList.get(i) throw IndexOutOfBoundsException", new IndexOutOfBoundsException("LinkedList.get(" + index + ") size " + linkedList.size() + " throw IndexOutOfBoundsException"));
            }
            return null;
        }
        return linkedList.get(index);
    }

    /**
     * Same checks and null fallback for a CopyOnWriteArrayList receiver.
     */
    public static <E> E safeCopyOnWriteListGet(CopyOnWriteArrayList<E> copyOnWriteArrayList, int index) {
        if (copyOnWriteArrayList == null || index < 0 || index >= copyOnWriteArrayList.size()) {
            if (copyOnWriteArrayList == null) {
                CrashDefensorHandler.reportCrash(101, "CopyOnWriteArrayList.get(i) throw NullPointerException", new NullPointerException("CopyOnWriteArrayList.get(i) throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "CopyOnWriteArrayList.get(i) throw IndexOutOfBoundsException", new IndexOutOfBoundsException("CopyOnWriteArrayList.get(" + index + ") size " + copyOnWriteArrayList.size() + " throw IndexOutOfBoundsException"));
            }
            return null;
        }
        return copyOnWriteArrayList.get(index);
    }

    /**
     * A null map returns 0, which cannot be told apart from an empty map.
     */
    public static int safeMapSize(Map map) {
        if (map != null) {
            return map.size();
        }
        CrashDefensorHandler.reportCrash(101, "Map.size() throw NullPointerException.", new NullPointerException("Map.size() throw NullPointerException."));
        return 0;
    }

    /**
     * ConcurrentHashMap.get throws NullPointerException for a null key, and that case is caught
     * here. A StackOverflowError raised during the lookup, which runs the key's hashCode and
     * equals, is also caught and reported under code 109. Both reports use new throwables, and the
     * caught one goes only to the log.
     */
    public static <K, V> V safeConcurrentMapGet(ConcurrentHashMap<K, V> concurrentHashMap, Object key) {
        if (concurrentHashMap != null) {
            try {
                return concurrentHashMap.get(key);
            } catch (NullPointerException e) {
                logStackTrace(e);
                CrashDefensorHandler.reportCrash(101, "ConcurrentHashMap.get() throw NullPointerException due to key/value is null", new NullPointerException("ConcurrentHashMap.get() throw NullPointerException due to key/value is null"));
            } catch (StackOverflowError error) {
                logStackTrace(error);
                CrashDefensorHandler.reportCrash(109, "ConcurrentHashMap.get() throw StackOverflowError", new StackOverflowError("ConcurrentHashMap.get() throw StackOverflowError"));
            }
        } else {
            CrashDefensorHandler.reportCrash(101, "ConcurrentHashMap.get() throw NullPointerException due to map is null", new NullPointerException("ConcurrentHashMap.get() throw NullPointerException due to map is null"));
        }
        return null;
    }

    /**
     * Same two catches for any Map. Whether a null key reaches the catch depends on the map passed
     * in: HashMap accepts a null key, while ConcurrentHashMap throws.
     */
    public static <K, V> V safeMapGet(Map<K, V> map, Object key) {
        if (map != null) {
            try {
                return map.get(key);
            } catch (NullPointerException e) {
                logStackTrace(e);
                CrashDefensorHandler.reportCrash(101, "Map.get() throw NullPointerException due to key/value is null", new NullPointerException("Map.get() throw NullPointerException due to key/value is null"));
            } catch (StackOverflowError error) {
                logStackTrace(error);
                CrashDefensorHandler.reportCrash(109, "Map.get() throw StackOverflowError", new StackOverflowError("Map.get() throw StackOverflowError"));
            }
        } else {
            CrashDefensorHandler.reportCrash(101, "Map.get() throw NullPointerException due to map is null", new NullPointerException("Map.get() throw NullPointerException due to map is null"));
        }
        return null;
    }

    public static <E> void safeListAdd(List<E> list, int index, E element) {
        // Insertion allows index == size, which appends. So the valid range is [0, size], one wider
        // than for get.
        if (list != null && index >= 0 && index <= list.size()) {
            // With size 3, index 3 lands here and appends as the fourth element. Index 4 or -1
            // goes to the report branch instead.
            list.add(index, element);
        } else if (list == null) {
            CrashDefensorHandler.reportCrash(101, "List.add(i) throw NullPointerException", new NullPointerException("List.add(i) throw NullPointerException"));
        } else {
            // The element is dropped and the list is left unchanged; the caller gets no sign of
            // this except the report.
            CrashDefensorHandler.reportCrash(102, "List.add(i) throw IndexOutOfBoundsException", new IndexOutOfBoundsException("List.add(" + index + ") size " + list.size() + " throw IndexOutOfBoundsException"));
        }
    }

    /**
     * Same rule as safeListAdd: indices 0 through size are accepted, and any other index is
     * reported under code 102 while the element is discarded.
     */
    public static <E> void safeArrayListAdd(ArrayList<E> arrayList, int index, E element) {
        if (arrayList != null && index >= 0 && index <= arrayList.size()) {
            arrayList.add(index, element);
        } else if (arrayList == null) {
            CrashDefensorHandler.reportCrash(101, "ArrayList.add(i) throw NullPointerException", new NullPointerException("ArrayList.add(i) throw NullPointerException"));
        } else {
            CrashDefensorHandler.reportCrash(102, "ArrayList.add(i) throw IndexOutOfBoundsException", new IndexOutOfBoundsException("ArrayList.add(" + index + ") size " + arrayList.size() + " throw IndexOutOfBoundsException"));
        }
    }

    /**
     * A null list returns 0, the same as an empty list, so a size-bounded loop simply does not
     * run.
     */
    public static int safeListSize(List list) {
        if (list != null) {
            return list.size();
        }
        CrashDefensorHandler.reportCrash(101, "List.size() throw NullPointerException", new NullPointerException("List.size() throw NullPointerException"));
        return 0;
    }

    /**
     * ArrayList receiver, same 0 fallback.
     */
    public static int safeArrayListSize(ArrayList arrayList) {
        if (arrayList != null) {
            return arrayList.size();
        }
        CrashDefensorHandler.reportCrash(101, "ArrayList.size() throw NullPointerException", new NullPointerException("ArrayList.size() throw NullPointerException"));
        return 0;
    }

    /**
     * LinkedList receiver, same 0 fallback.
     */
    public static int safeLinkedListSize(LinkedList linkedList) {
        if (linkedList != null) {
            return linkedList.size();
        }
        CrashDefensorHandler.reportCrash(101, "LinkedList.size() throw NullPointerException", new NullPointerException("LinkedList.size() throw NullPointerException"));
        return 0;
    }

    /**
     * CopyOnWriteArrayList receiver, same 0 fallback.
     */
    public static int safeCopyOnWriteListSize(CopyOnWriteArrayList copyOnWriteArrayList) {
        if (copyOnWriteArrayList != null) {
            return copyOnWriteArrayList.size();
        }
        CrashDefensorHandler.reportCrash(101, "CopyOnWriteArrayList.size() throw NullPointerException", new NullPointerException("CopyOnWriteArrayList.size() throw NullPointerException"));
        return 0;
    }

    /**
     * A null object returns 0, which is also what System.identityHashCode and Objects.hashCode
     * give for null.
     */
    public static int safeObjectHashCode(Object obj) {
        if (obj != null) {
            return obj.hashCode();
        }
        CrashDefensorHandler.reportCrash(101, "Object.hashCode() throw NullPointerException", new NullPointerException("Object.hashCode() throw NullPointerException"));
        return 0;
    }

    /**
     * The "" fallback applies only to a null throwable. A non-null throwable without a message
     * still returns null from getMessage, so callers may receive null.
     */
    public static String safeThrowableMessage(Throwable th) {
        if (th != null) {
            return th.getMessage();
        }
        CrashDefensorHandler.reportCrash(101, "Throwable.getMessage() throw NullPointerException", new NullPointerException("Throwable.getMessage() throw NullPointerException"));
        return "";
    }

    /**
     * Same as safeThrowableMessage but typed to Exception, with its own report text.
     */
    public static String safeExceptionMessage(Exception exc) {
        if (exc != null) {
            return exc.getMessage();
        }
        CrashDefensorHandler.reportCrash(101, "Exception.getMessage() throw NullPointerException", new NullPointerException("Exception.getMessage() throw NullPointerException"));
        return "";
    }

    /**
     * A null sequence returns 0, the same as an empty one.
     */
    public static int safeCharSequenceLength(CharSequence charSequence) {
        if (charSequence != null) {
            return charSequence.length();
        }
        CrashDefensorHandler.reportCrash(101, "CharSequence.length() throw NullPointerException", new NullPointerException("CharSequence.length() throw NullPointerException"));
        return 0;
    }

    /**
     * A null string returns a new zero-length array, so loops over the result do nothing.
     */
    public static char[] safeStringToCharArray(String str) {
        if (str != null) {
            return str.toCharArray();
        }
        CrashDefensorHandler.reportCrash(101, "String.toCharArray() throw NullPointerException", new NullPointerException("String.toCharArray() throw NullPointerException"));
        return "".toCharArray();
    }

    /**
     * Primitive elements cannot be null, so 0 is the fallback, and a stored 0 looks the same as a
     * reported failure. Example: on a length-2 array, index 2 is reported as "int[2] length 2"
     * under code 102 and returns 0.
     */
    public static int safeIntArrayGet(int[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            // The null test comes first because the other branch reads array.length for its
            // message.
            if (array == null) {
                CrashDefensorHandler.reportCrash(101, "int[i] throw NullPointerException", new NullPointerException("int[i] throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "int[i] throw IndexOutOfBoundsException", new IndexOutOfBoundsException("int[" + index + "] length " + array.length + " throw IndexOutOfBoundsException"));
            }
            return 0;
        }
        return array[index];
    }

    /**
     * long version with a 0L fallback; the index rule is the same as for int arrays.
     */
    public static long safeLongArrayGet(long[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            if (array == null) {
                CrashDefensorHandler.reportCrash(101, "long[i] throw NullPointerException", new NullPointerException("long[i] throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "long[i] throw IndexOutOfBoundsException", new IndexOutOfBoundsException("long[" + index + "] length " + array.length + " throw IndexOutOfBoundsException"));
            }
            return 0L;
        }
        return array[index];
    }

    /**
     * float version with a 0.0f fallback. Stored NaN values are returned as they are.
     */
    public static float safeFloatArrayGet(float[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            if (array == null) {
                CrashDefensorHandler.reportCrash(101, "float[i] throw NullPointerException", new NullPointerException("float[i] throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "float[i] throw IndexOutOfBoundsException", new IndexOutOfBoundsException("float[" + index + "] length " + array.length + " throw IndexOutOfBoundsException"));
            }
            return 0.0f;
        }
        return array[index];
    }

    /**
     * double version with a 0.0d fallback.
     */
    public static double safeDoubleArrayGet(double[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            if (array == null) {
                CrashDefensorHandler.reportCrash(101, "double[i] throw NullPointerException", new NullPointerException("double[i] throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "double[i] throw IndexOutOfBoundsException", new IndexOutOfBoundsException("double[" + index + "] length " + array.length + " throw IndexOutOfBoundsException"));
            }
            return 0.0d;
        }
        return array[index];
    }

    /**
     * char version that returns the NUL character on failure.
     */
    public static char safeCharArrayGet(char[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            if (array == null) {
                CrashDefensorHandler.reportCrash(101, "char[i] throw NullPointerException", new NullPointerException("char[i] throw NullPointerException"));
            } else {
                CrashDefensorHandler.reportCrash(102, "char[i] throw IndexOutOfBoundsException", new IndexOutOfBoundsException("char[" + index + "] length " + array.length + " throw IndexOutOfBoundsException"));
            }
            return (char) 0;
        }
        return array[index];
    }

    /**
     * -1 is also what lastIndexOf returns when the character is absent, so a null string reads as
     * "not found".
     */
    public static int safeStringLastIndexOfChar(String str, int ch) {
        if (str == null) {
            CrashDefensorHandler.reportCrash(101, "String.lastIndexOf(int ch) throw NullPointerException", new NullPointerException("String.lastIndexOf(int ch) throw NullPointerException"));
            return -1;
        }
        return str.lastIndexOf(ch);
    }

    /**
     * Same -1 fallback for a substring search. Only a null receiver is guarded; searchString is
     * passed through as given.
     */
    public static int safeStringLastIndexOf(String str, String searchString) {
        if (str == null) {
            CrashDefensorHandler.reportCrash(101, "String.lastIndexOf(String str) throw NullPointerException", new NullPointerException("String.lastIndexOf(String str) throw NullPointerException"));
            return -1;
        }
        return str.lastIndexOf(searchString);
    }

    /**
     * The result is never null. The fallback builds the /data/data/<package>/files path by hand.
     * It uses the context's package name when only getFilesDir returned null, and a fixed literal
     * when the context itself is null. The fallback directory is neither created nor checked for
     * existence.
     */
    public static File safeGetFilesDir(Context context) {
        File file = null;
        if (context != null) {
            file = context.getFilesDir();
        }
        // This covers both a null context and a null result from getFilesDir, since file is still
        // null in either case. The report text names which of the two happened.
        if (file == null) {
            String packageName = context != null ? context.getPackageName() : "com.valdanor.pinduoduo";
            file = new File("/data/data/" + packageName + "/files");
            CrashDefensorHandler.reportCrash(101, "Context.getFilesDir() throw NullPointerException due to " + (context == null ? "context is null" : "context.getFilesDir return null"), new NullPointerException("Context.getFilesDir() throw NullPointerException due to " + (context == null ? "context is null" : "context.getFilesDir return null")));
        }
        return file;
    }

    /**
     * A null context falls back to the package name held in AppBuildConfig.
     */
    public static String safeGetPackageName(Context context) {
        if (context == null) {
            CrashDefensorHandler.reportCrash(101, "Context.getPackageName() throw NullPointerException due to context is null.", new NullPointerException("Context.getPackageName() throw NullPointerException due to context is null."));
            return AppBuildConfig.packageName;
        }
        return context.getPackageName();
    }

    /**
     * A null file returns false, the same as a file that does not exist.
     */
    public static boolean safeFileExists(File file) {
        if (file == null) {
            CrashDefensorHandler.reportCrash(101, "File.exists() throw NullPointerException due to file is null.", new NullPointerException("File.exists() throw NullPointerException due to file is null."));
            return false;
        }
        return file.exists();
    }

    /**
     * A null file returns "", so string operations on the result keep working.
     */
    public static String safeGetFilePath(File file) {
        if (file == null) {
            CrashDefensorHandler.reportCrash(101, "File.getPath() throw NullPointerException due to file is null.", new NullPointerException("File.getPath() throw NullPointerException due to file is null."));
            return "";
        }
        return file.getPath();
    }

    // ---- The same guards under the other names the callers use; most delegate to SafeCalls. ----

    public static void safeSetVisibility(View view, int visibility) {
        // The visibility aliases in this group all forward to safeSetViewVisibility and share its
        // View report text.
        safeSetViewVisibility(view, visibility);
    }

    public static void setVisibility(View view, int visibility) {
        safeSetViewVisibility(view, visibility);
    }

    public static void setViewVisibility(View view, int visibility) {
        safeSetViewVisibility(view, visibility);
    }

    public static void setVisibilitySafe(View view, int visibility) {
        safeSetViewVisibility(view, visibility);
    }

    public static void safeMapPutVisibility(View view, int visibility) {
        safeSetViewVisibility(view, visibility);
    }

    public static void setText(TextView textView, CharSequence text) {
        // This alias keeps safeSetText's behavior, including the shouldCatchSetText rethrow rule.
        safeSetText(textView, text);
    }

    public static void setImageResource(ImageView imageView, int resId) {
        // Only a null ImageView is handled. An exception from setImageResource on a non-null view
        // is not caught.
        if (imageView != null) {
            imageView.setImageResource(resId);
            return;
        }
        CrashDefensorHandler.reportCrash(101, "ImageView.setImageResource() throw npe, due to ImageView is null", new NullPointerException("ImageView.setImageResource() throw npe, due to ImageView is null"));
    }

    public static <K, V> V put(Map<K, V> map, K key, V value) {
        // The put aliases go to SafeCalls.put, not to safeMapPut here, so their failure handling
        // is SafeCalls' own.
        return SafeCalls.put(map, key, value);
    }

    public static <K, V> V safePut(Map<K, V> map, K key, V value) {
        return SafeCalls.put(map, key, value);
    }

    public static <K, V> V mapPut(Map<K, V> map, K key, V value) {
        return SafeCalls.put(map, key, value);
    }

    public static <K, V> V putEntry(Map<K, V> map, K key, V value) {
        return SafeCalls.put(map, key, value);
    }

    public static <K, V> V putInMap(Map<K, V> map, K key, V value) {
        return SafeCalls.put(map, key, value);
    }

    public static <K> Object safePutString(Map<K, ? super String> map, K key, String value) {
        // This alias alone routes to safeMapPut in this class, so it catches every Exception and
        // returns Object rather than the value type.
        return safeMapPut(map, key, value);
    }

    public static <K, V> V hashMapPut(HashMap<K, V> map, K key, V value) {
        // Forwards to SafeCalls.hashMapPut, not to safeHashMapPut in this class.
        return SafeCalls.hashMapPut(map, key, value);
    }

    public static <K, V> V putToHashMap(HashMap<K, V> map, K key, V value) {
        return SafeCalls.hashMapPut(map, key, value);
    }

    public static <K, V> V get(Map<K, V> map, Object key) {
        // The map get aliases route through SafeCalls.get rather than safeMapGet.
        return SafeCalls.get(map, key);
    }

    public static <K, V> V mapGet(Map<K, V> map, Object key) {
        return SafeCalls.get(map, key);
    }

    public static <K, V> V getValue(Map<K, V> map, Object key) {
        return SafeCalls.get(map, key);
    }

    public static <K, V> V getFromMap(Map<K, V> map, Object key) {
        return SafeCalls.get(map, key);
    }

    public static <K, V> V getMapValue(Map<K, V> map, Object key) {
        return SafeCalls.get(map, key);
    }

    public static <K, V> V safeGet(Map<K, V> map, Object key) {
        return SafeCalls.get(map, key);
    }

    public static <E> E get(List<E> list, int index) {
        // The list aliases use safeListGet in this class, so a bad index returns null after a code
        // 102 report.
        return safeListGet(list, index);
    }

    public static <E> E listGet(List<E> list, int index) {
        return safeListGet(list, index);
    }

    public static <E> E getAt(List<E> list, int index) {
        return safeListGet(list, index);
    }

    public static <E> E getListItem(List<E> list, int index) {
        return safeListGet(list, index);
    }

    public static <E> E getFromList(List<E> list, int index) {
        return safeListGet(list, index);
    }

    public static <E> void add(List<E> list, int index, E element) {
        // Insert alias; like safeListAdd, it accepts indices 0 through size.
        safeListAdd(list, index, element);
    }

    public static int get(int[] array, int index) {
        // The int[] aliases all go to safeIntArrayGet and return 0 on failure.
        return safeIntArrayGet(array, index);
    }

    public static int safeGet(int[] array, int index) {
        return safeIntArrayGet(array, index);
    }

    public static int arrayGet(int[] array, int index) {
        return safeIntArrayGet(array, index);
    }

    public static int getInt(int[] array, int index) {
        return safeIntArrayGet(array, index);
    }

    public static int safeArrayGet(int[] array, int index) {
        return safeIntArrayGet(array, index);
    }

    public static long safeArrayGet(long[] array, int index) {
        // This overload shares its name with the int[] one above and is chosen by argument type.
        // It returns 0L on failure.
        return safeLongArrayGet(array, index);
    }

    public static char safeCharAt(char[] array, int index) {
        // Alias for char arrays that returns the NUL character on failure.
        return safeCharArrayGet(array, index);
    }

    public static int size(Map map) {
        // The Map size aliases return 0 for a null map through safeMapSize.
        return safeMapSize(map);
    }

    public static int mapSize(Map map) {
        return safeMapSize(map);
    }

    public static int size(Collection collection) {
        // size(Map) and size(Collection) are overloads, and a Map is not a Collection. A bare null
        // argument matches both, so it needs a cast to compile.
        return SafeCalls.size(collection);
    }

    public static int safeSize(Collection collection) {
        return SafeCalls.size(collection);
    }

    public static int sizeOf(Collection collection) {
        return SafeCalls.size(collection);
    }

    public static int listSize(List list) {
        // List-typed size alias that uses safeListSize in this class, not SafeCalls.
        return safeListSize(list);
    }

    public static <E> Iterator<E> iterator(Collection<E> collection) {
        // The Collection iterator aliases go to SafeCalls.iterator.
        return SafeCalls.iterator(collection);
    }

    public static <E> Iterator<E> safeIterator(Collection<E> collection) {
        return SafeCalls.iterator(collection);
    }

    public static <E> Iterator<E> iterateList(List<E> list) {
        // The List iterator aliases use safeListIterator, so a null list yields an empty iterator
        // after a report.
        return safeListIterator(list);
    }

    public static <E> Iterator<E> listIterator(List<E> list) {
        return safeListIterator(list);
    }

    /** The list itself, or an empty list for null, so it can be walked without a check. */
    public static <E> List<E> safeListWrapper(List<E> list) {
        // A null list gets a new ArrayList on each call. Items added to the result on that path
        // are not kept anywhere else.
        return list != null ? list : new ArrayList<E>();
    }

    /** A read-only view of the list; an empty one for null. */
    public static <E> List<E> safeListImmutable(List<E> list) {
        // The unmodifiable view still reflects later changes made through the original list. For
        // null, the shared immutable empty list is returned.
        return list != null ? Collections.unmodifiableList(list) : Collections.<E>emptyList();
    }

    public static boolean equals(String s, Object other) {
        // The string equality aliases use safeStringEquals: a null receiver is reported, and a
        // null argument is a plain false.
        return safeStringEquals(s, other);
    }

    public static boolean stringEquals(String s, Object other) {
        return safeStringEquals(s, other);
    }

    public static boolean strEquals(String s, Object other) {
        return safeStringEquals(s, other);
    }

    public static boolean equalsString(String s, Object other) {
        return safeStringEquals(s, other);
    }

    public static boolean isEqual(String s, Object other) {
        return safeStringEquals(s, other);
    }

    public static boolean strEqualsIgnoreCase(String s, String other) {
        // Case-insensitive alias; a null receiver is reported and gives false.
        return safeStringEqualsIgnoreCase(s, other);
    }

    public static boolean safeEquals(Object o, Object other) {
        // Object equality goes to SafeCalls, so no report logic from this class applies.
        return SafeCalls.safeEquals(o, other);
    }

    public static boolean equal(Object a, Object b) {
        return SafeCalls.equal(a, b);
    }

    public static int hashCode(Object o) {
        // The hashCode aliases report a null object and return 0.
        return safeObjectHashCode(o);
    }

    public static int safeHashCode(Object o) {
        return safeObjectHashCode(o);
    }

    public static int hashCodeOf(Object o) {
        return safeObjectHashCode(o);
    }

    public static int identityHashCode(Object o) {
        // No guard or report here; System.identityHashCode already returns 0 for null.
        return System.identityHashCode(o);
    }

    public static int length(CharSequence s) {
        // The length aliases return 0 for null after a report.
        return safeCharSequenceLength(s);
    }

    public static int safeLength(CharSequence s) {
        return safeCharSequenceLength(s);
    }

    public static String trim(String s) {
        // The trim aliases return "" for null.
        return safeStringTrim(s);
    }

    public static String safeTrim(String s) {
        return safeStringTrim(s);
    }

    public static String[] split(String s, String regex) {
        // Split alias with the same one-element {""} fallback for null.
        return safeStringSplit(s, regex);
    }

    public static String substring(String s, int beginIndex, int endIndex) {
        // The substring aliases go to SafeOperations, so their fallback is defined there.
        return SafeOperations.safeSubstringRange(s, beginIndex, endIndex);
    }

    public static String safeSubstring(String s, int beginIndex) {
        return SafeOperations.safeSubstring(s, beginIndex);
    }

    public static String format(String format, Object... args) {
        // The varargs format goes to SafeCalls.formatSafely.
        return SafeCalls.formatSafely(format, args);
    }

    public static String format(java.util.Locale locale, String format, Object... args) {
        // This Locale overload calls String.format directly without a guard, so a null or
        // malformed pattern throws as usual.
        return String.format(locale, format, args);
    }

    public static String getMessage(Throwable th) {
        // The message aliases all use safeThrowableMessage. That includes getExceptionMessage,
        // which takes a Throwable and so does not reach safeExceptionMessage.
        return safeThrowableMessage(th);
    }

    public static String safeGetMessage(Throwable th) {
        return safeThrowableMessage(th);
    }

    public static String getThrowableMessage(Throwable th) {
        return safeThrowableMessage(th);
    }

    public static String safeMessage(Throwable th) {
        return safeThrowableMessage(th);
    }

    public static String getExceptionMessage(Throwable th) {
        return safeThrowableMessage(th);
    }

    public static String getStackTraceString(Throwable th) {
        // Passed straight to Log.getStackTraceString with no report, even for null.
        return Log.getStackTraceString(th);
    }

    public static Object getSystemService(Context context, String name) {
        // Alias for safeGetSystemService; a null context gives null.
        return safeGetSystemService(context, name);
    }

    public static boolean exists(File file) {
        // File alias: a null file gives false after a report.
        return safeFileExists(file);
    }

    public static String safeGetPath(File file) {
        return safeGetFilePath(file);
    }
}
