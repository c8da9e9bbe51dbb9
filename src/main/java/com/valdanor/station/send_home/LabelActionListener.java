/*
 * Receives label clicks that nothing else handles, and a notice when a package action finishes.
 */
package com.valdanor.station.send_home;

public interface LabelActionListener {

    default void onLabelClick(int labelType, SendHomeData.PackageItem packageEntity){}

    /**
     * 在操作完成后调用
     *
     * @param action 操作类型
     */
    void onActionDone(int action);
}
