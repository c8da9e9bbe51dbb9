/*
 * Callback that a text or image segment calls when tapped.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

public interface SquireListener {

    void onPress();
}
