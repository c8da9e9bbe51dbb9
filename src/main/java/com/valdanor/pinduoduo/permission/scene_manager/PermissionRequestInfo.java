/*
 * Records the state of one request; it counts as permanently denied only after a request in which
 * both nullable flags are false.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

public class PermissionRequestInfo {

    boolean requested = false;
    protected Boolean showRationale;
    protected Boolean neverAskAgain;

    /**
     *
     * @return 权限是否被永久禁止
     */
    public boolean isDeniedPermanently() {
        return requested && Boolean.FALSE.equals(showRationale) && Boolean.FALSE.equals(neverAskAgain);
    }
}
