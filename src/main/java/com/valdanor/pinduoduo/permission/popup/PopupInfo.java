/*
 * Describes one permission popup: the permissions it covers and the icon, title and text resources
 * to show.
 */
package com.valdanor.pinduoduo.permission.popup;

import java.util.List;

abstract class PopupInfo {


    /**
     * 返回权限列表
     * @return 权限列表
     */
    protected abstract List<String> getPermissions();

    protected abstract int getIconRes();

    abstract int getTitleRes();

    abstract int getContentRes();
}
