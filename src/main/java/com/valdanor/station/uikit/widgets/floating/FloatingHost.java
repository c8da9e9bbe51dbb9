/*
 * Implemented by activities to tell FloatingManager whether the floating button should show for
 * them.
 */
package com.valdanor.station.uikit.widgets.floating;

public interface FloatingHost {
    /**
     * 是否在前台显示状态
     */
    boolean isFloatingEnabled();
}
