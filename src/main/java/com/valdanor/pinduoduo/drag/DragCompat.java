/*
 * Drag counts as enabled only if the context is an Enableable whose isEnabled() returns true.
 */
package com.valdanor.pinduoduo.drag;

import android.content.Context;

import com.melvetor.android.common.interfaces.Enableable;

public class DragCompat {
    public static boolean isDragEnabled(Context context) {
        return (context instanceof Enableable) && ((Enableable) context).isEnabled();
    }
}
