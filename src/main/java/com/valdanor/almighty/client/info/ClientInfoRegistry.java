/*
 * Static lookup that forwards to one volatile provider and returns null or an empty list while no
 * provider is set.
 */
package com.valdanor.almighty.client.info;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientInfoRegistry {
    public interface ClientInfoProvider {
        ClientInfo getInfo();

        /**
         * A provider that doesn't override this returns an empty list for any sdkTypeId.
         */
        default List<ClientInfo> getInfoList(int sdkTypeId) {
            return Collections.emptyList();
        }
    }

    private static volatile ClientInfoProvider provider;
    private static final Set<Exception> reportedErrors = new HashSet<>();

    public static ClientInfo getInfo() {
        // Copying the volatile field into a local keeps the null check and the call on the same
        // provider even if the field changes between them.
        ClientInfoProvider p = provider;
        if (p == null) {
            return null;
        }
        return p.getInfo();
    }

    public static List<ClientInfo> getInfoList(int sdkTypeId) {
        ClientInfoProvider p = provider;
        if (p == null) {
            return Collections.emptyList();
        }
        return p.getInfoList(sdkTypeId);
    }
}
