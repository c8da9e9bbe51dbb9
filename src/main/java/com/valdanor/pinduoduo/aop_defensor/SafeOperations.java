package com.valdanor.pinduoduo.aop_defensor;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

/**
 * 用于替换Android SDK 中可能抛异常的不容易找到替代品的方法
 */
public class SafeOperations {

    /**
     * {@link String#substring(int)}
     * @param s the string to use.
     * @param beginIndex the beginning index, inclusive.
     * @return the substring; "" if s is null, s itself if beginIndex is out of range
     */
    public static String safeSubstring(String s , int beginIndex){
        // Null input is reported with code 101 and gives "", not null.
        if(s == null){
            String warnMessage = "String.substring(\"" + s + "\"," + beginIndex + ") throw NullPointerException";
            CrashDefensorHandler.reportCrash(101, "String.substring(str,beginIndex) throw NullPointerException",
                    new IllegalArgumentException(warnMessage));
            return "";
        }
        int length = safeLength(s);
        // beginIndex equal to the length is allowed and gives "", as String.substring does. For
        // "abc", 3 gives "" and 4 gives "abc".
        if(beginIndex < 0 || beginIndex > length){
            String warnMessage = "String.substring(\"" + s + "\"," + beginIndex + ") throw IndexOutOfBoundsException";
            CrashDefensorHandler.reportCrash(102, "String.substring(str,beginIndex) throw IndexOutOfBoundsException",
                    new IllegalArgumentException(warnMessage));
            // Out of range gives back the whole string unchanged after reporting with code 102,
            // not an empty result.
            return s;
        }
        return s.substring(beginIndex);
    }

    /**
     * {@link String#substring(int , int)}
     * @param s the string to use.
     * @param beginIndex the beginning index, inclusive.
     * @param endIndex the ending index, exclusive.
     * @return the substring; "" if s is null, s itself if beginIndex is less than 0,<br>
     * if endIndex is greater than the length of the string or if endIndex - beginIndex < 0
     */
    public static String safeSubstringRange(String s , int beginIndex , int endIndex ){
        // All failures report with code 102; a null string gives "", any other bad range gives s
        // itself.
        if(s == null){
            reportSubstringError(s, beginIndex, endIndex);
            return "";
        }
        if(beginIndex < 0){
            reportSubstringError(s, beginIndex, endIndex);
            return s;
        }
        if(endIndex > s.length()){
            reportSubstringError(s, beginIndex, endIndex);
            return s;
        }
        // Checks run in order, so begin < 0 and end > length are reported before an inverted
        // range. For "abcd", (1,3) gives "bc" and (3,1) gives "abcd".
        if(endIndex - beginIndex < 0){
            reportSubstringError(s, beginIndex, endIndex);
            return s;
        }
        return s.substring(beginIndex, endIndex);
    }


    /**
     * {@link CharSequence#subSequence(int, int)}
     * @param s An input sequence.
     * @param beginIndex the beginning index, inclusive.
     * @param endIndex the ending index, exclusive.
     * @return the subsequence; "" if s is null, s itself if beginIndex is less than 0,<br>
     * if endIndex is greater than the length of the sequence or if endIndex - beginIndex < 0
     */
    public static CharSequence safeSubSequence(CharSequence s, int beginIndex, int endIndex){
        // Same rules as safeSubstringRange, but for any CharSequence; the result is s itself, not
        // a copy, on a bad range.
        if(s == null){
            reportSubSequenceError(s, beginIndex, endIndex);
            return "";
        }
        if(beginIndex < 0){
            reportSubSequenceError(s, beginIndex, endIndex);
            return s;
        }
        if(endIndex > s.length()){
            reportSubSequenceError(s, beginIndex, endIndex);
            return s;
        }
        // Since begin >= 0 and end <= length already hold, this check also ensures begin <=
        // length.
        if(endIndex - beginIndex < 0){
            reportSubSequenceError(s, beginIndex, endIndex);
            return s;
        }
        return s.subSequence(beginIndex, endIndex);
    }

    /**
     * {@link RecyclerView.Recycler#getViewForPosition(int)}
     * @param recycler Recycler to use for fetching potentially cached views for a
     * position
     * @param position position of the view to retrieve
     *     <p>
     *     Obtain a view initialized for the given position.
     *     <p>
     *     This method should be used by {@link RecyclerView.LayoutManager} implementations to obtain
     *     views to represent data from an {@link RecyclerView.Adapter}.
     *     <p>
     *     The Recycler may reuse a scrap or detached view from a shared pool if one is
     *     available for the correct view type. If the adapter has not indicated that the
     *     data at the given position has changed, the Recycler will attempt to hand back
     *     a scrap view that was previously initialized for that data without rebinding.
     * @return A view displaying the data associated with the given position, or null on failure
     */
    public static View getViewForPositionSafely(RecyclerView.Recycler recycler , int position){
        View view = null;
        try {
            // Any exception, not just an index error, is reported as code 102 and null is
            // returned, so callers must handle null.
            view = recycler.getViewForPosition(position);
        }catch (Exception e){
            CrashDefensorHandler.reportCrash(102,"RecyclerView$Recycler.getViewForPosition() throw IndexOutOfBoundsException",e);
        }
        return view;
    }


