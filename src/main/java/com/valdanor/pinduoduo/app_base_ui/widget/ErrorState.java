/*
 * Enumerates twelve states, each given in its constructor a distinct code from 0 to 11 in
 * declaration order.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

public enum ErrorState {
    NONE(0),
    LOADING(1),
    NETWORK_OFF(2),
    FAILED(3),
    EMPTY_DATA(4),
    NOT_FOUND(5),
    FUSING(6),
    BACK_PRE_PAGE(7),
    BLOCK(8),
    DOWN_GRADE(9),
    RISK(10),
    INVALID_LOG(11);

    private int code;

    ErrorState(int code) {
        this.code = code;
    }


}
