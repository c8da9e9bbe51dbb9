/*
 * Bridges the runAction call to PowerIpcAction.handleAction, which does the dispatch by action id.
 */
package com.valdanor.pinduoduo.process_stats;

import com.valdanor.pinduoduo.power.base.PowerActionBase;

class PowerActionHandler extends PowerActionBase {
    @Override
    public String runAction(int actionId) {
        return PowerIpcAction.handleAction(actionId);
    }
}