    /**
     * {@link RecyclerView.Recycler#convertPreLayoutPositionToPostLayout(int)}
     * @param recycler Recycler to use for converting the position
     * @param position the pre-layout position to convert
     *     <p>
     *     Converts a pre-layout position to post-layout position.
     *     <p>
     *     RecyclerView does not accept absolute indices; it uses post-layout
     *     (current state) indices. A pre-layout index is the absolute adapter position
     *     node as RecyclerView received at the beginning of a layout calculation. A
     *     post-layout index is what is currently being shown to the user.
     *     Existing views are calculated as they would be before the layout calculation
     *     (pre-layout) and new views are calculated as they would appear after the
     *     layout calculation (post-layout). Some views may have the same pre and post
     *     layout positions whereas some views may only appear in the pre layout (e.g.,
     *     removed items) or may only appear in the post-layout (e.g., added items).
     *     <p>
     *     For example, if an adapter has a single item and a view; the RecyclerView receives
     *     an update that removes the view and inserts a new view, then the layout
     *     position for the existing view is 0 before the layout and -1 afterwards.
     *     The layout position for the new view is -1 before layout and 0 afterwards.
     *     <p>
     *     You need to use pre-layout positions while calculating what views should be
     *     added or removed and post-layout positions while deciding where a view should
     *     be moved. At the end of the layout calculation, layout position of all views
     *     become post-layout positions (that is what user sees).
     *     <p>
     *     The adapter position, which is dispatched to other components such as
     *     {@link RecyclerView.RecyclerListener}, {@link RecyclerView.Adapter}'s click listeners,
     *     {@link RecyclerView.ViewHolder#getAdapterPosition()} is the position at the beginning of
     *     the pre-layout phase and it does not change even if the {@link RecyclerView.Adapter}
     *     updates (calls {@link RecyclerView.Adapter#notifyDataSetChanged()}) during the layout phase.
     *     For this reason, {@link RecyclerView.ViewHolder#getLayoutPosition()} is better if you are
     *     processing children to decide which view should be recycled.
     *     <p>
     *     Note that {@link RecyclerView.Recycler} methods which take a position argument almost always
     *     require <b>pre-layout</b> position. To be more specific, any call to Recycler that
     *     starts with {@code getView} expects a pre-layout position (such as
     *     {@link RecyclerView.Recycler#getViewForPosition(int)}).
     * @return the post-layout position, or 0 on failure
     */
    public static int convertPreLayoutPositionSafely(RecyclerView.Recycler recycler , int position){
        // 0 is returned on failure, which is also a valid post-layout position, so failure cannot
        // be told apart by the value alone.
        int convertPosition = 0;
        try {
            convertPosition = recycler.convertPreLayoutPositionToPostLayout(position);
        }catch (Exception e){
            CrashDefensorHandler.reportCrash(102,"RecyclerView$Recycler.convertPreLayoutPositionToPostLayout() throw IndexOutOfBoundsException",e);
        }
        return convertPosition;
    }


    /**
     * Treats null as length 0.
     */
    private static int safeLength(String s ){
        return s == null ? 0 : s.length();
    }

    /**
     * endIndex is included in the message; the exception is wrapped as IllegalArgumentException
     * only for reporting.
     */
    private static void reportSubstringError( String s, int beginIndex, int endIndex){
        String warnMessage = "String.substring(\"" + s + "\"," + beginIndex + "," + endIndex + ") throw IndexOutOfBoundsException";
        CrashDefensorHandler.reportCrash(102, "String.substring(str ,beginIndex,endIndex) throw IndexOutOfBoundsException",
                new IllegalArgumentException(warnMessage));
    }

    private static void reportSubSequenceError(CharSequence s, int beginIndex, int endIndex){
        String warnMessage = "CharSequence.subSequence(\"" + s + "\"," + beginIndex + "," + endIndex + ") throw IndexOutOfBoundsException";
        CrashDefensorHandler.reportCrash(102, "CharSequence.subSequence() throw IndexOutOfBoundsException",
                new IllegalArgumentException(warnMessage));
    }

    public static String safeSubstring(String s, int beginIndex, int endIndex) {
        return safeSubstringRange(s, beginIndex, endIndex);
    }

    public static Object safeGetSystemService(android.content.Context context, String name) {
        return NullSafeOps.safeGetSystemService(context, name);
    }

    public static <E> java.util.Iterator<E> safeListIterator(java.util.List<E> list) {
        return NullSafeOps.safeListIterator(list);
    }

    public static boolean safeStringEquals(String s, Object other) {
        return NullSafeOps.safeStringEquals(s, other);
    }

    public static String safeGetPackageName(android.content.Context context) {
        return NullSafeOps.safeGetPackageName(context);
    }
}
