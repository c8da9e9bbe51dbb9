/*
 * Contract for a named controller with show, hide, active and visibility operations.
 */
package com.valdanor.pinduoduo.lego.v8.view;

public interface ViewController {

    String getName();

    void onShow();

    void onHide();

    boolean isActive();

    void setVisible(boolean visible);
}
