package com.valdanor.pinduoduo.widget.picker.listener;

/**
 * Listener to event of position changed in the picker.
 */
public interface OnPositionChangedListener {
    /**
     * On the position changed.
     *
     * @param position the position
     */
    void onPositionChanged(int position);
}
