/*
 * Flattens recent client info into an object array for native code, with four consecutive slots
 * per entry: name, version, path, update time.
 */
package com.valdanor.almighty.ai.init;

import com.valdanor.almighty.client.info.ClientInfo;
import com.valdanor.almighty.client.info.ClientInfoRegistry;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.List;

public class AlmightyCrashInfo {
    @SuppressWarnings("unused")
    public static Object[] getLastCrashInfo(int lastN) {
        List<ClientInfo> clientInfos = null;
        if (lastN == 1) {
            clientInfos = new ArrayList<>(1);
            ClientInfo clientInfo = ClientInfoRegistry.getInfo();
            if (clientInfo != null) {
                clientInfos.add(clientInfo);
            }
        } else {
            clientInfos = ClientInfoRegistry.getInfoList(lastN);
        }
        // Four consecutive slots per entry.
        Object[] result = new Object[4 * SafeCalls.size(clientInfos)];
        for (int i = 0; i < SafeCalls.size(clientInfos); i++) {
            ClientInfo clientInfo = SafeCalls.get(clientInfos, i);
            int baseIndex = i * 4;
            result[baseIndex] = clientInfo.getName();
            result[baseIndex + 1] = clientInfo.getVersion();
            result[baseIndex + 2] = clientInfo.getPath();
            result[baseIndex + 3] = clientInfo.getUpdateTime();
        }
        return result;
    }
}
