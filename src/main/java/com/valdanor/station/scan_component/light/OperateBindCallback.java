/*
 * Receives the result of a bind or unbind request, and separately the signal that its flow has
 * ended.
 */
package com.valdanor.station.scan_component.light;

import com.valdanor.station.scan_component.entity.DeviceBindResponse.DeviceBindResult;

/**
 * 灯条绑定解绑操作结果回调接口
 *
 */
public interface OperateBindCallback {

    void onOperateResult(int operateType, DeviceBindResult result);

    void onOperateDone();
}
