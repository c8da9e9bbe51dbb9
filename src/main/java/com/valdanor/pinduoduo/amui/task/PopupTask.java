package com.valdanor.pinduoduo.amui.task;

/**
 * One step of showing, placing or closing a popup.
 */
public interface PopupTask {
    void accept();
}
