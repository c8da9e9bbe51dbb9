/*
 * Receives tag events from RuralPackageLabelLayout, which ignores the boolean that onTagClick
 * returns.
 */
package com.valdanor.station.rural.foundation.label;

import android.widget.TextView;

public interface TagClickListener<T> {


    /**
     * 标签视图绑定后回调
     */
    default void onTagBound(T data, TextView textView) {

    }

    /**
     * 标签点击回调
     */
    boolean onTagClick(String type, T data);
}
