package com.valdanor.pinduoduo.app_lego.v8;

/**
 * A component container that is not a fragment and closes itself.
 */
public interface DismissibleContainer {
    void dismiss();
}
