// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here), under the
// shrunk names the app's callers use: a_2 is the listener of a picked time range.
package com.bigkoo.pickerview;

public interface a_2 {

    /**
     * A range was picked; both ends in milliseconds.
     */
    void b(long startTime, long endTime);

    /**
     * A kind of time range (a filter's time type) was chosen, by its value.
     */
    default void c(int value) {
    }
}
